/*
 * Runs CommonTask calls by name through the inherited call helper against the test server and
 * checks what each outcome returns. Success gives a User, a Group, a Conversation, a Message,
 * Boolean true or, for a created group, a String array. Failure gives an ErrorObj whose message is
 * fixed by the status code. `logOut` swaps the session cookie for an unknown one so authenticated
 * calls fail, and the last test sends Cyrillic and Japanese text through sign-up, group and
 * message calls.
 */
package net.pelrolor.groupplan.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.parsing.JSONParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CommonTask's mapping of the backend's status codes to results and ErrorObj messages. */
@RunWith(RobolectricTestRunner.class)
public class CommonTaskTest extends AppTestBase {


    /**
     * Fails with the actual result in the message when it is not an ErrorObj; otherwise returns
     * its message for exact comparison.
     */
    private static String error(Object result) {
        assertTrue("expected an ErrorObj, got " + result, result instanceof ErrorObj);
        return ((ErrorObj) result).getMessage();
    }

    /**
     * The password is always secret1 so a later login works. Sex and age go as strings and
     * profile_pic as the text "null".
     */
    private static String signUpJson(String email, String name) {
        return "{\"email\":\"" + email + "\",\"plainPassword\":\"secret1\",\"google_reg_id\":\"\","
                + "\"user\":{\"name\":\"" + name + "\",\"sex\":\"1\",\"age\":\"22\",\"profile_pic\":\"null\"}}";
    }

    /**
     * The members JSON is spliced in raw, and the name is inserted unescaped, so callers pass
     * URL-encoded or plain names.
     */
    private static String groupJson(String name, String membersJson) {
        return "{\"name\":\"" + name + "\",\"description\":\"\",\"city\":\"Madrid\","
                + "\"latitude\":40.4,\"longitude\":-3.7,\"members\": " + membersJson + "}";
    }

    private static void logOut() {
        // Replaces the session with one the server does not know, so the next authenticated call
        // answers Unauthorized.
        AppController.getInstance().setCookie("no-such-session");
    }

    @Test
    public void loginAnswersUserOrMessagePerStatus() {
        String email = uniqueEmail();
        // The name is stored URL-encoded, and login decodes it to "Ana López".
        server.addUser(email, "secret1", null, "Ana+L%C3%B3pez", 1, 24);

        Object ok = call("login", email, "secret1");
        assertEquals("Ana López", ((User) ok).getName());
        // An empty password gives "Params missing", a wrong one "Login failed", an unknown email
        // "User not found", and an unknown call name the generic message.
        assertEquals("Params missing", error(call("login", email, "")));
        assertEquals("Login failed", error(call("login", email, "wrong")));
        assertEquals("User not found", error(call("login", uniqueEmail(), "secret1")));
        assertEquals("Your reuest failed", error(call("no_such_call")));
    }

    @Test
    public void facebookLoginAnswersUserOrNotFound() {
        String uid = "fb" + System.nanoTime();
        server.addUser(uniqueEmail(), null, uid, "Luis", 2, 31);

        assertEquals("Luis", ((User) call("login_fb", uid, "token")).getName());
        assertEquals("User not found", error(call("login_fb", uid + "x", "token")));
    }

    @Test
    public void registrationAnswersTrueOrConflictOrFormErrors() {
        String email = uniqueEmail();
        // Sign-up answers Boolean true. The same email again gives "already exists", and an empty
        // name gives "form has errors".
        assertEquals(true, call("signup", signUpJson(email, "Eva")));
        assertEquals("already exists", error(call("signup", signUpJson(email, "Eva"))));
        assertEquals("form has errors", error(call("signup", signUpJson(uniqueEmail(), ""))));
    }

    @Test
    public void registrationWithGroupMakesTheGroupAndAFullInvitingGroupFails() {
        String email = uniqueEmail();
        // The arguments are the body, group size "3", latitude, longitude and an empty inviting
        // group id, which makes the user's own group; the login afterwards shows that single
        // group.
        assertEquals(true, call("signupandgroup", signUpJson(email, "Marta"), "3", "40.4", "-3.7", ""));
        User marta = (User) call("login", email, "secret1");
        assertEquals(1, marta.getGroups().size());

        long a = server.addUser(uniqueEmail(), "p", null, "A", 1, 20);
        long b = server.addUser(uniqueEmail(), "p", null, "B", 1, 20);
        long c = server.addUser(uniqueEmail(), "p", null, "C", 1, 20);
        long d = server.addUser(uniqueEmail(), "p", null, "D", 1, 20);
        // Owner a plus b, c and d make a full group of four, so joining it gets only the generic
        // failure.
        int full = server.addGroup(a, "Full", "Madrid", 40.4, -3.7, b, c, d);
        assertEquals("Your reuest failed",
                error(call("signupandgroup", signUpJson(uniqueEmail(), "Late"), "2", "0", "0", String.valueOf(full))));
    }

    @Test
    public void createGroupAnswersResponseOrUnauthorizedFormErrorsAndConflict() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Owner", 2, 28);
        String members = "[{\"name\":\"Juan\",\"sex\":2,\"age\":27,\"role\":2}]";

