/*
 * Feeds JSONParser strings shaped like backend answers and checks the decoded User, Group,
 * Conversation and Message fields. Names, cities and URLs arrive URL-encoded ('+' for space,
 * percent escapes) and come out decoded, except conversation names. Parsing also writes to
 * AppController: a login answer saves the user, its id and its first group's id, and a group
 * answer saves the picture only for the group already saved as the user's own. The `group` builder
 * nests members, a friend request and an optional owner, so several tests share one realistic
 * answer.
 */
package net.pelrolor.groupplan.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSONParser on answers shaped like the backend's. */
@RunWith(RobolectricTestRunner.class)
public class JSONParserTest extends AppTestBase {

    /**
     * A group member with a linked Facebook id. It is reused as the friend-request entry, so the
     * same decoding is checked inside both group and login answers.
     */
    private static final String REQUESTER = "{\"id\":5,\"name\":\"Pedro+Ruiz\",\"sex\":2,\"age\":30,"
            + "\"profile_pic\":\"\",\"role\":2,\"linked_fb_id\":\"fb5\"}";
    private static final String OWNER = "{\"id\":3,\"name\":\"Ana+L%C3%B3pez\",\"sex\":1,\"age\":24,"
            + "\"profile_pic\":\"\",\"role\":1}";

    /**
     * Builds a group answer with two members (OWNER first), one friend request and, only when
     * `withOwner` is true, an owner object. For example, group(43, false) has no "owner" key at
     * all.
     */
    private static String group(int id, boolean withOwner) {
        return "{\"id\":" + id + ",\"name\":\"Las+Chicas\",\"description\":\"Caf%C3%A9+y+risas\","
                + "\"city\":\"San+Sebasti%C3%A1n\",\"group_type\":1,\"latitude\":40.5,\"longitude\":-3.5,"
                + "\"num_members\":2,\"profile_picture\":\"http://127.0.0.1/uploads/g.jpg\","
                + "\"members\":[" + OWNER + ",{\"id\":4,\"name\":\"Eva\",\"sex\":1,\"age\":23,"
                + "\"profile_pic\":\"\",\"role\":2}],\"my_friend_requests\":[" + REQUESTER + "]"
                + (withOwner ? ",\"owner\":" + OWNER : "") + "}";
    }

    @Test
    public void loginAnswerIsDecodedAndSavedAsTheLoggedUser() {
        // The group id is the string "007" and both URLs are fully percent-encoded, which checks
        // the number conversion and the URL decoding.
        String json = "{\"id\":3,\"name\":\"Ana+L%C3%B3pez\",\"sex\":1,\"age\":24,"
                + "\"profile_pic\":\"http%3A%2F%2F127.0.0.1%2Fa.jpg\",\"role\":1,"
                + "\"groups\":[{\"id\":\"007\",\"name\":\"Las+Chicas\",\"profile_picture\":\"\","
                + "\"my_friend_requests\":[" + REQUESTER + "]}],"
                + "\"show_web_view\":true,\"web_view_url\":\"http%3A%2F%2Fnews.test%2F%3Fa%3D1\"}";

        User user = new JSONParser().getUserData(json);

        assertEquals(3, user.getId());
        assertEquals("Ana López", user.getName());
        assertEquals("http://127.0.0.1/a.jpg", user.getProfilePic());
        assertEquals(1, user.getGender());
        assertEquals(24, user.getAge());
        assertTrue(user.isShow_web_view());
        // The answer has no can_close_web_view key, so the flag stays false.
        assertFalse(user.isCan_close_web_view());
        assertEquals("http://news.test/?a=1", user.getWeb_view_url());
        Group g = user.getGroups().get(0);
        // The quoted "007" becomes the number 7.
        assertEquals(7, g.getId());
        assertEquals("Las Chicas", g.getName());
        User requester = g.getMy_friend_requests().get(0);
        assertEquals("Pedro Ruiz", requester.getName());
        assertEquals("fb5", requester.getLinked_fb_id());
        assertEquals(2, requester.getRole());

        // Side effects of parsing a login: the user is saved, and its id and first group id are
        // stored as strings ("3" and "7").
        assertEquals("Ana López", AppController.getUserSaved().getName());
        assertEquals("3", AppController.getSavedUserId());
        assertEquals("7", AppController.getUserGroupId());
    }

