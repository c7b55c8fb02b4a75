/*
 * Checks the email form of Login against the shared server. A user with a group reaches
 * MainActivity and the login is stored, and a user without one reaches the registered landing. Bad
 * input is stopped before sending, server rejections show their dialogs, and the forgot-password
 * link opens the browser.
 */
package net.pelrolor.groupplan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.Gson;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.registration.UserRegisteredActivity;
import net.pelrolor.groupplan.utils.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    private Login login;

    /** GPS on, so the screen's "Turn on GPS?" prompt stays away from the dialogs under test. */
    @Before
    public void openLogin() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        login = start(Login.class, new Intent());
    }

    /**
     * Fills the two fields and taps the login button, as a user would.
     */
    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.userNameEt)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEt)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Submits the form and returns the message of the error dialog that follows. */
    private String errorAfterSubmitting(String email, String password) {
        // Held so the wait below ignores whatever dialog was already showing, such as one from an
        // earlier submit.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        submit(email, password);
        // Progress dialogs are skipped so the wait ends on the error alert, not the spinner shown
        // while the call runs.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Closed so the screen is free for the next submit in the same test.
        dialog.dismiss();
        return message;
    }

    private Intent nextScreen() {
        final Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the Intent that ended the wait.
        waitFor(() -> (next[0] = nextStarted(login)) != null);
        return next[0];
    }

    @Test
    public void emailLoginOpensMainScreenWithTheGroupAndStoresTheLogin() {
        String email = uniqueEmail();
        // A user with a password and no Facebook id, plus a group so login has one to open.
        long user = server.addUser(email, "secret1", null, "Pedro", 2, 28);
        server.addGroup(user, "Pedros", "Sevilla", 37.4, -6.0);

        submit(email, "secret1");

        Intent next = nextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Pedros", new Gson().fromJson(next.getStringExtra("groupData"), Group.class).getName());
        // The stored login holds the email, the password, "N" and the name.
        assertArrayEquals(new String[] {email, "secret1", "N", "Pedro"}, AppController.getUserPrefs());
        // The saved id is the server's id for this user.
        assertEquals(String.valueOf(user), AppController.getSavedUserId());
    }

    @Test
    public void emailLoginOfUserWithoutGroupOpensRegisteredLanding() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Sara", 1, 22);

        submit(email, "secret1");

        Intent next = nextScreen();
        assertEquals(UserRegisteredActivity.class.getName(), next.getComponent().getClassName());
        // Besides the screen, the groupMode extra must be 15.
        assertEquals(15, next.getIntExtra("groupMode", 0));
    }

    @Test
    public void formErrorsAreShownAndNothingIsSent() {
        // Each error is checked in turn: "a@b" gets the address error, text without an at sign the
        // format error, a three-character password the length error.
        assertEquals(login.getString(R.string.mailAddrError), errorAfterSubmitting("a@b", "secret1"));
        assertEquals(login.getString(R.string.mailAddrFormatError), errorAfterSubmitting("someone.mail.test", "secret1"));
        assertEquals(login.getString(R.string.passwordShortLenError), errorAfterSubmitting(uniqueEmail(), "abc"));
        assertNull(nextStarted(login));
        // Slot 2 of the stored login stays empty, showing that no login was saved.
        assertEquals("", AppController.getUserPrefs()[2]);
    }

    @Test
    public void wrongPasswordAndUnknownUserShowTheServersError() {
        String email = uniqueEmail();
        server.addUser(email, "secret1", null, "Rosa", 1, 27);

        // A wrong password and an unknown email each map to their own message.
        assertEquals(login.getString(R.string.loginFailure), errorAfterSubmitting(email, "secret2"));
        assertEquals(login.getString(R.string.user_not_found), errorAfterSubmitting(uniqueEmail(), "secret1"));
        assertNull(nextStarted(login));
    }

    @Test
    public void forgotPasswordLinkOpensTheResetPageInTheBrowser() {
        // textView1 is the forgot-password link.
        login.findViewById(R.id.textView1).performClick();

        // Read at once with no wait: the browser Intent is started during the click.
        Intent next = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse(Urls.FORGOT_PWD_URL), next.getData());
    }
}
