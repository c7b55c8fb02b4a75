/*
 * Checks the chat list opened from the drawer. With one conversation, the list shows the other
 * group's decoded name, and tapping the row opens the chat fragment with that name in the action
 * bar. With no conversations, the list is empty, the no-chats notice shows and the progress view
 * is gone.
 */
package net.pelrolor.groupplan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RightDrawerFragmentTest extends AppTestBase {

    @Test
    public void chatListShowsTheOtherGroupAndTappingItOpensTheChat() throws Exception {
        ChatBackend talk = new ChatBackend();
        talk.send("Hola+vecinas");

        MainActivity main = ChatBackend.logInThroughApp(talk.mine);
        ListView chats = ChatBackend.openChatList(main);
        assertEquals(1, chats.getAdapter().getCount());
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("Los Vecinos", ((TextView) row.findViewById(R.id.lbl1)).getText().toString());
        // With a conversation listed, the no-chats notice is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.linlaNoChats).getVisibility());

        ChatBackend.openFirstChat(main, chats);
        // The chat is expected under the tag "CHAT", the same tag ChatFragmentTest checks is gone
        // after leaving.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CHAT") instanceof ChatFragment);
        assertEquals("Los Vecinos", ((TextView) main.getSupportActionBar().getCustomView()
                .findViewById(R.id.group_title)).getText().toString());
    }

    @Test
    public void groupWithoutConversationsSeesTheNoChatsNotice() {
        String mine = uniqueEmail();
        // This user has a group, but no ChatBackend was made, so no one has opened a conversation
        // with it.
        server.addGroup(server.addUser(mine, "secret1", null, "Eva", 1, 30), "Solas", "Sevilla", 37.4, -6.0);

        MainActivity main = ChatBackend.logInThroughApp(mine);
        ListView chats = ChatBackend.openChatList(main);
        assertEquals(0, chats.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linlaNoChats).getVisibility());
        // The list's progress view must also be gone, so an empty list cannot be mistaken for one
        // still loading.
        assertEquals(View.GONE, main.findViewById(R.id.linlaHeaderProgresschats).getVisibility());
    }
}
