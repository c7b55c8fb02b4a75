/*
 * Drives RegistrationActivity under Robolectric the way a user would: typing into fields, picking
 * the birthday in its DatePickerDialog, choosing a gender and tapping sign-up. A success is
 * followed to the next screen, the result code and the stored preferences; each failure is checked
 * through the alert text. `alertShown` dismisses every alert it reads, so each check only sees the
 * alert raised by the latest tap. `birthdaySetAcrossRecreation` is package-visible so
 * RegistrationAndGroupActivityTest can run the same check on its own screen.
 */
package net.pelrolor.groupplan.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Email registration from the form Login opens (signupMode 12), and its form errors. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest extends AppTestBase {

    /**
     * signupMode 12 opens the form in its email sign-up mode.
     */
    private RegistrationActivity openForm() {
        return start(RegistrationActivity.class,
                new Intent().putExtra("signupMode", 12));
    }

    private static void type(RegistrationActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the birthday row and sets the date in the picker dialog it opens. */
    private static void pickBirthday(RegistrationActivity a, int year, int month, int day) {
        // The main looper is idled after the tap so the picker dialog is actually showing before
        // it is fetched.
        a.findViewById(R.id.bdayRel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based, as in Calendar, so callers pass Calendar.MONTH unchanged.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the work queued by the OK button run before the caller reads the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert the last action showed, which is then closed; null if none. */
    /** The message of the alert showing, other than the loading spinner, which it closes; or null. */
    private static String alertShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the loading spinner is excluded here, and an
        // alert already dismissed gives null instead of being read twice.
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) return null;
        String msg = shadowOf(d).getMessage().toString();
        d.dismiss();
        return msg;
    }

    /**
     * Besides the thirty years, the extra ten days put this year's birthday safely in the past, so
     * the computed age is exactly 30.
     */
    private static Calendar thirtyYearsAgo() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -30);
        c.add(Calendar.DAY_OF_MONTH, -10);
        return c;
    }

    private static void fillValidForm(RegistrationActivity a, String email) {
        type(a, R.id.nameEdt, "Ana");
        type(a, R.id.mailEdt, email);
        type(a, R.id.editPassword, "secreto1");
        Calendar born = thirtyYearsAgo();
        pickBirthday(a, born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        // Choosing female is what later makes the saved gender 1.
        a.findViewById(R.id.femaleTx).performClick();
    }

    @Test
    public void signingUpWithEmailRegistersLogsInAndOpensTheRegisteredScreen() {
        RegistrationActivity a = openForm();
        String email = uniqueEmail();
        fillValidForm(a, email);
        // The birthday field shows the picked date as dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(thirtyYearsAgo().getTime()),
                ((TextView) a.findViewById(R.id.birthDayEdt)).getText().toString());

        a.findViewById(R.id.btnSignUp_).performClick();
        final Intent[] next = new Intent[1];
        // Sign-up goes through the test server and a login, so the test polls until the screen
        // starts its next activity.
        waitFor(() -> (next[0] = nextStarted(a)) != null);

        assertEquals(UserRegisteredActivity.class.getName(), next[0].getComponent().getClassName());
        // The landing screen gets groupMode 15, the form reports result code 22, and it closes
        // itself.
        assertEquals(15, next[0].getIntExtra("groupMode", 0));
        assertEquals(22, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // the login that followed the sign-up worked with the new account, and is stored
        String[] stored = AppController.getUserPrefs();
        assertEquals(email, stored[0]);
        assertEquals("secreto1", stored[1]);
        // The third slot holds "N" after this sign-up, "F" after a sign-up with a group, and stays
        // empty when sign-up fails.
        assertEquals("N", stored[2]);
        assertEquals("Ana", stored[3]);
        assertEquals(1, AppController.getUserSaved().getGender());
        assertEquals(30, AppController.getUserSaved().getAge());
    }

    /** Opens the birthday picker, re-creates the screen under it, sets 20/05/1990 there and returns the birthday shown. */
    static String birthdaySetAcrossRecreation(ActivityController<? extends Activity> c) {
        c.get().findViewById(R.id.bdayRel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is recreated while the picker is open. The dialog is then fetched again and
        // the text is read from c.get(), the new instance, so the check proves the picked date
        // still reaches the recreated screen.
        c.recreate();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Zero-based month 4 is May, hence the "20/05/1990" the tests expect.
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) c.get().findViewById(R.id.birthDayEdt)).getText().toString();
    }

    @Test
    public void birthdayPickerOpenWhileTheScreenIsRecreatedStillSetsTheBirthday() {
        assertEquals("20/05/1990", birthdaySetAcrossRecreation(Robolectric
                .buildActivity(RegistrationActivity.class, new Intent().putExtra("signupMode", 12)).setup()));
    }

    @Test
    public void formChecksShowTheFirstProblemAndSendNothing() {
        RegistrationActivity a = openForm();
        a.findViewById(R.id.btnSignUp_).performClick();
        // An empty form fails on the name first, and each later step fixes one field to reach the
        // next check in order.
        assertEquals(a.getString(R.string.nameEmptyError), alertShown());

        type(a, R.id.nameEdt, "Ana");
        // "a@b" and "ana.mail.test" trip two different mail checks with different messages.
        type(a, R.id.mailEdt, "a@b");
        a.findViewById(R.id.btnSignUp_).performClick();
        assertEquals(a.getString(R.string.mailAddrError), alertShown());

        type(a, R.id.mailEdt, "ana.mail.test");
        a.findViewById(R.id.btnSignUp_).performClick();
        assertEquals(a.getString(R.string.mailAddrFormatError), alertShown());

        type(a, R.id.mailEdt, uniqueEmail());
        // Three characters is too short, while four ("abcd") passes on to the gender check.
        type(a, R.id.editPassword, "abc");
        a.findViewById(R.id.btnSignUp_).performClick();
        assertEquals(a.getString(R.string.passwordShortLenError), alertShown());

        type(a, R.id.editPassword, "abcd");
        a.findViewById(R.id.btnSignUp_).performClick();
        assertEquals(a.getString(R.string.genderEmptyError), alertShown());

        a.findViewById(R.id.maleTx).performClick();
        a.findViewById(R.id.btnSignUp_).performClick();
        // The birthday is checked after the gender.
        assertEquals(a.getString(R.string.bDateEmptyError), alertShown());

        // a birthday under 18 warns as soon as it is picked, and again on sign-up
        Calendar minor = Calendar.getInstance();
        // Seventeen years back is under 18, so the picker itself raises the age alert, and sign-up
        // raises it again.
        minor.add(Calendar.YEAR, -17);
        pickBirthday(a, minor.get(Calendar.YEAR), minor.get(Calendar.MONTH), minor.get(Calendar.DAY_OF_MONTH));
        assertEquals(a.getString(R.string.error_age), alertShown());
        a.findViewById(R.id.btnSignUp_).performClick();
        assertEquals(a.getString(R.string.error_age), alertShown());

        // Gives anything queued by the failed taps time to run before asserting that nothing was
        // started and the form is still open.
        settle(300);
        assertNull(nextStarted(a));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void signingUpWithATakenEmailSaysTheAccountExists() {
        String email = uniqueEmail();
        // The server already holds this email, so the otherwise valid form is refused.
        server.addUser(email, "otra1234", null, "Eva", 1, 30);
        RegistrationActivity a = openForm();
        fillValidForm(a, email);

        a.findViewById(R.id.btnSignUp_).performClick();
        final String[] msg = new String[1];
        waitFor(() -> (msg[0] = alertShown()) != null);

        assertEquals(a.getString(R.string.signupAlready), msg[0]);
        assertNull(nextStarted(a));
        // The refused sign-up leaves the third preference slot empty.
        assertEquals("", AppController.getUserPrefs()[2]);
    }
}
