// Stand-in for the app's REST backend: the in-memory data (users, sessions, groups, join
// requests, blocks, pictures, conversations and messages) and its JSON forms.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

    public static final int MAX_MEMBERS = 4;

    public static class User {
        long id;
        String email;
        String password;
        String facebookUid;
        String facebookToken;
        String name;
        int sex;
        int age;
        String profilePic;
        int role;
        String linkedFbId;
        String regId;
        boolean showWebView;
        boolean canCloseWebView = true;
        String webViewUrl;
    }

    public static class Group {
        int id;
        String name;
        String description;
        String city;
        double latitude;
        double longitude;
        int numMembers;
        String profilePicture;
        User owner;
        List<User> members = new ArrayList<User>();
        List<User> requests = new ArrayList<User>();
    }

    public static class Conversation {
        long id;
        Group from;
        Group to;
        String creationDate;
        boolean blocked;
        List<Message> messages = new ArrayList<Message>();
    }

    public static class Message {
        long id;
        String text;
        int type;
        String dateSent;
        User from;
        Conversation conversation;
    }

    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    final Map<Long, Conversation> conversations = new LinkedHashMap<Long, Conversation>();
    final Map<String, Long> sessions = new HashMap<String, Long>();
    final Set<String> blocks = new HashSet<String>();
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    final Map<String, String> uploadTypes = new HashMap<String, String>();

    private long nextUserId = 1;
    private int nextGroupId = 1;
    private long nextConversationId = 1;
    private long nextMessageId = 1;
    private int nextUploadId = 1;

    User newUser(String name, int sex, int age) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name;
        u.sex = sex;
        u.age = age;
        u.role = 1;
        users.put(u.id, u);
        return u;
    }

    Group newGroup(User owner, String name, double latitude, double longitude) {
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = name;
        g.description = "";
        g.city = "";
        g.latitude = latitude;
        g.longitude = longitude;
        g.owner = owner;
        g.members.add(owner);
        g.numMembers = 1;
        groups.put(g.id, g);
        return g;
    }

    String newUploadName(int groupId, String fileName) {
        String ext = "jpg";
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        }
        return "group_" + groupId + "_" + (nextUploadId++) + "." + ext;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    User userByFacebookUid(String uid) {
        for (User u : users.values()) {
            if (u.facebookUid != null && u.facebookUid.equals(uid)) return u;
        }
        return null;
    }

    /** The group the user owns, else the first one they are a member of, else null. */
    Group groupOf(User u) {
        for (Group g : groups.values()) {
            if (g.owner == u) return g;
        }
        for (Group g : groups.values()) {
            if (g.members.contains(u)) return g;
        }
        return null;
    }

    String newSession(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        return token;
    }

    void block(Group a, Group b) {
        blocks.add(a.id + ":" + b.id);
        for (Conversation c : conversations.values()) {
            if ((c.from == a && c.to == b) || (c.from == b && c.to == a)) c.blocked = true;
        }
    }

    boolean blocked(Group a, Group b) {
        return blocks.contains(a.id + ":" + b.id) || blocks.contains(b.id + ":" + a.id);
    }

    Conversation conversationBetween(Group mine, Group other) {
        for (Conversation c : conversations.values()) {
            if ((c.from == mine && c.to == other) || (c.from == other && c.to == mine)) return c;
        }
        Conversation c = new Conversation();
        c.id = nextConversationId++;
        c.from = mine;
        c.to = other;
        c.creationDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
        c.blocked = blocked(mine, other);
        conversations.put(c.id, c);
        return c;
    }

    Message addMessage(Conversation c, User from, String text, int type, String dateSent) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.text = text;
        m.type = type;
        m.dateSent = dateSent != null ? dateSent
                : new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date());
        m.from = from;
        m.conversation = c;
        c.messages.add(m);
        return m;
    }

    // ---- JSON forms ----

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name != null ? u.name : "");
        o.addProperty("sex", u.sex);
        o.addProperty("age", u.age);
        o.addProperty("profile_pic", u.profilePic != null ? u.profilePic : "");
        o.addProperty("role", u.role);
        if (u.linkedFbId != null) o.addProperty("linked_fb_id", u.linkedFbId);
        return o;
    }

    private JsonArray usersJson(List<User> list) {
        JsonArray arr = new JsonArray();
        for (User u : list) arr.add(userJson(u));
        return arr;
    }

    /** 1 all female, 2 all male, 3 mixed (or unknown). */
    int groupType(Group g) {
        boolean female = false;
        boolean male = false;
        for (User u : g.members) {
            if (u.sex == 1) female = true;
            if (u.sex == 2) male = true;
        }
        if (female && !male) return 1;
        if (male && !female) return 2;
        return 3;
    }

    JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name != null ? g.name : "");
        o.addProperty("description", g.description != null ? g.description : "");
        o.addProperty("city", g.city != null ? g.city : "");
        o.addProperty("group_type", groupType(g));
        o.addProperty("latitude", g.latitude);
        o.addProperty("longitude", g.longitude);
        o.addProperty("num_members", Math.max(g.numMembers, g.members.size()));
        if (g.profilePicture != null) o.addProperty("profile_picture", g.profilePicture);
        o.add("members", usersJson(g.members));
        o.add("my_friend_requests", usersJson(g.requests));
        o.add("owner", userJson(g.owner));
        return o;
    }

    /** The short group form of the login answer. */
    JsonObject loginGroupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name != null ? g.name : "");
        o.addProperty("profile_picture", g.profilePicture != null ? g.profilePicture : "");
        o.add("my_friend_requests", usersJson(g.requests));
        return o;
    }

    JsonObject conversationJson(Conversation c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.from.name + "+-+" + c.to.name);
        JsonObject from = groupJson(c.from);
        JsonObject to = groupJson(c.to);
        // the chat list decodes these pictures, so they are never left out here
        if (!from.has("profile_picture")) from.addProperty("profile_picture", "");
        if (!to.has("profile_picture")) to.addProperty("profile_picture", "");
        o.add("group_from", from);
        o.add("group_to", to);
        o.addProperty("creation_date", c.creationDate);
        o.addProperty("blocked", c.blocked);
        o.addProperty("num_messages", c.messages.size());
        return o;
    }

    JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        if (m.text != null) o.addProperty("message", m.text);
        o.addProperty("type", m.type);
        o.addProperty("date_sent", m.dateSent);
        if (m.from != null) o.add("user_from", userJson(m.from));
        o.add("conversation", conversationJson(m.conversation));
        return o;
    }
}
