/*
 * Builds on AppTestBase with a user logged in through the app's own call, MainActivity opened on
 * that user's first group, JSON read from the server with the app's session, and latitudes that
 * never repeat.
 */
package net.pelrolor.groupplan;

import android.content.Intent;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the group search, profile and request tests: the app's own calls and a logged-in user. */
public abstract class GroupSessionTestBase extends AppTestBase {

    private static final AtomicInteger spots = new AtomicInteger();

    /** A latitude in the far south, a new one per call, so the groups put there are the nearest. */
    protected static double freshLatitude() {
        // The first call gives -69.5, then -69.0, -68.5 and so on, 0.5 further north each call.
        return -70 + spots.incrementAndGet() * 0.5;
    }

    /** Logs in through the app's login call and keeps what the login screen keeps (session, ids). */
    protected static User logIn(String email, String password) {
        User user = (User) call("login", email, password);
        // Saved by hand because only the task ran, not the login screen.
        AppController.saveUserId("" + user.getId());
        return user;
    }

    /** MainActivity as the login screen starts it for a user with a group. */
    protected static MainActivity startMain(User user) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        in.putExtra("groupMode", 16);
        // Takes the first group, so the user must have at least one or get throws.
        in.putExtra("groupData", new Gson().toJson(user.getGroups().get(0)));
        return start(MainActivity.class, in);
    }

    /** A GET of the API path with the app's session cookie, straight from the server. */
    protected static JSONObject serverJson(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getApiUrl() + path).openConnection();
            // Sends the cookie AppController holds, so the server answers as it would for the
            // app's logged-in user.
            c.setRequestProperty("Cookie", "PHPSESSID=" + AppController.getInstance().getCookie());
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
