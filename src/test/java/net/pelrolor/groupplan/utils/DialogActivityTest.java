/*
 * Tests the push notification dialog. Each test builds a PushNotification, passes it as an extra,
 * and checks its title and message. A tap on the dialog's single button must always finish the
 * dialog and start the screen that fits the notification's type. The last test makes the store app
 * unresolvable, so the store type falls back to the web page.
 */
package net.pelrolor.groupplan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.WebViewDialogActivity;
import net.pelrolor.groupplan.model.PushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest extends AppTestBase {

    /**
     * Every notification shares one title and message; only the type and URL vary.
     */
    private static DialogActivity show(int type, String url) {
        PushNotification n = new PushNotification();
        n.setType(type);
        n.setTitle("Novedades");
        n.setMessage("Hay grupos nuevos cerca");
        n.setUrl(url);
        return start(DialogActivity.class, new Intent().putExtra(DialogActivity.NOTIFICATION, n));
    }

    /** Taps the dialog's button; returns what it started (null for nothing). */
    private static Intent tap(DialogActivity dialog) {
        dialog.findViewById(R.id.dialog_bt).performClick();
        // The dialog must close on every tap, whatever it then starts.
        assertTrue(dialog.isFinishing());
        return nextStarted(dialog);
    }

    @Test
    public void notificationDialogShowsThePushAndItsButtonOpensTheUrl() {
        DialogActivity dialog = show(2, "http://127.0.0.1/promo");
        assertEquals("Novedades", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Hay grupos nuevos cerca", ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());

        Intent next = tap(dialog);
        assertEquals(WebViewDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/promo", next.getStringExtra("url"));
        // The web view is opened with the notification's URL and with can_close set to true.
        assertTrue(next.getBooleanExtra("can_close", false));
    }

    @Test
    public void buttonOpensTheScreenOfEachOtherTypeAndAlwaysCloses() {
        // Type 3 opens the app's store page, types 4 and 6 open the splash screen, type 5 opens
        // the splash screen with goToRequests set, and type 1 only closes.
        Intent store = tap(show(3, null));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.pelrolor.groupplan", store.getDataString());

        for (int type : new int[] {4, 6}) {
            Intent splash = tap(show(type, null));
            assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
            assertFalse(splash.getBooleanExtra("goToRequests", false));
        }
        Intent requests = tap(show(5, null));
        assertEquals(SplashScreen.class.getName(), requests.getComponent().getClassName());
        assertTrue(requests.getBooleanExtra("goToRequests", false));

        assertNull(tap(show(1, null)));
    }

    @Test
    public void storeTypeOpensTheWebPageWhenNoStoreAppIsInstalled() {
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=net.pelrolor.groupplan"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // Registers a browser only for the https page and makes Robolectric refuse any activity
        // that nothing resolves, so the market intent fails and the dialog falls back to the web
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertEquals(web.getDataString(), tap(show(3, null)).getDataString());
    }
}
