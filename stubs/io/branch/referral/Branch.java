// Stand-in for the Branch deep-link SDK's Branch (io.branch.referral). A session's referring params
// are the query parameters of the launch intent's data URI, and a short link carries its params as
// query parameters on the app's own domain. Events are only logged; answers come on the main looper.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.pelrolor.groupplan.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Branch {

    private static final String TAG = "Branch";

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;

    private Branch() {
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static Branch getInstance(Context context) {
        return getInstance();
    }

    /**
     * The params hold only the URI's query values, as strings, without the +clicked_branch_link or
     * +is_first_session keys the SDK adds, and the error passed is always null.
     */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject referringParams = new JSONObject();
        if (data != null && data.isHierarchical()) {
            try {
                for (String name : data.getQueryParameterNames()) {
                    referringParams.put(name, data.getQueryParameter(name));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Bad link parameter", e);
            }
        }
        Log.i(TAG, "initSession " + referringParams);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(referringParams, null);
                }
            });
        }
        return true;
    }

    public void closeSession() {
        Log.i(TAG, "closeSession");
    }

    public void setIdentity(String userId) {
        Log.i(TAG, "setIdentity " + userId);
    }

    public void userCompletedAction(String action) {
        Log.i(TAG, "userCompletedAction " + action);
    }

    /**
     * The error is always null here; the SDK can return one when link creation fails.
     */
    public void getShortUrl(String channel, String feature, String stage, JSONObject params,
                            final BranchLinkCreateListener callback) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(Constants.URI_FOR_DOMAIN).path("/");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.appendQueryParameter(key, String.valueOf(params.opt(key)));
            }
        }
        final String url = builder.build().toString();
        Log.i(TAG, "getShortUrl " + channel + "/" + feature + ": " + url);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLinkCreate(url, null);
                }
            });
        }
    }
}
