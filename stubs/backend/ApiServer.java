// Stand-in for the app's REST backend: a small in-memory HTTP API on 127.0.0.1 that answers the
// calls the app makes under /api/ (see "The backend contract" in the project guide) and serves
// uploaded pictures under /uploads/.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    private final Store store = new Store();
    private final Gson gson = new Gson();
    private final int requestedPort;
    private HttpServer server;
    private volatile double nearby = Double.MAX_VALUE;
    private int failNextStatus;

    /** An answer other than success: status code and a short reason. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /** What one call answers. */
    private static class Reply {
        int status;
        JsonElement json;
        byte[] raw;
        String contentType;
        String sessionCookie;

        Reply(int status, JsonElement json) {
            this.status = status;
            this.json = json;
        }
    }

    /** One request as the routes see it. */
    private static class Call {
        String method;
        String[] path;
        Map<String, String> query;
        String contentType;
        byte[] body;
        Store.User user;
    }

    public ApiServer(int port) {
        this.requestedPort = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Puts in a user directly; returns its id. The name is stored as given (URL-encoded form). */
    public long addUser(String email, String password, String facebookUid, String name, int sex, int age) {
        synchronized (store) {
            Store.User u = store.newUser(name, sex, age);
            u.email = email;
            u.password = password;
            u.facebookUid = facebookUid;
            u.role = 2;
            return u.id;
        }
    }

    /** Makes the next API call answer this status with an empty JSON object, as a failing server does. */
    public void failNext(int status) {
        synchronized (store) {
            failNextStatus = status;
        }
    }

    /** Sets the web view page that login answers for the user. */
    public void setWebView(long userId, boolean show, boolean canClose, String url) {
        synchronized (store) {
            Store.User u = store.users.get(userId);
            u.showWebView = show;
            u.canCloseWebView = canClose;
            u.webViewUrl = url;
        }
    }

    /** Lists nearby only the groups within this many degrees of the asked place; all until set. */
    public void setNearby(double degrees) {
        nearby = degrees;
    }

    /** Sets the one Facebook token login accepts for the user; another is refused with 403. */
    public void setFacebookToken(long userId, String token) {
        synchronized (store) {
            store.users.get(userId).facebookToken = token;
        }
    }

    /** Puts in a group owned by ownerId, with the other users given as members; returns its id. */
    public int addGroup(long ownerId, String name, String city, double latitude, double longitude, long... memberIds) {
        synchronized (store) {
            Store.Group g = store.newGroup(store.users.get(ownerId), name, latitude, longitude);
            g.city = city;
            for (long id : memberIds) {
                Store.User m = store.users.get(id);
                if (m != null && !g.members.contains(m)) g.members.add(m);
            }
            g.numMembers = g.members.size();
            return g.id;
        }
    }

    /** Puts in a message with no sender (as of a removed user); returns its id. */
    public long addMessageWithoutSender(long conversationId, String text) {
        synchronized (store) {
            return store.addMessage(store.conversations.get(conversationId), null, text, 1, "2016-05-04 21:30:00").id;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer s = new ApiServer(port);
        s.start();
        System.out.println(s.getApiUrl());
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath();
            synchronized (store) {
                if (path.startsWith("/uploads/")) {
                    reply = upload(path.substring("/uploads/".length()));
                } else if (path.startsWith("/api/")) {
                    Call call = new Call();
                    call.method = ex.getRequestMethod().toUpperCase();
                    String rest = path.substring("/api/".length());
                    while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
                    call.path = rest.split("/");
                    for (int i = 0; i < call.path.length; i++) call.path[i] = decode(call.path[i]);
                    call.query = query(ex.getRequestURI().getRawQuery());
                    call.contentType = ex.getRequestHeaders().getFirst("Content-Type");
                    call.body = body;
                    call.user = sessionUser(ex.getRequestHeaders().get("Cookie"));
                    reply = failNextStatus != 0 ? new Reply(failNextStatus, new JsonObject()) : route(call);
                    failNextStatus = 0;
                } else {
                    throw new Fail(404, "Not found");
                }
            }
        } catch (Fail f) {
            JsonObject o = new JsonObject();
            o.addProperty("code", f.status);
            o.addProperty("message", f.getMessage());
            reply = new Reply(f.status, o);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, new JsonObject());
        }
        if (reply.sessionCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + reply.sessionCookie + "; path=/");
        }
        byte[] out = reply.raw;
        if (out == null && reply.json != null) out = gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type",
                reply.contentType != null ? reply.contentType : "application/json; charset=utf-8");
        if (reply.status == 204 || out == null) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    private Reply upload(String name) throws Fail {
        byte[] data = store.uploads.get(name);
        if (data == null) throw new Fail(404, "Not found");
        Reply r = new Reply(200, null);
        r.raw = data;
        r.contentType = store.uploadTypes.get(name);
        return r;
    }

    private Store.User sessionUser(List<String> cookieHeaders) {
        if (cookieHeaders == null) return null;
        for (String header : cookieHeaders) {
            for (String piece : header.split(";")) {
                String p = piece.trim();
                if (p.startsWith("PHPSESSID=")) {
                    Long id = store.sessions.get(p.substring("PHPSESSID=".length()));
                    if (id != null) return store.users.get(id);
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    /** The body as text: UTF-8 when it is valid UTF-8, else ISO-8859-1 (the HTTP client's default). */
    private static String text(byte[] body) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private static JsonObject jsonBody(Call c) throws Fail {
        try {
            JsonElement e = JsonParser.parseString(text(c.body));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // falls through to the form error
        }
        throw new Fail(400, "Bad request");
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull() || !o.get(key).isJsonPrimitive()) return null;
        return o.get(key).getAsString();
    }

    private static Integer integer(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null) return null;
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double number(String s, double fallback) {
        if (s == null) return fallback;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String field(Map<String, Multipart.Part> parts, String name) {
        Multipart.Part p = parts.get(name);
        return p == null ? null : p.text();
    }

    private Store.User needSession(Call c) throws Fail {
        if (c.user == null) throw new Fail(401, "Unauthorized");
        return c.user;
    }

    private Store.Group group(String id) throws Fail {
        Store.Group g = null;
        try {
            g = store.groups.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // unknown below
        }
        if (g == null) throw new Fail(404, "Group not found");
        return g;
    }

    private Store.User user(String id) throws Fail {
        Store.User u = null;
        try {
            u = store.users.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // unknown below
        }
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    private Store.Conversation conversation(String id) throws Fail {
        Store.Conversation c = null;
        try {
            c = store.conversations.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // unknown below
        }
        if (c == null) throw new Fail(404, "Conversation not found");
        return c;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---- routes ----

    private Reply route(Call c) throws Fail {
        String[] p = c.path;
        String m = c.method;
        String first = p[0];
        if (p.length == 1) {
            if (first.equals("register") && m.equals("POST")) return register(c);
            if (first.equals("login") && m.equals("POST")) return login(c);
            if (first.equals("loginFacebook") && m.equals("POST")) return loginFacebook(c);
            if (first.equals("groups") && m.equals("POST")) return createGroup(c);
            if (first.equals("groups") && m.equals("GET")) return listGroups(c);
            if (first.equals("conversations") && m.equals("GET")) return listConversations(c);
        } else if (p.length == 2) {
            if (first.equals("groups") && p[1].equals("demo") && m.equals("GET")) return demoGroups(c);
            if (first.equals("groups") && m.equals("GET")) {
                needSession(c);
                return new Reply(200, store.groupJson(group(p[1])));
            }
            if (first.equals("groups") && m.equals("PUT")) return updateGroup(c, p[1]);
            if (first.equals("conversations") && m.equals("GET")) {
                Store.Group mine = store.groupOf(needSession(c));
                Store.Conversation conv = conversation(p[1]);
                // a conversation of other groups is answered without the conversation object
                if (conv.from != mine && conv.to != mine) return new Reply(200, new JsonObject());
                return new Reply(200, wrap("conversation", store.conversationJson(conv)));
            }
        } else if (p.length == 3) {
            if (first.equals("groups") && p[2].equals("picture") && m.equals("POST")) return uploadPicture(c, p[1]);
            if (first.equals("groups") && p[2].equals("request") && m.equals("POST")) return requestToJoin(c, p[1]);
            if (first.equals("groups") && p[2].equals("block") && m.equals("POST")) return block(c, p[1]);
            if (first.equals("groups") && p[2].equals("conversation") && m.equals("GET")) return conversationToGroup(c, p[1]);
            if (first.equals("users") && p[2].equals("group") && m.equals("GET")) return groupOfFacebookUser(c, p[1]);
            if (first.equals("users") && p[2].equals("request") && m.equals("POST")) return answerRequest(c, p[1]);
            if (first.equals("users") && p[2].equals("googleid") && m.equals("POST")) return googleId(c, p[1]);
            if (first.equals("conversations") && p[2].equals("messages") && m.equals("GET")) return messages(c, p[1]);
            if (first.equals("conversations") && p[2].equals("messages") && m.equals("POST")) return sendMessage(c, p[1]);
        }
        throw new Fail(404, "Not found");
    }

    /** POST register[?num_members=N&lat=&long=][?group_id=G] with the sign-up JSON. */
    private Reply register(Call c) throws Fail {
        JsonObject o = jsonBody(c);
        String email = str(o, "email");
        String password = str(o, "plainPassword");
        String facebookUid = str(o, "facebook_uid");
        JsonObject u = o.has("user") && o.get("user").isJsonObject() ? o.getAsJsonObject("user") : null;
        String name = str(u, "name");
        Integer sex = integer(u, "sex");
        Integer age = integer(u, "age");
        if (empty(email) || !email.contains("@") || (empty(password) && empty(facebookUid))
                || empty(name) || sex == null || (sex != 1 && sex != 2) || age == null || age < 0) {
            throw new Fail(400, "form has errors");
        }
        if (store.userByEmail(email) != null
                || (!empty(facebookUid) && store.userByFacebookUid(facebookUid) != null)) {
            throw new Fail(409, "already exists");
        }
        Store.Group invited = null;
        if (c.query.containsKey("group_id")) {
            invited = group(c.query.get("group_id"));
            if (invited.members.size() >= Store.MAX_MEMBERS) throw new Fail(403, "Group is full");
        }
        Store.User user = store.newUser(name, sex, age);
        user.email = email;
        user.password = empty(password) ? null : password;
        user.facebookUid = empty(facebookUid) ? null : facebookUid;
        user.profilePic = str(u, "profile_pic");
        user.regId = str(o, "google_reg_id");
        user.role = 2;
        if (invited != null) {
            invited.members.add(user);
        } else if (c.query.containsKey("num_members")) {
            Store.Group g = store.newGroup(user, "Grupo+de+" + name,
                    number(c.query.get("lat"), 0), number(c.query.get("long"), 0));
            int n = (int) number(c.query.get("num_members"), 1);
            g.numMembers = Math.max(1, Math.min(Store.MAX_MEMBERS, n));
            // the friends the user counted, unnamed until the group's members are edited
            while (g.members.size() < g.numMembers) g.members.add(store.newUser("", 0, 0));
        }
        return new Reply(201, store.userJson(user));
    }

    /** The login answer: the user, their groups and the web view settings, with a new session. */
    private Reply loggedIn(Store.User u) {
        JsonObject o = store.userJson(u);
        JsonArray groups = new JsonArray();
        Store.Group g = store.groupOf(u);
        if (g != null) groups.add(store.loginGroupJson(g));
        o.add("groups", groups);
        o.addProperty("show_web_view", u.showWebView);
        o.addProperty("can_close_web_view", u.canCloseWebView);
        o.addProperty("web_view_url", u.webViewUrl != null ? u.webViewUrl : "");
        Reply r = new Reply(200, o);
        r.sessionCookie = store.newSession(u);
        return r;
    }

    private Reply login(Call c) throws Fail {
        Map<String, Multipart.Part> parts = Multipart.parse(c.contentType, c.body);
        String email = field(parts, "email");
        String password = field(parts, "password");
        if (empty(email) || empty(password)) throw new Fail(400, "Params missing");
        Store.User u = store.userByEmail(email.trim());
        if (u == null) throw new Fail(404, "User not found");
        if (u.password == null || !u.password.equals(password)) throw new Fail(401, "Login failed");
        return loggedIn(u);
    }

    private Reply loginFacebook(Call c) throws Fail {
        Map<String, Multipart.Part> parts = Multipart.parse(c.contentType, c.body);
        String uid = field(parts, "facebook_uid");
        if (empty(uid)) throw new Fail(400, "Params missing");
        Store.User u = store.userByFacebookUid(uid.trim());
        if (u == null) throw new Fail(404, "User not found");
        if (u.facebookToken != null && !u.facebookToken.equals(field(parts, "facebook_access_token"))) {
            throw new Fail(403, "Access denied");
        }
        return loggedIn(u);
    }

    /** Reads name, description, city, latitude, longitude and members into the group. */
    private void fillGroup(Store.Group g, JsonObject o, Store.User caller) throws Fail {
        String name = str(o, "name");
        if (empty(name) || !o.has("members") || !o.get("members").isJsonArray()) {
            throw new Fail(400, "form has errors");
        }
        JsonArray arr = o.getAsJsonArray("members");
        if (arr.size() > Store.MAX_MEMBERS) throw new Fail(400, "form has errors");
        List<Store.User> members = new ArrayList<Store.User>();
        members.add(g.owner);
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) throw new Fail(400, "form has errors");
            JsonObject mo = e.getAsJsonObject();
            Store.User known = null;
            Integer id = integer(mo, "id");
            if (id != null && id > 0) known = store.users.get((long) id);
            if (known == g.owner || known == caller) continue;
            String mName = str(mo, "name");
            if (known == null && empty(mName)) throw new Fail(400, "form has errors");
            Store.User mu = known != null ? known : store.newUser(mName, 0, 0);
            if (!empty(mName)) mu.name = mName;
            Integer sex = integer(mo, "sex");
            if (sex != null) mu.sex = sex;
            Integer age = integer(mo, "age");
            if (age != null) mu.age = age;
            Integer role = integer(mo, "role");
            if (role != null) mu.role = role;
            if (str(mo, "profile_pic") != null) mu.profilePic = str(mo, "profile_pic");
            if (str(mo, "linked_fb_id") != null) mu.linkedFbId = str(mo, "linked_fb_id");
            if (!members.contains(mu)) members.add(mu);
        }
        if (members.size() > Store.MAX_MEMBERS) throw new Fail(400, "form has errors");
        g.name = name;
        g.description = str(o, "description") != null ? str(o, "description") : "";
        g.city = str(o, "city") != null ? str(o, "city") : "";
        g.latitude = number(str(o, "latitude"), g.latitude);
        g.longitude = number(str(o, "longitude"), g.longitude);
        g.members = members;
        g.numMembers = members.size();
        g.requests.removeAll(members);
    }

    private Reply createGroup(Call c) throws Fail {
        Store.User caller = needSession(c);
        JsonObject o = jsonBody(c);
        if (store.groupOf(caller) != null) throw new Fail(409, "already has a group");
        Store.Group g = new Store.Group();
        g.owner = caller;
        fillGroup(g, o, caller);
        Store.Group made = store.newGroup(caller, g.name, g.latitude, g.longitude);
        made.description = g.description;
        made.city = g.city;
        made.members = g.members;
        made.numMembers = g.numMembers;
        return new Reply(201, store.groupJson(made));
    }

    private Reply updateGroup(Call c, String id) throws Fail {
        Store.User caller = needSession(c);
        Store.Group g = group(id);
        JsonObject o = jsonBody(c);
        fillGroup(g, o, caller);
        String pic = str(o, "profilePicture");
        if (pic != null && pic.startsWith("http")) g.profilePicture = pic;
        return new Reply(204, null);
    }

    private Reply uploadPicture(Call c, String id) throws Fail {
        needSession(c);
        Store.Group g = group(id);
        Multipart.Part file = Multipart.parse(c.contentType, c.body).get("file");
        if (file == null || file.data.length == 0) throw new Fail(400, "Bad request");
        String name = store.newUploadName(g.id, file.fileName);
        store.uploads.put(name, file.data);
        store.uploadTypes.put(name, file.contentType != null && file.contentType.startsWith("image/")
                ? file.contentType : "image/" + (name.endsWith(".png") ? "png" : "jpeg"));
        g.profilePicture = "http://127.0.0.1:" + getPort() + "/uploads/" + name;
        JsonObject pic = new JsonObject();
        pic.addProperty("profile_picture", g.profilePicture);
        return new Reply(200, wrap("group", pic));
    }

    /** Other groups than own_group_id within the nearby limit, nearest first; with from_group_id only those after it. */
    private Reply listGroups(Call c) {
        final double lat = number(c.query.get("lat"), 0);
        final double lon = number(c.query.get("long"), 0);
        Store.Group own = store.groups.get((int) number(c.query.get("own_group_id"), -1));
        List<Store.Group> list = new ArrayList<Store.Group>();
        for (Store.Group g : store.groups.values()) {
            if (g != own && (own == null || !store.blocked(own, g)) && distance(g, lat, lon) <= nearby * nearby) list.add(g);
        }
        Collections.sort(list, new Comparator<Store.Group>() {
            @Override
            public int compare(Store.Group a, Store.Group b) {
                return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
            }
        });
        int from = (int) number(c.query.get("from_group_id"), -1);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == from) {
                list = list.subList(i + 1, list.size());
                break;
            }
        }
        return new Reply(200, groupsJson(list));
    }

    private static double distance(Store.Group g, double lat, double lon) {
        double dy = g.latitude - lat;
        double dx = (g.longitude - lon) * Math.cos(Math.toRadians(lat));
        return dx * dx + dy * dy;
    }

    /** Every group, those of the other sex than user_gender first. */
    private Reply demoGroups(Call c) {
        int gender = (int) number(c.query.get("user_gender"), 0);
        List<Store.Group> first = new ArrayList<Store.Group>();
        List<Store.Group> rest = new ArrayList<Store.Group>();
        for (Store.Group g : store.groups.values()) {
            if (gender != 0 && store.groupType(g) != gender) first.add(g);
            else rest.add(g);
        }
        first.addAll(rest);
        return new Reply(200, groupsJson(first));
    }

    private JsonObject groupsJson(List<Store.Group> list) {
        JsonArray arr = new JsonArray();
        for (Store.Group g : list) arr.add(store.groupJson(g));
        return wrap("groups", arr);
    }

    private Reply groupOfFacebookUser(Call c, String uid) throws Fail {
        needSession(c);
        for (Store.Group g : store.groups.values()) {
            for (Store.User u : g.members) {
                if (uid.equals(u.facebookUid) || uid.equals(u.linkedFbId)) {
                    return new Reply(200, store.groupJson(g));
                }
            }
        }
        throw new Fail(404, "Group not found");
    }

    private Reply requestToJoin(Call c, String id) throws Fail {
        Store.User caller = needSession(c);
        Store.Group g = group(id);
        if (!g.members.contains(caller) && !g.requests.contains(caller)) g.requests.add(caller);
        return new Reply(200, store.groupJson(g));
    }

    /** The caller's group takes (accept=true) or drops requester {id}. */
    private Reply answerRequest(Call c, String id) throws Fail {
        Store.User caller = needSession(c);
        String accept = field(Multipart.parse(c.contentType, c.body), "accept");
        if (empty(accept)) throw new Fail(400, "Bad request");
        Store.Group g = store.groupOf(caller);
        if (g == null) throw new Fail(404, "Group not found");
        Store.User requester = user(id);
        if (!g.requests.contains(requester)) throw new Fail(404, "Request not found");
        if (Boolean.parseBoolean(accept.trim())) {
            if (g.members.size() >= Store.MAX_MEMBERS) throw new Fail(409, "Group is full");
            g.members.add(requester);
            g.numMembers = Math.max(g.numMembers, g.members.size());
        }
        g.requests.remove(requester);
        return new Reply(200, store.groupJson(g));
    }

    private Reply block(Call c, String id) throws Fail {
        Store.User caller = needSession(c);
        Store.Group other = group(id);
        Store.Group mine = store.groupOf(caller);
        if (mine == null) throw new Fail(404, "Group not found");
        store.block(mine, other);
        return new Reply(200, store.groupJson(other));
    }

    private Reply googleId(Call c, String id) throws Fail {
        needSession(c);
        Store.User u = user(id);
        String regId = field(Multipart.parse(c.contentType, c.body), "reg_id");
        if (empty(regId)) throw new Fail(400, "Bad request");
        u.regId = regId;
        return new Reply(200, new JsonObject());
    }

    private Reply listConversations(Call c) throws Fail {
        Store.User caller = needSession(c);
        Store.Group mine = store.groupOf(caller);
        JsonArray arr = new JsonArray();
        if (mine != null) {
            for (Store.Conversation conv : store.conversations.values()) {
                if (conv.from == mine || conv.to == mine) arr.add(store.conversationJson(conv));
            }
        }
        return new Reply(200, wrap("conversations", arr));
    }

    private Reply conversationToGroup(Call c, String id) throws Fail {
        Store.User caller = needSession(c);
        Store.Group other = group(id);
        Store.Group mine = store.groupOf(caller);
        if (mine == null || mine == other) throw new Fail(404, "Conversation not found");
        return new Reply(200, wrap("conversation", store.conversationJson(store.conversationBetween(mine, other))));
    }

    private Reply messages(Call c, String id) throws Fail {
        needSession(c);
        Store.Conversation conv = conversation(id);
        long since = (long) number(c.query.get("since_id"), 0);
        JsonArray arr = new JsonArray();
        for (Store.Message msg : conv.messages) {
            if (msg.id > since) arr.add(store.messageJson(msg));
        }
        return new Reply(200, wrap("messages", arr));
    }

    private Reply sendMessage(Call c, String id) throws Fail {
        Store.User caller = needSession(c);
        Store.Conversation conv = conversation(id);
        JsonObject o = jsonBody(c);
        Integer type = integer(o, "type");
        Store.Message msg = store.addMessage(conv, caller, str(o, "message"),
                type != null ? type : 0, str(o, "date_sent"));
        return new Reply(200, wrap("message", store.messageJson(msg)));
    }
}
