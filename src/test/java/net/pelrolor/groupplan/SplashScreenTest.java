/*
 * Starts SplashScreen in different stored states and checks which screen it routes to. A saved
 * email or Facebook login is replayed against the test server and leads to MainActivity, a web
 * view notice, the registered landing, an error dialog or Login. An invite link leads to Login
 * with the invitation, and a first launch leads to Tutorial. routeFrom and nextOf wait for the
 * splash's next started intent, since the login answers before the splash routes.
 */
package net.pelrolor.groupplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.Gson;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.registration.UserRegisteredActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends AppTestBase {

    /** Launches the splash with the given intent and returns the screen it routes to. */
    private static Intent routeFrom(Intent launch) {
        return nextOf(start(SplashScreen.class, launch));
    }

    private static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void storedEmailLoginSignsInAndOpensMainScreenWithTheUsersGroup() {
        String email = uniqueEmail();
        long user = server.addUser(email, "secret1", null, "Marta", 1, 25);
        server.addGroup(user, "Martas", "Madrid", 40.4, -3.7);
        AppController.saveUserPrefs(email, "secret1", "N", "Marta");

        Intent next = routeFrom(new Intent(Intent.ACTION_MAIN));

        assertEquals(MainActivity.class.getName(), className(next));
        // The group travels as Gson JSON under "groupData", the same form
        // MainActivityNavigationTest builds by hand.
        Group group = new Gson().fromJson(next.getStringExtra("groupData"), Group.class);
        assertEquals("Martas", group.getName());

        // Once the server holds a web view setting for this user, the same saved login routes to
        // WebViewDialogActivity instead, with that URL and can_close false.
        server.setWebView(user, true, false, "http://127.0.0.1/novedades");
        next = routeFrom(new Intent(Intent.ACTION_MAIN));
        assertEquals(WebViewDialogActivity.class.getName(), className(next));
        assertEquals("http://127.0.0.1/novedades", next.getStringExtra("url"));
        assertEquals(false, next.getBooleanExtra("can_close", true));
        // Back on the notice records its URL as last visited, so the next launch skips the notice
        // and goes to MainActivity.
        start(WebViewDialogActivity.class, next).onBackPressed();
        assertEquals(MainActivity.class.getName(), className(routeFrom(new Intent(Intent.ACTION_MAIN))));
    }

    @Test
    public void storedLoginOfUserWithoutGroupOpensRegisteredLandingAndBadStoredPasswordShowsError() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Lola", 1, 30);
        AppController.saveUserPrefs(email, "secret1", "N", "Lola");
        // A user who belongs to no group is routed to UserRegisteredActivity instead of
        // MainActivity.
        assertEquals(UserRegisteredActivity.class.getName(), className(routeFrom(new Intent(Intent.ACTION_MAIN))));

        AppController.saveUserPrefs(email, "wrong-pass", "N", "Lola");
        final SplashScreen splash = start(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        // With a wrong saved password the splash shows loginFailure and starts nothing while that
        // dialog is up.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginFailure),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals(null, nextStarted(splash));
    }

    /** Waits for the screen the splash starts, and returns it. */
    private static Intent nextOf(SplashScreen splash) {
        // Same polling as in ReLoginActivityTest, but for plain starts; the array carries the
        // found intent out of the lambda.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        return next[0];
    }

    @Test
    public void failedStoredLoginsLeadToTheLoginScreen() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Lola", 1, 30);
        AppController.saveUserPrefs(email, "wrong-pass", "N", "Lola");
        SplashScreen splash = start(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        final Intent[] next = new Intent[1];
        waitFor(() -> {   // closes the login error
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            // The button is pressed only while the dialog is showing, so later polls skip a
            // dismissed dialog; once it closes, the splash moves on to Login.
            if (error != null && error.isShowing()) error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return (next[0] = nextStarted(splash)) != null;
        });
        assertEquals(Login.class.getName(), className(next[0]));

        // a stored Facebook token the server now refuses
        String facebookId = "fb" + System.nanoTime();
        long user = server.addUser(uniqueEmail(), null, facebookId, "Sara", 1, 27);
        // The server's token now differs from the saved "token-old", so the Facebook login is
        // refused and the splash reaches Login with no dialog to close.
        server.setFacebookToken(user, "token-new");
        AppController.saveUserPrefs(facebookId, "token-old", "F", "Sara");
        assertEquals(Login.class.getName(), className(routeFrom(new Intent(Intent.ACTION_MAIN))));
    }

    @Test
    public void launchedOfflineWithStoredLoginSignsInOnceStartedAgainOnline() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Rosa", 1, 28);
        AppController.saveUserPrefs(email, "secret1", "N", "Rosa");
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the same object can be restored after the offline
        // launch.
        NetworkInfo online = cm.getActiveNetworkInfo();
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> c =
                Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Offline, the splash shows two toasts and starts nothing.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNull(nextStarted(c.get()));

        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // The same instance is cycled through pause, stop, start and resume instead of being
        // launched again. The resume retries the saved login online, and this user with no group
        // reaches UserRegisteredActivity.
        c.pause().stop().start().resume();
        assertEquals(UserRegisteredActivity.class.getName(), className(nextOf(c.get())));
    }

    @Test
    public void inviteLinkOpensLoginShowingTheInvitation() {
        // The link carries a group id, a group name with '+' for a space, a referrer name and an
        // empty picture parameter.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://groupplan.example/invite?invited_group_id=77&invited_group_name=Los+Primos"
                        + "&referring_user_name=Ana&invited_group_pic="));

        Intent next = routeFrom(launch);

        assertEquals(Login.class.getName(), className(next));
        // Only the id goes on, as "group_id". Login then shows the referrer and the invite
        // sentence with the decoded name, and has no btnLogin in its view tree.
        assertEquals("77", next.getStringExtra("group_id"));
        Login login = start(Login.class, next);
        assertTrue(texts(login.getWindow().getDecorView()).contains("Ana"));
        assertTrue(texts(login.getWindow().getDecorView()).contains("Te ha invitado a su grupo Los Primos"));
        assertEquals(null, login.findViewById(R.id.btnLogin));
    }

    @Test
    public void firstLaunchOpensTutorialAndSeenTutorialOpensLogin() {
        assertEquals(Tutorial.class.getName(), className(routeFrom(new Intent(Intent.ACTION_MAIN))));

        // isTutorial in PrefLogin is the flag Tutorial sets after its last page; once it is set, a
        // plain launch skips the tutorial and carries no group_id.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrefLogin", Context.MODE_PRIVATE)
                .edit().putBoolean("isTutorial", true).commit();
        Intent next = routeFrom(new Intent(Intent.ACTION_MAIN));
        assertEquals(Login.class.getName(), className(next));
        assertEquals(null, next.getStringExtra("group_id"));
    }
}
