/*
 * Shared helpers for the group edition tests, on top of AppTestBase's server, call, start and
 * waitFor. logInNewUser and editIntent prepare a session and an edit intent. open and giveBack
 * replay Android's start-for-result round trip, which Robolectric does not deliver on its own:
 * open starts the child screen from the last request its opener made and records both, and
 * giveBack later sends the child's result back to that opener. A child must pass through open
 * before giveBack is called for it.
 */
package net.pelrolor.groupplan.group_edition;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the group edition tests: a logged-in user, the app's own calls, screens opened for result. */
public abstract class GroupEditionTestBase extends AppTestBase {

    /**
     * Both maps are keyed by the child screen. open writes them and giveBack reads them. They are
     * instance fields, so JUnit's fresh instance per test starts them empty.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    private final Map<Activity, Activity> openers = new HashMap<>();

    /** A new user, logged in through the app's login call, with a location in Madrid. */
    protected static User logInNewUser(String name) {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, name, 2, 30);
        // The coordinates are set on the app controller before the login call runs.
        AppController.getInstance().setCoordinates(40.4168, -3.7038);
        // call returns Object, and the "login" call answers with the logged-in User.
        return (User) call("login", email, "secret1");
    }

    /** The edit screen's intent as the group profile's edit action builds it; the group is the user's. */
    protected static Intent editIntent(Group group) {
        AppController.saveUserGroup(group);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CreateGroupeActivity.class);
        in.putExtra("groupMode", 16);
        // The group travels as Gson JSON under "groupData", next to the mode value under
        // "groupMode".
        in.putExtra("groupData", new Gson().toJson(group));
        return in;
    }

    /** Starts the screen that the given one started for result last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity from) throws Exception {
        // This takes the entry off Robolectric's queue, so each call moves on to the next request.
        // A null here means the opener started nothing, and the assertion turns that into a
        // failure.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen started for result", r);
        // The child class is loaded from the intent's component name, so only explicit intents can
        // be opened this way.
        T child = start((Class<T>) Class.forName(r.intent.getComponent().getClassName()), r.intent);
        requests.put(child, r);
        openers.put(child, from);
        return child;
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    protected void giveBack(Activity child) {
        // The original request intent is sent back with the child's result code and data, as the
        // platform would deliver them. Call this after the child has set its result.
        shadowOf(openers.get(child)).receiveResult(requests.get(child).intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The message of the alert shown last. */
    protected static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /**
     * Keeps list order, so tests can compare the member order as well as the names.
     */
    protected static List<String> names(List<User> users) {
        List<String> out = new ArrayList<>();
        for (User u : users) out.add(u.getName());
        return out;
    }

    protected static String str(int id) {
        // Assertions compare against the app's own string resources, not literal text.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
