/*
 * Gives the whole process one place for shared state. onCreate must run first: it sets the
 * instance and the context that every static preference helper reads, sets up the image loader,
 * and starts counting resumed activities. The request queue is created on first use and then
 * reused. The cookie, coordinates and group ids live only in fields, so they are gone when the
 * process ends. Preference values survive. The spinner is one static slot, so starting a spinner
 * always dismisses the one before it.
 */
package net.pelrolor.groupplan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.utils.ConnectionDetector;

/**
 * The application. It holds the user's stored state (in the "PrefLogin" preferences, through the
 * static save/get pairs), the session state of this run (cookie, coordinates, group), the flags the
 * screens share, and the UI helpers (spinner, error alert, toast).
 */
public class AppController extends Application {

    /**
     * This is also the tag addToRequestQueue gives a request when the caller passes none.
     */
    public static final String TAG = AppController.class.getSimpleName();

    /** The preferences file of the stored login; SplashScreen keeps "isTutorial" in it too. */
    private static final String PREFS = "PrefLogin";
    private static final String KEY_USER = "user";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_SAVED = "user_saved";
    private static final String KEY_USER_FB_ID = "user_fb_id";
    private static final String KEY_GROUP_ID = "user_group_id";
    private static final String KEY_GROUP = "user_group";
    private static final String KEY_GROUP_PIC = "user_group_pic";
    private static final String KEY_COUNTRY = "user_country";
    private static final String KEY_LAST_URL = "last_url_visited";
    /** Same keys as RegistrationActivity.PROPERTY_REG_ID and PROPERTY_APP_VERSION. */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /** The location updates every screen asks LocationClient for. */
    public static final LocationRequest REQUEST = LocationRequest.create();

    static {
        // The static block runs once when the class loads, so every screen shares this single
        // configured request. A change here affects them all.
        REQUEST.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // An update is asked for about every 5000 ms. setFastestInterval caps delivery at one
        // update per 1000 ms, even when other requests produce updates faster.
        REQUEST.setInterval(5000);
        REQUEST.setFastestInterval(1000);
    }

    /**
     * This is null until onCreate runs, so getInstance returns null before then.
     */
    private static AppController mInstance;
    /** The application context, set in onCreate. */
    public static Context ctx;
    public static ConnectionDetector cd;

    /** True while the user's own group is the one shown. */
    public static boolean isUserMode;
    /** True when the group profile was opened from a chat, so back returns to it. */
    public static boolean isFromConv;
    /** Set when a push registration id still has to be sent to the server after login. */
    public static boolean registerGoogleAfterLogin;
    /** True while one of the app's activities is resumed. */
    public static boolean isAppInForeground;
    /** The id of the conversation the chat screen shows. */
    public static long currentConversationId;

    /**
     * At most one spinner exists. It is null whenever none is showing, or after spinnerStop.
     */
    private static ProgressDialog spinner;

    private RequestQueue mRequestQueue;
    private DisplayImageOptions loaderOption;
    private String cookie;
    private double latitude;
    private double longitude;
    private int groupId;
    private Group group;
    /**
     * Counts activities between onResume and onPause. isAppInForeground is derived from it.
     */
    private int resumedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        ctx = getApplicationContext();
        // Created after ctx is set, so it receives the application context rather than null.
        cd = new ConnectionDetector(ctx);

        // The same options are installed as the loader's defaults and are also handed out by
        // getLoaderOption, so both paths cache in memory and on disk.
        loaderOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                .defaultDisplayImageOptions(loaderOption)
                .build();
        // The image loader must be initialized before any displayImage call. Application.onCreate
        // runs before any activity is created.
        ImageLoader.getInstance().init(config);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
                // Set unconditionally on resume, so the flag is true even if the counter had been
                // left at zero.
                isAppInForeground = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The guard keeps the counter from going below zero, so a pause with no matching
                // resume cannot swallow a later resume. For example, moving from screen A to
                // screen B: A pauses (1→0, flag false), then B resumes (0→1, flag true). The flag
                // is briefly false between the two callbacks.
                if (resumedActivities > 0) {
                    resumedActivities--;
                }
                isAppInForeground = resumedActivities > 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /* REQUESTS AND IMAGES */

    public RequestQueue getRequestQueue() {
        // Created lazily from the application context, so the queue is not tied to any activity.
        // Every later call returns the same queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag becomes TAG, so every queued request carries a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public DisplayImageOptions getLoaderOption() {
        return loaderOption;
    }

    /* SESSION STATE OF THIS RUN */

