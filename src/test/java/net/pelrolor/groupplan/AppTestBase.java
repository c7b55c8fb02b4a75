/*
 * Gives every test class one shared server, a way to run the app's own CommonTask calls and wait
 * for their result, helpers to start activities and read what they started, and a walk that lists
 * the visible texts of a view tree. All waiting runs the main looper, because the app's callbacks
 * and posted work land there and would otherwise never run under Robolectric.
 */
package net.pelrolor.groupplan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import backend.ApiServer;

import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the backend stand-in once, points the app's API URL setting at it, and waits for the
 * app's background work (AsyncTask, Volley) by idling the main looper.
 */
public abstract class AppTestBase {

    /**
     * Static, so every test class in the same JVM reuses the server started first.
     */
    protected static ApiServer server;
    private static final AtomicInteger counter = new AtomicInteger();

    @BeforeClass
    public static void startBackend() {
        if (server == null) {
            // Port 0 lets the system pick a free port; getApiUrl then reports the one in use.
            server = new ApiServer(0);
            server.start();
            // Set after start, so the URL carries the port actually bound.
            System.setProperty("groupplan.api_url", server.getApiUrl());
        }
    }

    /** A device's installed package is signed; the screens that log the key hash rely on it. */
    @Before
    public void signPackage() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
    }

    protected static String uniqueEmail() {
        // nanoTime plus a counter keeps emails distinct even for two calls in the same nanosecond,
        // so each test gets users the shared server has never seen.
        return "user" + System.nanoTime() + "_" + counter.incrementAndGet() + "@mail.test";
    }

    /**
     * A sentinel instead of null, so a listener that receives null still counts as having
     * answered.
     */
    private static final Object NOTHING = new Object();

    /** Runs one of the app's CommonTask calls through execute() and returns what reached its listener. */
    protected static Object call(String task, String... params) {
        // An array because the anonymous listener can only capture effectively final locals.
        final Object[] out = {NOTHING};
        new CommonTask(task, params, new CompleteListener() {
            @Override
            public void onRemoteCallComplete(Object result) {
                out[0] = result;
            }

            @Override
            public void onRemoteErrorOccur(Object error) {
                out[0] = error;
            }
        }, RuntimeEnvironment.getApplication()).execute();
        // Both listener methods write the same slot, so success and error end the wait alike; the
        // caller tells them apart by type.
        waitFor(() -> out[0] != NOTHING);
        return out[0];
    }

    /** The group as the server holds it, read through the app's group details call. */
    protected static Group serverGroup(int id) {
        return (Group) call("groupdetails", "" + id);
    }

    /** Idles the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idles before the first check, so work already queued runs even when the
                // condition is met at once.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            // Wraps checked exceptions from the condition or from an interrupted sleep.
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike waitFor, runs for the whole span even when nothing is pending, then idles once more
     * after the deadline.
     */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views exist on return.
        return c.setup().get();
    }

    /** The activity the given one started last, as an Intent, or null. */
    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Every text a TextView under the view shows, in layout order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only VISIBLE views count: an INVISIBLE or GONE view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