        // Creating a group before login is Unauthorized; after login, an empty name gives form
        // errors.
        logOut();
        assertEquals("Unauthorized", error(call("creategroup", groupJson("Los+Lobos", members))));
        call("login", email, "secret1");
        assertEquals("form has errors", error(call("creategroup", groupJson("", members))));
        // Success returns the status "201" and the raw answer body, and a second group for the
        // same user gives "already has a group".
        String[] made = (String[]) call("creategroup", groupJson("Los+Lobos", members));
        assertEquals("201", made[0]);
        assertTrue(made[1].contains("\"name\":\"Los+Lobos\""));
        assertEquals("already has a group", error(call("creategroup", groupJson("Otro", members))));
    }

    @Test
    public void updateGroupAnswersTrueOrNotFoundFormErrorsAndUnauthorized() {
        String email = uniqueEmail();
        long owner = server.addUser(email, "secret1", null, "Owner", 1, 25);
        int id = server.addGroup(owner, "Antes", "Madrid", 40.4, -3.7);
        User user = (User) call("login", email, "secret1");
        AppController.saveUserGroup(user.getGroups().get(0));
        String members = "[{\"name\":\"Sara\",\"sex\":1,\"age\":25,\"role\":2}]";

        assertEquals(true, call("updategroup", groupJson("Despues", members), String.valueOf(id)));
        Group now = (Group) call("groupdetails", String.valueOf(id));
        assertEquals("Despues", now.getName());
        // 999999 stands for a group id the server does not have.
        assertEquals("Group not found", error(call("updategroup", groupJson("X", members), "999999")));
        assertEquals("form has errors", error(call("updategroup", groupJson("", members), String.valueOf(id))));
        logOut();
        assertEquals("Unauthorized", error(call("updategroup", groupJson("X", members), String.valueOf(id))));
    }

    @Test
    public void groupDetailsAnswersNotFoundOrUnauthorized() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Viewer", 1, 25);
        call("login", email, "secret1");
        assertEquals("Group not found", error(call("groupdetails", "999999")));
        logOut();
        assertEquals("Unauthorized", error(call("groupdetails", "1")));
    }

    @Test
    public void answeringARequestNobodyMadeFallsToTheGenericFailure() {
        String email = uniqueEmail();
        long owner = server.addUser(email, "secret1", null, "Owner", 1, 25);
        server.addGroup(owner, "Grupo", "Madrid", 40.4, -3.7);
        long stranger = server.addUser(uniqueEmail(), "p", null, "Stranger", 2, 25);
        call("login", email, "secret1");

        // Accepting a request from someone who never sent one gives the generic failure, while an
        // empty answer argument gives "Bad request".
        assertEquals("Your reuest failed", error(call("acceptRequest", "true", String.valueOf(stranger))));
        assertEquals("Bad request", error(call("acceptRequest", "", String.valueOf(stranger))));
    }

    @Test
    public void sendingAMessageReadsTheErrorFromTheStatusNotTheBody() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Writer", 1, 25);
        call("login", email, "secret1");
        String body = "{\"message\":\"hola\",\"type\":1,\"date_sent\":\"\"}";

        // failNext forces the status of the next request, so the message follows the status (404
        // gives not found, 500 gives generic) whatever the body says.
        assertEquals("Group not found", error(call("sendMessageToConver", "999999", body)));
        server.failNext(404);
        assertEquals("Group not found", error(call("sendMessageToConver", "1", body)));
        server.failNext(500);
        assertEquals("Your reuest failed", error(call("sendMessageToConver", "1", body)));
        logOut();
        // Once logged out, even an unknown id answers Unauthorized.
        assertEquals("Unauthorized", error(call("sendMessageToConver", "999999", body)));
    }

    @Test
    public void textOutsideLatin1ReachesTheServerIntact() {
        String email = uniqueEmail();
        // Cyrillic text is sent in sign-up and comes back unchanged through login.
        assertEquals(true, call("signup", signUpJson(email, "Иван")));
        assertEquals("Иван", ((User) call("login", email, "secret1")).getName());
        String members = "[{\"name\":\"Юрий\",\"sex\":2,\"age\":27,\"role\":2}]";
        // The created group's raw body, in slot 1, is parsed so its id can be used for the update.
        Group made = new JSONParser().getGroupData(((String[]) call("creategroup", groupJson("Друзья", members)))[1]);
        assertEquals("Друзья", made.getName());
        AppController.saveUserGroup(made);
        // The Japanese name is read back from the server's stored group, not from the call's
        // answer.
        assertEquals(true, call("updategroup", groupJson("東京", members), String.valueOf(made.getId())));
        assertEquals("東京", serverGroup(made.getId()).getName());

        int other = server.addGroup(server.addUser(uniqueEmail(), "p", null, "B", 1, 20), "Otro", "Madrid", 40.4, -3.7);
        // A conversation with another group is opened first, then a Cyrillic message is sent into
        // it and returned intact.
        Conversation conv = (Conversation) call("getConverToGroup", String.valueOf(other));
        Message sent = (Message) call("sendMessageToConver", String.valueOf(conv.getId()),
                "{\"message\":\"привет\",\"type\":1,\"date_sent\":\"\"}");
        assertEquals("привет", sent.getMessage());
    }
}