    /** The PHPSESSID value the tasks send. */
    public String getCookie() {
        // Null until setCookie is called. It is never persisted.
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setCoordinates(double latitude, double longitude) {
        // Both values stay 0.0 until the first call.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getGroupId() {
        // Stays 0 until setGroupId is called.
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /** The last group parsed from the server. */
    public void setGroup(Group group) {
        this.group = group;
    }

    /* STORED USER STATE */

    private static SharedPreferences prefs() {
        // This reads the static ctx. Any static save or get called before onCreate throws a
        // NullPointerException.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // commit writes to disk synchronously on the calling thread before returning.
        prefs().edit().putString(key, value).commit();
    }

    /**
     * The stored login: user (email or Facebook id), password (or Facebook token), type ("N"
     * email, "F" Facebook) and name.
     */
    public static void saveUserPrefs(String user, String password, String type, String name) {
        // All four values go through one editor and one commit, so they are written together.
        prefs().edit()
                .putString(KEY_USER, user)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_TYPE, type)
                .putString(KEY_NAME, name)
                .commit();
    }

    /**
     * {user, password, type, name}; each slot is "" when nothing is stored, so an empty type
     * means no stored login.
     */
    public static String[] getUserPrefs() {
        SharedPreferences p = prefs();
        // The slot order is fixed: 0 user, 1 password, 2 type, 3 name. Callers index by position.
        return new String[]{
                p.getString(KEY_USER, ""),
                p.getString(KEY_PASSWORD, ""),
                p.getString(KEY_TYPE, ""),
                p.getString(KEY_NAME, "")};
    }

    public static void saveUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    /** The logged user's id, or null when none is stored. */
    public static String getSavedUserId() {
        // A null default tells "never saved" apart from any stored string, including "".
        return prefs().getString(KEY_USER_ID, null);
    }

    public static void saveUser(User user) {
        // Stored as Gson JSON. getUserSaved reverses this.
        putString(KEY_USER_SAVED, new Gson().toJson(user));
    }

    /** The logged user, or null when none is stored. */
    public static User getUserSaved() {
        String json = prefs().getString(KEY_USER_SAVED, null);
        if (json == null) {
            return null;
        }
        // Each call parses a new object. Changes to it are not stored until saveUser is called
        // again.
        return new Gson().fromJson(json, User.class);
    }

    public static void saveUserFBId(String fbId) {
        putString(KEY_USER_FB_ID, fbId);
    }

    public static void saveUserPrefsGroup(String groupId) {
        putString(KEY_GROUP_ID, groupId);
    }

    /** The id of the user's group as text, "" when the user has none. Never null. */
    public static String getUserGroupId() {
        String id = prefs().getString(KEY_GROUP_ID, "");
        return id == null ? "" : id;
    }

    public static void saveUserGroup(Group group) {
        putString(KEY_GROUP, new Gson().toJson(group));
    }

    /** The user's group, or null when none is stored. */
    public static Group getUserGroup() {
        String json = prefs().getString(KEY_GROUP, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, Group.class);
    }

    public static void setUserGroupProfilePic(String url) {
        putString(KEY_GROUP_PIC, url);
    }

    /** The picture of the user's group, "" when none is stored. */
    public static String getUserGroupProfilePic() {
        return prefs().getString(KEY_GROUP_PIC, "");
    }

    public static void saveUserCountry(String country) {
        putString(KEY_COUNTRY, country);
    }

    /** The country from the invite link, or null when none was given. */
    public static String getUserCountry() {
        // A null default tells "never given" apart from a stored value.
        return prefs().getString(KEY_COUNTRY, null);
    }

    public static void setUrlVisited(String url) {
        putString(KEY_LAST_URL, url);
    }

    /** The last url the web view dialog showed, "" when none. */
    public static String getLastUrlVisited() {
        return prefs().getString(KEY_LAST_URL, "");
    }

    /** Stores the push registration id with the app version it was made for. */
    public static void storeRegistrationId(Context context, String regId) {
        // The version is read now so getRegistrationId can later compare it with the running
        // version.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        // Uses the context passed in rather than ctx, so this works even before onCreate has set
        // ctx. It writes the same "PrefLogin" file.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, appVersion)
                .commit();
    }

    /**
     * The stored push registration id, or "" when none is stored or it was made for another app
     * version (a new version must register again).
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registrationId = p.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE is the default when no version is stored, so it will not match a real
        // version code. For example, an id stored on version 3 returns "" once the app runs as
        // version 4.
        int registeredVersion = p.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown as unchecked, so callers need no try block. It
            // propagates out of storeRegistrationId and getRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /* UI HELPERS */

    /** Shows the one progress spinner, replacing any spinner still showing. */
    public static void spinnerStart(Context context) {
        // The old spinner is stopped first, so even a call that returns early leaves no earlier
        // spinner showing.
        spinnerStop();
        // A dialog cannot be shown on the window of an activity that is finishing. After this
        // return the slot is null, so a later spinnerStop does nothing.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        spinner = new ProgressDialog(context);
        spinner.setMessage("Cargando...");
        // Back cannot dismiss it. Only spinnerStop removes it.
        spinner.setCancelable(false);
        spinner.show();
    }

    public static void spinnerStop() {
        if (spinner != null) {
            try {
                if (spinner.isShowing()) {
                    spinner.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // its window is already gone
            }
            // Cleared even when dismiss threw, so the next start or stop never touches the old
            // dialog.
            spinner = null;
        }
    }

    /** An alert with the message and an OK button; returns it, or null when none is shown. */
    public static AlertDialog popErrorMsg(String msg, Context context) {
        // Same guard as spinnerStart. A caller that keeps the returned dialog must allow for null.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void ShowMassage(Context context, String msg) {
        // Shows a short toast. There is no null or finishing check here, unlike the dialog
        // helpers.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        // getCurrentFocus is null when no view has focus. In that case there is no keyboard to
        // hide and nothing happens.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The focused view's window token tells the input method which window's keyboard to
            // hide. Flag 0 requests no special behaviour.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
