/*
 * Checks the static conversation cache. Updates add new conversations, refresh known ones and drop
 * ones that have become blocked, and the test verifies each of these against the copy saved in
 * preferences. It also checks that unread counts are derived from saved messages, and that a
 * conversation's title and other group are the side that is not the user's group. The cache lasts
 * for the whole run, so tests use ids offset from BASE and remove them afterwards.
 */
package net.pelrolor.groupplan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationsManagerTest extends AppTestBase {

    /** Ids no other test's conversations use (the cache is static for the whole run). */
    private static final long BASE = 900000000L + (System.nanoTime() % 1000000) * 10;

    private static Group group(int id, String name) {
        Group g = new Group();
        g.setId(id);
        g.setName(name);
        g.setProfile_picture("");
        return g;
    }

    /**
     * Every conversation made here has the same two groups; only id, message count and blocked
     * change.
     */
    private static Conversation conv(long id, int messages, boolean blocked) {
        Conversation c = new Conversation();
        c.setId(id);
        c.setNum_messages(messages);
        c.setBlocked(blocked);
        c.setGroup_from(group(900001, "A"));
        c.setGroup_to(group(900002, "B"));
        return c;
    }

    /**
     * Reads the persisted list through PreferenceHelper, which is the copy the manager is expected
     * to keep in step with its cache.
     */
    private static boolean saved(long id) {
        for (Conversation c : new PreferenceHelper(AppController.ctx).getConversations())
            if (c.getId() == id) return true;
        return false;
    }

    /** The cache outlives the test: take out what it put in. */
    @After
    public void forgetTestConversations() {
        // This covers every id the tests use, including ones a given test never added.
        for (long id = BASE + 1; id <= BASE + 5; id++) ConversationsManager.removeConverIfOpened(id);
    }

    @Test
    public void updateKeepsNewOnesRefreshesKnownOnesDropsNowBlockedOnesAndCountsUnread() {
        // The result is ignored; both tests make this call before their first update.
        ConversationsManager.getConversations();
        long a = BASE + 1, b = BASE + 2, c = BASE + 3;
        // Both a and b are new and both are kept.
        ConversationsManager.updateConversations(Arrays.asList(conv(a, 2, false), conv(b, 1, false)));
        // This refreshes a from 2 to 5 messages and drops b, which is known and now blocked.
        ConversationsManager.updateConversations(Arrays.asList(conv(a, 5, false), conv(b, 1, true)));
        // c arrives already blocked yet is kept, so blocking only drops a conversation that was
        // already in the cache.
        ConversationsManager.updateConversations(Arrays.asList(conv(c, 0, true)));

        assertEquals(5, ConversationsManager.getConverIfOpened(a).getNum_messages());
        assertNull(ConversationsManager.getConverIfOpened(b));
        assertTrue(ConversationsManager.getConverIfOpened(c).isBlocked());
        assertTrue(saved(a));
        assertFalse(saved(b));

        ArrayList<Message> two = new ArrayList<>();
        for (long id : new long[] {11, 12}) {
            Message m = new Message();
            m.setId(id);
            two.add(m);
        }
        ConversationsManager.updateMessagesOfConver(a, two);
        // Unread is num_messages minus the messages saved: a has 2 saved, so a count of 5 gives 3.
        // A count of 1 gives 0 rather than -1, and an id with nothing saved gives 0 even with 7
        // messages.
        assertEquals(3, ConversationsManager.getNumOfUnreadMessagesOfConver(conv(a, 5, false)));
        assertEquals(0, ConversationsManager.getNumOfUnreadMessagesOfConver(conv(a, 1, false)));
        assertEquals(0, ConversationsManager.getNumOfUnreadMessagesOfConver(conv(BASE + 4, 7, false)));
        // Saved messages are found by id alone; the message count of the conversation passed in
        // plays no part.
        assertEquals(2, ConversationsManager.getMessagesOfSavedConver(conv(a, 0, false)).size());
    }

    @Test
    public void titleAndOtherGroupAreTheSideThatIsNotMine() {
        Conversation toMe = conv(BASE + 5, 0, false);
        toMe.setGroup_from(group(900041, "Los+Vecinos"));
        toMe.setGroup_to(group(900042, "Las+Amigas"));
        // With 900042 as the user's group, the other side is group_from, and its name is shown
        // with + decoded to spaces.
        AppController.saveUserPrefsGroup("900042");
        assertEquals("Los Vecinos", ConversationsManager.getConversationTitle(toMe));
        assertEquals(900041, ConversationsManager.getConversationOtherGroup(toMe).getId());

        // Swapping the user's group flips both results to the group_to side.
        AppController.saveUserPrefsGroup("900041");
        assertEquals("Las Amigas", ConversationsManager.getConversationTitle(toMe));
        assertEquals(900042, ConversationsManager.getConversationOtherGroup(toMe).getId());

        ConversationsManager.getConversations();
        ConversationsManager.updateConversations(Arrays.asList(toMe));
        // The lookup by group_to id must return the very object held in the cache, not a copy.
        assertSame(ConversationsManager.getConverIfOpened(toMe.getId()), ConversationsManager.getConverFromGroupTo(900042));
    }
}
