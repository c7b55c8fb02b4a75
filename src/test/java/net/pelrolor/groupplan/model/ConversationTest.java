/*
 * Checks how Conversation merges message batches and reports its newest message id, using bare
 * messages that carry only an id. Id 0 stands for a message not yet sent, as the test names say.
 * `messages` builds the input lists and `ids` reads a conversation back as a list of ids that can
 * be compared in one assertion.
 */
package net.pelrolor.groupplan.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelrolor.groupplan.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends AppTestBase {

    /**
     * Builds one Message per id, in the order given, with nothing but the id set; repeated ids
     * stay repeated.
     */
    private static ArrayList<Message> messages(long... ids) {
        ArrayList<Message> out = new ArrayList<>();
        for (long id : ids) {
            Message m = new Message();
            m.setId(id);
            out.add(m);
        }
        return out;
    }

    private static List<Long> ids(Conversation c) {
        List<Long> out = new ArrayList<>();
        for (Message m : c.getMessages()) out.add(m.getId());
        return out;
    }

    @Test
    public void addMessagesTakesTheFirstBatchWholeThenMergesInOrderWithoutDuplicatesOrUnsent() {
        Conversation c = new Conversation();
        // The first batch is kept as it came, unsent 0 included, so three messages are counted.
        c.addMessages(messages(1, 0, 2));
        assertEquals(Arrays.asList(1L, 0L, 2L), ids(c));
        assertEquals(3, c.getNumMyLocalMessages());

        // Id 2 is already held and is skipped, both 0 entries are dropped (the earlier one too),
        // and 3 and 4 are appended, giving 1,2,3,4 and a count of 4.
        c.addMessages(messages(2, 3, 0, 4));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(c));
        assertEquals(4, c.getNumMyLocalMessages());
    }

    @Test
    public void lastMessageIdSkipsUnsentOnesAndASentMessageReplacesItsPlaceholder() {
        Conversation c = new Conversation();
        // An empty conversation reports 0 rather than failing.
        assertEquals(0, c.getLastMessageId());
        c.setMessages(messages(5, 9, 0));
        // The trailing 0 is passed over, so the answer is 9, the last id that is not 0.
        assertEquals(9, c.getLastMessageId());

        // Sending 9 again removes the trailing 0 placeholder instead of adding a second 9, leaving
        // 5,9; the same happens when 10 follows a freshly added 0.
        c.addSentMessage(messages(9).get(0));
        assertEquals(Arrays.asList(5L, 9L), ids(c));
        c.addMessage(messages(0).get(0));
        c.addSentMessage(messages(10).get(0));
        assertEquals(Arrays.asList(5L, 9L, 10L), ids(c));
        assertEquals(3, c.getNumMyLocalMessages());

        // With only unsent messages there is no id to report, so the result falls back to 0.
        c.setMessages(messages(0, 0));
        assertEquals(0, c.getLastMessageId());
    }
}
