/*
 * Creates two users on the test server, each with a group, and logs the second user in over plain
 * HTTP. That user's conversation with the first group then lets tests post messages and read back
 * what the server holds, while the app itself is driven as the first user. The constructor must
 * finish first: its login captures the session cookie that every later call sends. The static
 * helpers are meant to run in order (Login, then the drawer's chat list, then the first chat), and
 * each returns the view or activity the next one needs.
 */
package net.pelrolor.groupplan.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.Login;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.robolectric.Robolectric;

/**
 * Test helper: my group (user Ana) and their group (user "Luis G", group "Los Vecinos"), whose
 * user talks to the backend stand-in over HTTP; and the app's user logged in through Login.
 */
public final class ChatBackend extends AppTestBase {

    /**
     * Each instance asks for its own pair of addresses, and tests that build two instances in one
     * run rely on them differing.
     */
    public final String mine = uniqueEmail(), theirs = uniqueEmail();
    /**
     * The password "secret1" is the one logInThroughApp types, so only users created with it can
     * be logged in through the app.
     */
    public final long myUserId = server.addUser(mine, "secret1", null, "Ana", 1, 24);
    /**
     * Names are stored in the +-encoded form, and the screens are expected to show them with
     * spaces.
     */
    public final int myGroup = server.addGroup(myUserId, "Las+Amigas", "Madrid", 40.4, -3.7);
    /**
     * The other user is created inline and only its group id is kept; its password must match the
     * one the constructor logs in with.
     */
    public final int theirGroup = server.addGroup(server.addUser(theirs, "secret2", null, "Luis+G", 2, 26),
            "Los+Vecinos", "Madrid", 40.4, -3.7);
    /**
     * Only the name=value part of the other user's session cookie is kept, and it is sent on every
     * call.
     */
    private final String cookie;
    /** Their conversation with my group, opened by them. */
    public final long conversationId;

    public ChatBackend() throws Exception {
        // Login is posted as multipart form data, not as the JSON bodies call sends, so it uses
        // its own connection here.
        HttpEntity form = MultipartEntityBuilder.create()
                .addTextBody("email", theirs).addTextBody("password", "secret2").build();
        HttpURLConnection c = (HttpURLConnection) new URL(server.getApiUrl() + "login").openConnection();
        c.setDoOutput(true);
        // The multipart boundary is part of the entity's content type, so the header has to come
        // from the entity or the parts cannot be split.
        c.setRequestProperty("Content-Type", form.getContentType().getValue());
        try (OutputStream out = c.getOutputStream()) {
            form.writeTo(out);
        }
        // Reading makes the request happen and fails the test on any status of 300 or more, before
        // the cookie header is looked at.
        read(c);
        // Splitting on ';' drops attributes such as path or expiry. A reply with no Set-Cookie
        // header ends the constructor with an exception.
        cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        // The GET uses the other user's cookie, so it returns their conversation towards my group.
        // Two instances in one test get two separate conversations.
        conversationId = call("GET", "groups/" + myGroup + "/conversation", null)
                .getAsJsonObject("conversation").get("id").getAsLong();
    }

    /** They send a message (text as the app sends it, URL-encoded). */
    public void send(String text) throws Exception {
        // The body copies the app's message JSON, and the text goes in unchanged, so callers pass
        // it already encoded: "Hola+vecinas" is meant to show as "Hola vecinas".
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        m.addProperty("type", 1);
        // A fixed send time keeps the time shown in the chat predictable for the tests that check
        // it.
        m.addProperty("date_sent", "2016-05-04 21:30:00");
        call("POST", "conversations/" + conversationId + "/messages", m.toString());
    }

    /** Every message the server holds for the conversation. */
    public JsonArray messages() throws Exception {
        // A since_id of 0 is what makes this return the whole conversation rather than only
        // messages after some id.
        return call("GET", "conversations/" + conversationId + "/messages?since_id=0", null)
                .getAsJsonArray("messages");
    }

    /**
     * Sends one request with the session cookie and parses the reply as a JSON object. A null json
     * means no body, so the GET calls never open an output stream.
     */
    private JsonObject call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getApiUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        // Only requests with a body set doOutput and a content type; GET requests go out without
        // them.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A reply that is not a JSON object, for example an array or an empty body, makes this
        // throw.
        return JsonParser.parseString(read(c)).getAsJsonObject();
    }

    /**
     * Returns the body as UTF-8 text. Any status of 300 or more, redirects included, becomes an
     * AssertionError naming the code, and the error body is never read.
     */
    private static String read(HttpURLConnection c) throws Exception {
        if (c.getResponseCode() >= 300) throw new AssertionError("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Types the credentials into Login, taps login, and opens the MainActivity it starts. */
    public static MainActivity logInThroughApp(String email) {
        Login login = Robolectric.buildActivity(Login.class, new Intent()).setup().get();
        ((EditText) login.findViewById(R.id.userNameEt)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEt)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // The one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it has to be stored on the same
        // call that sees it non-null.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        // Robolectric only records the start request, so the recorded intent is used to build and
        // set up a real MainActivity.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Taps "Chats" in the left drawer (row 2: the header is row 0) and waits for the list. */
    public static ListView openChatList(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Position and id are both passed as 2; the id is not looked up from the adapter.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        // The list can exist before its adapter is set, so both are checked; callers then get a
        // list they can count rows on.
        waitFor(() -> main.findViewById(R.id.chat_list) != null
                && ((ListView) main.findViewById(R.id.chat_list)).getAdapter() != null);
        return (ListView) main.findViewById(R.id.chat_list);
    }

    /** Taps the first row of the chat list and returns the chat's message list once filled. */
    public static ListView openFirstChat(MainActivity main, ListView chats) {
        // Each test setup has a single conversation, so row 0 is that conversation.
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        waitFor(() -> main.findViewById(R.id.list) != null
                && ((ListView) main.findViewById(R.id.list)).getAdapter() != null);
        return (ListView) main.findViewById(R.id.list);
    }
}
