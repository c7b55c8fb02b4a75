/*
 * Drives the chat screen end to end against the test server. Messages posted through ChatBackend
 * must appear in the app, and text typed in the app must reach the server URL-encoded and marked
 * as the app user's. Further cases cover a message with no sender, a poke sent on opening, a
 * conversation the user is not part of, and a send that fails after the user has left. Each test
 * builds its own ChatBackend, so users, groups and conversations never carry over between tests.
 */
package net.pelrolor.groupplan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends AppTestBase {

    /**
     * Finds a TextView by id inside a row or any containing view. A missing id throws a
     * NullPointerException instead of failing an assertion.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatShowsReceivedMessagesSendsTypedTextAndIgnoresEmptyText() throws Exception {
        ChatBackend talk = new ChatBackend();
        // The message is sent before the app logs in, so it is among those loaded when the chat
        // opens.
        talk.send("Hola+vecinas");
        MainActivity main = ChatBackend.logInThroughApp(talk.mine);
        ListView list = ChatBackend.openFirstChat(main, ChatBackend.openChatList(main));
        assertEquals(1, list.getAdapter().getCount());
        View received = list.getAdapter().getView(0, null, list);
        assertEquals("Luis G", text(received, R.id.lbl_name));
        assertEquals("Hola vecinas", text(received, R.id.lbl1));
        // The server's send time is shown as day-month-year followed by hours and minutes.
        assertEquals("04-05-2016 21:30", text(received, R.id.lbl_time));

        // Tapping send with an empty box must add nothing, neither in the list nor on the server.
        // The pause gives any stray request time to arrive before counting.
        main.findViewById(R.id.btnSend).performClick();
        settle(300);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, talk.messages().size());

        ((EditText) main.findViewById(R.id.txt)).setText("Que tal?");
        main.findViewById(R.id.btnSend).performClick();
        // The sent row is counted without waiting, so it has to appear at once, before the server
        // has answered.
        assertEquals(2, list.getAdapter().getCount());
        View sent = list.getAdapter().getView(1, null, list);
        // Own messages use a layout with no name label, so the lookup returns null rather than an
        // empty text.
        assertNull(sent.findViewById(R.id.lbl_name));
        assertEquals("Que tal?", text(sent, R.id.lbl1));
        // The input box is looked up from the content root because it lies outside the list; it
        // must be empty after sending.
        assertEquals("", text(main.findViewById(android.R.id.content), R.id.txt));

        // The server copy arrives asynchronously, hence the wait before reading it.
        waitFor(() -> talk.messages().size() == 2);
        JsonObject held = talk.messages().get(1).getAsJsonObject();
        // The app URL-encodes the text it stores: the space becomes + and '?' becomes %3F.
        assertEquals("Que+tal%3F", held.get("message").getAsString());
        assertEquals(Message.MESSAGE, held.get("type").getAsInt());
        // The sender recorded is the logged-in app user, not the other side.
        assertEquals(talk.myUserId, held.getAsJsonObject("user_from").get("id").getAsLong());
    }

    @Test
    public void pokeOpenedFromAGroupIsSentOnceTheChatHasLoaded() throws Exception {
        ChatBackend talk = new ChatBackend();
        // The flag is static, so it is set here rather than left to whatever an earlier test
        // stored in it.
        AppController.isFromConv = false;
        MainActivity main = ChatBackend.logInThroughApp(talk.mine);
        // Only id and name are filled, parsed from JSON the same way the app parses groups.
        Group them = new Gson().fromJson("{\"id\":" + talk.theirGroup + ",\"name\":\"Los Vecinos\"}", Group.class);

        // Nothing else in the test sends the poke, so opening the chat with POKE must send it once
        // the chat has loaded.
        main.onChatOpened(them, Message.POKE);
        waitFor(() -> talk.messages().size() == 1);
        assertEquals(Message.POKE, talk.messages().get(0).getAsJsonObject().get("type").getAsInt());

        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View poke = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, poke.findViewById(R.id.pokeImage).getVisibility());
        assertEquals(View.VISIBLE, poke.findViewById(R.id.lbltoque).getVisibility());
        // A poke row shows the image and its label and hides the normal text label.
        assertEquals(View.GONE, poke.findViewById(R.id.lbl1).getVisibility());
    }

    @Test
    public void messageWithNoSenderShowsAsReceivedWithNoName() throws Exception {
        ChatBackend talk = new ChatBackend();
        // The message has no user_from, and its row must still show as received, with an empty
        // name.
        server.addMessageWithoutSender(talk.conversationId, "Aviso");
        MainActivity main = ChatBackend.logInThroughApp(talk.mine);
        ListView list = ChatBackend.openFirstChat(main, ChatBackend.openChatList(main));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("", text(row, R.id.lbl_name));
        assertEquals("Aviso", text(row, R.id.lbl1));
    }

    @Test
    public void chatByIdTheServerAnswersWithoutAConversationKeepsLoading() throws Exception {
        // The second backend provides a conversation that the app's user has no part in.
        ChatBackend talk = new ChatBackend(), others = new ChatBackend();
        MainActivity main = ChatBackend.logInThroughApp(talk.mine);
        // The chat is opened by a bare id that the server answers without a conversation. The
        // fragment must then keep its progress view and never set an adapter.
        main.onChatFromOutside(new Gson().fromJson("{\"id\":" + others.conversationId + "}", Conversation.class));
        settle(1000);
        assertNull(((ListView) main.findViewById(R.id.list)).getAdapter());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linlaHeaderProgress).getVisibility());
    }

    @Test
    public void sendFailingAfterTheUserLeftTheChatIsDropped() throws Exception {
        ChatBackend talk = new ChatBackend();
        talk.send("Hola+vecinas");
        MainActivity main = ChatBackend.logInThroughApp(talk.mine);
        ChatBackend.openFirstChat(main, ChatBackend.openChatList(main));
        // Replacing the cookie means the send that follows is not stored by the server.
        AppController.getInstance().setCookie("expired");
        ((EditText) main.findViewById(R.id.txt)).setText("Que tal?");
        main.findViewById(R.id.btnSend).performClick();
        // The user leaves before the reply arrives, so the failure has to be handled after the
        // chat fragment is gone.
        main.onBackPressed();
        settle(1000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("CHAT"));
        // Only the message sent during setup is held.
        assertEquals(1, talk.messages().size());
    }
}
