/*
 * Checks WebViewDialogActivity, which shows the "url" extra in a WebView inside a dialog. load
 * starts the activity and delivers the page-finished callback. After that, the close button
 * appears only when can_close is true. Closing by button or by back stores the URL as last visited
 * in AppController. It then starts MainActivity with the passed group extras, or SplashScreen when
 * none were passed.
 */
package net.pelrolor.groupplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import net.pelrolor.groupplan.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogActivityTest extends AppTestBase {

    private static final String URL = "http://127.0.0.1/novedades";

    /**
     * Reassigned by each load, so nextStarted always reads the most recently started activity.
     */
    private WebViewDialogActivity activity;

    /** Starts the web view dialog, lets its page finish loading, and returns the dialog. */
    private Dialog load(Intent extras) {
        activity = start(WebViewDialogActivity.class, extras.putExtra("url", URL));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) dialog.findViewById(R.id.wb_webview);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // The close button stays GONE until onPageFinished is delivered by hand on the next line,
        // because the shadow WebView never calls its client.
        assertEquals(View.GONE, dialog.findViewById(R.id.close_bt_img).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        return dialog;
    }

    @Test
    public void closingTheWebViewGoesOnToTheGroupScreenAndMarksTheUrlVisited() {
        String group = "{\"id\":7,\"name\":\"Las Amigas\"}";
        // "groupMode" and "groupData" are passed through unchanged to the MainActivity intent.
        Dialog dialog = load(new Intent().putExtra("can_close", true)
                .putExtra("groupMode", 16).putExtra("groupData", group));
        View close = dialog.findViewById(R.id.close_bt_img);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(URL, AppController.getLastUrlVisited());
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(16, next.getIntExtra("groupMode", 0));
        assertEquals(group, next.getStringExtra("groupData"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonOnlyWhenClosingIsAllowedAndWithoutGroupClosingGoesToSplash() {
        Dialog locked = load(new Intent().putExtra("can_close", false));
        assertEquals(View.GONE, locked.findViewById(R.id.close_bt_img).getVisibility());
        // The locked dialog is also not cancelable, so back can't dismiss it either.
        assertFalse(shadowOf(locked).isCancelable());

        // A second load in the same test replaces the activity field, so the next check reads the
        // second activity's start.
        Dialog open = load(new Intent().putExtra("can_close", true));
        open.findViewById(R.id.close_bt_img).performClick();
        Intent next = nextStarted(activity);
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(URL, AppController.getLastUrlVisited());
    }

    @Test
    public void backOnTheClosableDialogClosesTheWebViewLikeItsButton() {
        Dialog dialog = load(new Intent().putExtra("can_close", true));
        dialog.onBackPressed();
        // Idling the main looper lets queued main-thread work run before the started intent is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(URL, AppController.getLastUrlVisited());
    }
}
