/*
 * Launches SplashScreen as a test, waits for the screen it starts, and builds that screen from the
 * same intent. It then prints the screen's class name and the texts it shows. The class comes from
 * the intent's component name through Class.forName, so whichever screen the splash picks is the
 * one opened.
 */
package net.pelrolor.groupplan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches SplashScreen against the backend stand-in, lets it route,
 * and prints the screen it reached and the texts that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + server.getApiUrl());
        final SplashScreen splash = start(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(screen, next[0]).setup().get();
        settle(500);
        System.out.println("Screen: " + screen.getSimpleName());
        printShown(shown.getWindow().getDecorView());
    }

    /** Prints the texts of the visible TextViews that lie on the screen (not on pages beside it). */
    private static void printShown(View v) {
        // Returning here prunes the whole subtree, so children of a hidden or off-window parent
        // are never printed.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        // TextViews with empty text are passed over.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printShown(((ViewGroup) v).getChildAt(i));
    }
}