    @Test
    public void brokenLoginAnswersAreNeitherSavedNorFatal() {
        // An answer without groups still yields a usable user.
        User noGroups = new JSONParser().getUserData("{\"id\":3,\"name\":\"Ana\",\"sex\":1,\"age\":24}");
        assertEquals("Ana", noGroups.getName());
        // Without an id, the result is an empty User (null name), and neither this answer nor the
        // one before left a saved user or id.
        User noId = new JSONParser().getUserData("{\"name\":\"Ana\",\"groups\":[]}");
        assertNull(noId.getName());
        assertNull(AppController.getUserSaved());
        assertNull(AppController.getSavedUserId());

        // A non-JSON body gives null rather than an exception.
        assertNull(new JSONParser().getUserData("<html>Internal error</html>"));
    }

    @Test
    public void groupAnswerIsDecodedAndTheOwnGroupPictureKept() {
        // Marks 41 as the user's own group, which is what makes its picture get stored below.
        AppController.saveUserPrefsGroup("41");

        Group g = new JSONParser().getGroupData(group(41, true));

        assertEquals(41, g.getId());
        assertEquals("Las Chicas", g.getName());
        assertEquals("Café y risas", g.getDescription());
        assertEquals("San Sebastián", g.getCity());
        assertEquals(1, g.getGroup_type());
        assertEquals(40.5f, g.getLatitude(), 0.0001f);
        assertEquals(-3.5f, g.getLongitude(), 0.0001f);
        assertEquals(2, g.getNum_members());
        assertEquals("Ana López", g.getMembers().get(0).getName());
        assertEquals(4, g.getMembers().get(1).getId());
        assertEquals("Pedro Ruiz", g.getMy_friend_requests().get(0).getName());
        assertEquals("Ana López", g.getOwner().getName());
        assertEquals(24, g.getOwner().getAge());
        // The stored picture URL is the one from group 41's answer.
        assertEquals("http://127.0.0.1/uploads/g.jpg", AppController.getUserGroupProfilePic());

        // Group 42 is not the saved group, so its different picture leaves the stored one
        // unchanged.
        new JSONParser().getGroupData(group(42, true).replace("g.jpg", "other.jpg"));
        assertEquals("http://127.0.0.1/uploads/g.jpg", AppController.getUserGroupProfilePic());
    }

    @Test
    public void groupAnswerWithoutOwnerComesBackPartlyFilled() {
        // With no owner, the owner is null but members and the raw member JSON list are still
        // filled.
        Group g = new JSONParser().getGroupData(group(43, false));
        assertEquals("Las Chicas", g.getName());
        assertEquals(2, g.getMembers().size());
        assertNull(g.getOwner());
        assertEquals(2, g.getAllmembersJSON().size());
    }

    @Test
    public void conversationsAndMessagesMapOntoTheModels() {
        // Each conversation embeds two complete group answers, and each message embeds a whole
        // conversation, as the backend nests them.
        String conv = "{\"id\":9,\"name\":\"Las+Chicas+-+Los+Lobos\",\"group_from\":" + group(41, true)
                + ",\"group_to\":" + group(42, true) + ",\"creation_date\":\"01-02-2024 10:00\","
                + "\"blocked\":false,\"num_messages\":1}";
        String msg = "{\"id\":15,\"message\":\"hola\",\"type\":1,\"date_sent\":\"01-02-2024 10:05\","
                + "\"user_from\":" + OWNER + ",\"conversation\":" + conv + "}";
        JSONParser parser = new JSONParser();

        List<Conversation> list = parser.getConversations("{\"conversations\":[" + conv + "]}");
        assertEquals(9, list.get(0).getId());
        assertEquals(42, list.get(0).getGroup_to().getId());
        assertEquals(1, list.get(0).getNum_messages());
        // Conversations parsed from the server start with no local messages of their own.
        assertEquals(0, list.get(0).getNumMyLocalMessages());
        // Unlike user and group names, the conversation name comes back exactly as sent, plus
        // signs included.
        assertEquals("Las+Chicas+-+Los+Lobos", parser.getConversation("{\"conversation\":" + conv + "}").getName());

        // Lists are read from a "messages" wrapper, while a single message is read from a
        // "message" wrapper with its conversation nested inside.
        List<Message> messages = parser.getMessagesOfConversation("{\"messages\":[" + msg + "]}");
        assertEquals("hola", messages.get(0).getMessage());
        assertEquals(3, messages.get(0).getUser_from().getId());
        Message one = parser.getMessage("{\"message\":" + msg + "}");
        assertEquals(15, one.getId());
        assertEquals(9, one.getConversation().getId());
    }
}
