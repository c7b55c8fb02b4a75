/*
 * Drives the Facebook button of Login through three outcomes. An id the server lacks leads to
 * registration, with the Facebook profile passed along as JSON. A known id opens the main screen
 * and stores the Facebook login, and no current token ends in the permission dialog. The SDK's
 * current token, profile and graph answers are static, so each test sets its own and the @After
 * clears them.
 */
package net.pelrolor.groupplan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.google.gson.Gson;

import java.util.Calendar;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.UserProfile;
import net.pelrolor.groupplan.registration.RegistrationAndGroupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends AppTestBase {

    @Before
    public void gpsOn() {
        // Enabled before Login is started, so the screen finds GPS on at creation.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void clearFacebook() {
        // Without this, one test's token or graph answer would still be current in the next.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        GraphRequest.clearAnswers();
    }

    private static String uniqueFacebookId() {
        // A new id per call, so no user left on the shared server by another test has it.
        return "fb" + System.nanoTime();
    }

    /** Opens Login with the given intent, taps the Facebook button and returns the next screen. */
    private static Intent facebookLoginFrom(Intent intent) {
        final Login login = start(Login.class, intent);
        login.findViewById(R.id.btnFb).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(login)) != null);
        return next[0];
    }

    private static void answerMe(String facebookId) {
        // The profile the "me" request returns; the tests compare its email, name and gender with
        // what reaches the next screen.
        GraphRequest.setAnswer("me", "{\"id\":\"" + facebookId + "\",\"email\":\"laura@fb.test\","
                + "\"gender\":\"female\",\"first_name\":\"Laura\",\"birthday\":\"05/20/1990\"}");
    }

    @Test
    public void unknownFacebookUserGoesToRegistrationWithTheFacebookProfile() {
        String facebookId = uniqueFacebookId();
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", "app", facebookId));
        answerMe(facebookId);

        Intent next = facebookLoginFrom(new Intent());

        assertEquals(RegistrationAndGroupActivity.class.getName(), next.getComponent().getClassName());
        // The mode extra must be 11; 0 is only the default when it is missing.
        assertEquals(11, next.getIntExtra("signupMode", 0));
        // The profile travels as Gson JSON, so it is read back with Gson to check each field.
        UserProfile profile = new Gson().fromJson(next.getStringExtra("fbJSONData"), UserProfile.class);
        assertEquals(facebookId, profile.getFacebookUid());
        assertEquals("token-1", profile.getFacebook_access_token());
        assertEquals("laura@fb.test", profile.getEmail());
        assertEquals("Laura", profile.getUser().getName());
        // "female" from the graph answer arrives as 1, the value of User.FEMALE.
        assertEquals(1, profile.getUser().getGender());
        assertTrue(profile.getUser().getProfilePic().contains(facebookId));
        Calendar born = Calendar.getInstance();
        born.setTime(profile.getBirthDate());
        // Only the year is compared, so a time zone shift of the parsed day cannot fail the test.
        assertEquals(1990, born.get(Calendar.YEAR));
        // Without invite extras no group_id is passed on.
        assertNull(next.getStringExtra("group_id"));
    }

    @Test
    public void invitedUnknownFacebookUserRegistersIntoTheInvitingGroup() {
        String facebookId = uniqueFacebookId();
        AccessToken.setCurrentAccessToken(new AccessToken("token-2", "app", facebookId));
        answerMe(facebookId);
        // Three invite extras on the starting Intent; only group_id is checked on the way out.
        Intent invite = new Intent().putExtra("group_id", "42").putExtra("group_name", "Los+Primos")
                .putExtra("user_name", "Ana");

        Intent next = facebookLoginFrom(invite);

        assertEquals(RegistrationAndGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("group_id"));
    }

    @Test
    public void knownFacebookUserOpensMainScreenAndStoresTheFacebookLogin() {
        String facebookId = uniqueFacebookId();
        // Registered under the Facebook id with no password, and given a group so login leads to
        // MainActivity.
        long user = server.addUser(uniqueEmail(), null, facebookId, "Javi", 2, 31);
        server.addGroup(user, "Javis", "Bilbao", 43.2, -2.9);
        AccessToken.setCurrentAccessToken(new AccessToken("token-3", "app", facebookId));

        Intent next = facebookLoginFrom(new Intent());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Javis", new Gson().fromJson(next.getStringExtra("groupData"), Group.class).getName());
        // The stored login: Facebook id, token, "F" and the name, where email login stores "N" in
        // the same slot.
        assertArrayEquals(new String[] {facebookId, "token-3", "F", "Javi"}, AppController.getUserPrefs());
    }

    @Test
    public void facebookLoginWithoutPermissionShowsCancelledDialog() {
        // No current token is set, which is what leads to the permission message.
        Login login = start(Login.class, new Intent());
        login.findViewById(R.id.btnFb).performClick();

        // A progress dialog may be the latest while work runs, so the wait holds out for the
        // alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.permission_not_granted), shadowOf(dialog).getMessage().toString());
        assertNull(nextStarted(login));
    }
}
