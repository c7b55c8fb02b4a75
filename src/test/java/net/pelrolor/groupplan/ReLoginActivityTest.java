/*
 * Checks how ReLoginActivity renews an expired session, using the accept button of
 * RequestersListActivity as the call that fails. That failure makes the list start ReLoginActivity
 * for a result with Constants.RELOGIN. ReLoginActivity signs in again with the login saved through
 * AppController.saveUserPrefs. It then either finishes with RESULT_OK or RESULT_CANCELED, or it
 * opens Login when nothing is saved. The tests start the recorded intent themselves and feed its
 * result back to the list with receiveResult.
 */
package net.pelrolor.groupplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.group_request.RequestersListActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReLoginActivityTest extends AppTestBase {

    /**
     * Polls until the activity has started something for a result and returns that entry. The
     * one-element array lets the lambda hand the value out, because a lambda can only capture
     * effectively final locals. getNextStartedActivityForResult consumes the entry, so it is read
     * only once.
     */
    private static ShadowActivity.IntentForResult waitForStartForResult(Activity a) {
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** A requester list whose owner's session has expired; the accept button answers 401. */
    private RequestersListActivity expiredSessionAcceptingRequestOf(String requesterName, long requesterId) {
        // The cookie is replaced before the list starts, so the accept call goes out with a
        // session the server doesn't know.
        AppController.getInstance().setCookie("expired-session");
        User requester = new User();
        requester.setId(requesterId);
        requester.setName(requesterName);
        ArrayList<User> requesters = new ArrayList<>();
        requesters.add(requester);
        // The requester is built by hand with only an id and a name, so that id must be the
        // server's id for the user.
        RequestersListActivity list = start(RequestersListActivity.class,
                new Intent().putExtra("requesters", requesters));
        ListView rows = (ListView) list.findViewById(R.id.requesters_list);
        // The only row is selected before accept is pressed, since the accept button acts on the
        // chosen requester.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        list.findViewById(R.id.btnAcceptRequest).performClick();
        return list;
    }

    @Test
    public void expiredSessionIsRenewedWithStoredLoginAndTheRequestThenGoesThrough() {
        String ownerEmail = uniqueEmail(), requesterEmail = uniqueEmail();
        long owner = server.addUser(ownerEmail, "secret1", null, "Elena", 1, 26);
        int group = server.addGroup(owner, "Las+Elenas", "Valencia", 39.5, -0.4);
        long requester = server.addUser(requesterEmail, "secret2", null, "Nuria", 1, 25);
        call("login", requesterEmail, "secret2");
        call("postRequestGroup", String.valueOf(group));
        // Saves the owner's email login (type "N") for ReLoginActivity to replay. The last login
        // made through call was the requester's, so the owner has no session of its own.
        AppController.saveUserPrefs(ownerEmail, "secret1", "N", "Elena");

        RequestersListActivity list = expiredSessionAcceptingRequestOf("Nuria", requester);

        ShadowActivity.IntentForResult relogin = waitForStartForResult(list);
        assertEquals(ReLoginActivity.class.getName(), relogin.intent.getComponent().getClassName());
        assertEquals(Constants.RELOGIN, relogin.requestCode);
        // The shadow only records the intent, so it is started here as a real ReLoginActivity;
        // waitFor then holds until the renewed login has answered and the activity finishes.
        ReLoginActivity reLogin = start(ReLoginActivity.class, relogin.intent);
        waitFor(reLogin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reLogin).getResultCode());

        // After RESULT_OK the list stays open. Pressing accept again goes through on the renewed
        // session, and the list finishes with the accepted group, which now has two members: the
        // owner and the requester.
        shadowOf(list).receiveResult(relogin.intent, Activity.RESULT_OK, null);
        assertFalse(list.isFinishing());
        list.findViewById(R.id.btnAcceptRequest).performClick();
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Group accepted = (Group) shadowOf(list).getResultIntent().getSerializableExtra("group");
        assertEquals(2, accepted.getMembers().size());
    }

    @Test
    public void failedReLoginShowsErrorAndSendsTheCallerBackToSplash() {
        String email = uniqueEmail();
        long requester = server.addUser(email, "secret1", null, "Irene", 1, 24);
        // The saved password differs from the one on the server, so the renewed login is refused.
        AppController.saveUserPrefs(email, "changed-password", "N", "Irene");
        RequestersListActivity list = expiredSessionAcceptingRequestOf("Irene", requester);
        ShadowActivity.IntentForResult relogin = waitForStartForResult(list);

        ReLoginActivity reLogin = start(ReLoginActivity.class, relogin.intent);
        waitFor(reLogin::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(reLogin).getResultCode());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reLogin.getString(R.string.loginFailure), shadowOf(dialog).getMessage().toString());
        // A canceled relogin makes the list start SplashScreen with FLAG_ACTIVITY_CLEAR_TOP and
        // finish itself.
        shadowOf(list).receiveResult(relogin.intent, Activity.RESULT_CANCELED, null);
        Intent next = nextStarted(list);
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(list.isFinishing());
    }

    @Test
    public void offlineReLoginEndsCanceledForEmailAndFacebookLogins() {
        // With no active network, ReLoginActivity finishes canceled during start itself, with no
        // waitFor needed, for both the "N" and "F" login types.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String type : new String[] {"N", "F"}) {
            AppController.saveUserPrefs(uniqueEmail(), "secret1", type, "Irene");
            ReLoginActivity reLogin = start(ReLoginActivity.class, new Intent());
            assertTrue(type, reLogin.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(reLogin).getResultCode());
        }
    }

    @Test
    public void withoutStoredLoginReLoginOpensLoginScreen() {
        // Nothing is saved in this test, so ReLoginActivity opens Login instead of finishing with
        // a result.
        ReLoginActivity reLogin = start(ReLoginActivity.class, new Intent());

        Intent next = nextStarted(reLogin);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
