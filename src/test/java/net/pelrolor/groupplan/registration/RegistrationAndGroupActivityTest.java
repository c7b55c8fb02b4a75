/*
 * Runs RegistrationAndGroupActivity against the test server with the intent Login builds for an
 * unknown Facebook user. GPS is switched on and a fix is supplied, so the group is made at known
 * coordinates. After sign-up the test reads the resulting group back from the server's public demo
 * list to check its size, members, location and owner. The cases cover: the user's own group with
 * a size picked on the NumberPicker, joining an inviting group, and being refused by a full one
 * and then getting an own group on the next tap.
 */
package net.pelrolor.groupplan.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNumberPicker;

/**
 * Sign-up with a group, as Login opens it after an unknown Facebook user (signupMode 11),
 * with the group size picker or, through an invite, into the inviting group.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationAndGroupActivityTest extends AppTestBase {

    /**
     * The exact alert text shown when the inviting group is full; the wait below compares it
     * whole.
     */
    private static final String GROUP_FULL =
            "Ha sido imposible entrar en el grupo, parece que está lleno. Entra y crea tu propio grupo.";

    /** The intent Login builds for a Facebook user the server does not know. */
    private static Intent facebookSignup(String invitingGroupId) {
        // The profile is sent as Gson JSON in fbJSONData. The nanoTime-based Facebook uid and the
        // unique email keep the server from already knowing this user, and a birth date 25 years
        // back gives the owner age 25.
        UserProfile p = new UserProfile();
        p.setEmail(uniqueEmail());
        p.setFacebookUid("fb" + System.nanoTime());
        p.setFacebook_access_token("token");
        User u = new User();
        u.setName("Luis");
        u.setGender(2);
        u.setProfilePic("");
        p.setUser(u);
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -25);
        p.setBirthDate(born.getTime());
        Intent in = new Intent().putExtra("signupMode", 11).putExtra("fbJSONData", new Gson().toJson(p));
        // group_id is only added for an invitation, which hides the size picker.
        if (invitingGroupId != null) in.putExtra("group_id", invitingGroupId);
        return in;
    }

    /** Opens the screen with GPS on, and gives it a fix. */
    private static RegistrationAndGroupActivity open(Intent in) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the screen starts. The fix is then delivered and waited
        // for until AppController holds it, so the sign-up sent later carries -33.92, 18.42.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RegistrationAndGroupActivity a = start(RegistrationAndGroupActivity.class, in);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.92);
        fix.setLongitude(18.42);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> AppController.getInstance().getLatitude() == -33.92);
        return a;
    }

    /**
     * Taps sign-up, polls until an activity is started, and requires it to be MainActivity with
     * groupMode 16.
     */
    private static Intent signUpAndWait(RegistrationAndGroupActivity a) {
        a.findViewById(R.id.btnSignUp_).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(a)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(16, next[0].getIntExtra("groupMode", 0));
        return next[0];
    }

    private static int groupIdOf(Intent main) {
        // The group handed to MainActivity is the Gson-serialized Group in the groupData extra.
        return new Gson().fromJson(main.getStringExtra("groupData"), Group.class).getId();
    }

    /** The group as the server holds it (read through the public demo list). */
    private static JsonObject serverGroupJson(int id) throws Exception {
        // The \A delimiter makes Scanner return the whole body at once. The groups array is
        // searched by id, and an absent group fails the test.
        try (InputStream in = new URL(server.getApiUrl() + "groups/demo").openStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            for (JsonElement g : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("groups")) {
                if (g.getAsJsonObject().get("id").getAsInt() == id) return g.getAsJsonObject();
            }
        }
        throw new AssertionError("no group " + id);
    }

    private static String memberNames(JsonObject group) {
        StringBuilder s = new StringBuilder();
        // Names are joined in server order, each followed by a comma, for example "Marta,Luis,".
        for (JsonElement m : group.getAsJsonArray("members")) s.append(m.getAsJsonObject().get("name").getAsString()).append(',');
        return s.toString();
    }

    @Test
    public void signingUpWithTwoMembersMakesTheUsersGroupWhereTheyAreAndOpensIt() throws Exception {
        RegistrationAndGroupActivity a = open(facebookSignup(null));
        assertEquals(View.VISIBLE, a.findViewById(R.id.select_num_peopleLinLay).getVisibility());
        NumberPicker picker = (NumberPicker) a.findViewById(R.id.numberpicker);
        // The picker starts at 3.
        assertEquals(3, picker.getValue());
        // the user turns the picker down to 2
        picker.setValue(2);
        ((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, 3, 2);

        Intent main = signUpAndWait(a);

        JsonObject group = serverGroupJson(groupIdOf(main));
        assertEquals(2, group.get("num_members").getAsInt());
        assertEquals(2, group.getAsJsonArray("members").size());
        assertEquals(-33.92, group.get("latitude").getAsDouble(), 1e-6);
        assertEquals(18.42, group.get("longitude").getAsDouble(), 1e-6);
        assertEquals("Luis", group.getAsJsonObject("owner").get("name").getAsString());
        assertEquals(25, group.getAsJsonObject("owner").get("age").getAsInt());
        // A sign-up with a group leaves "F" in the third preference slot.
        assertEquals("F", AppController.getUserPrefs()[2]);
    }

    @Test
    public void anInvitedUserJoinsTheInvitingGroupWithoutChoosingASize() throws Exception {
        long owner = server.addUser(uniqueEmail(), "clave123", null, "Marta", 1, 28);
        int invitingGroup = server.addGroup(owner, "Amigas", "Madrid", 40.4, -3.7);
        RegistrationAndGroupActivity a = open(facebookSignup(String.valueOf(invitingGroup)));
        // An invited user is not asked for a group size.
        assertEquals(View.GONE, a.findViewById(R.id.select_num_peopleLinLay).getVisibility());

        Intent main = signUpAndWait(a);

        assertEquals(invitingGroup, groupIdOf(main));
        // The invitee is added after the existing owner.
        assertEquals("Marta,Luis,", memberNames(serverGroupJson(invitingGroup)));
    }

    @Test
    public void aFullInvitingGroupIsRefusedAndTheNextTryMakesTheUsersOwnGroup() throws Exception {
        long[] m = new long[4];
        for (int i = 0; i < 4; i++) m[i] = server.addUser(uniqueEmail(), "clave123", null, "Socio" + i, 1, 30);
        // An owner plus three more makes four members, which the server treats as full.
        int full = server.addGroup(m[0], "Completo", "Madrid", 40.4, -3.7, m[1], m[2], m[3]);
        RegistrationAndGroupActivity a = open(facebookSignup(String.valueOf(full)));

        a.findViewById(R.id.btnSignUp_).performClick();
        final AlertDialog[] shown = new AlertDialog[1];
        // The latest alert may be another dialog, so the wait lasts until the full-group text
        // itself is showing.
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && GROUP_FULL.equals(String.valueOf(shadowOf(shown[0]).getMessage())));
        assertNull(nextStarted(a));
        // The refusal added nobody to the full group.
        assertEquals(4, serverGroupJson(full).getAsJsonArray("members").size());

        // trying again no longer asks to join: the user gets a group of their own
        Intent main = signUpAndWait(a);
        int own = groupIdOf(main);
        assertNotEquals(full, own);
        JsonObject ownGroup = serverGroupJson(own);
        assertEquals("Luis", ownGroup.getAsJsonObject("owner").get("name").getAsString());
        // The declared size matches the member list actually created.
        assertEquals(ownGroup.get("num_members").getAsInt(), ownGroup.getAsJsonArray("members").size());
    }

    @Test
    public void birthdayPickerOpenWhileTheScreenIsRecreatedStillSetsTheBirthday() {
        // Runs the birthday check shared with the email form on this screen.
        assertEquals("20/05/1990", RegistrationActivityTest.birthdaySetAcrossRecreation(
                Robolectric.buildActivity(RegistrationAndGroupActivity.class, facebookSignup(null)).setup()));
    }
}
