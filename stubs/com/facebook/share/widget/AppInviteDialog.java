// Stand-in for the Facebook SDK's AppInviteDialog (com.facebook.share.widget): showing an invite
// only logs it.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    private static final String TAG = "AppInviteDialog";

    public static final class Result {
    }

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    /**
     * Only logs, where the SDK opens an invite dialog; no registered callback here ever fires.
     */
    public static void show(Activity activity, AppInviteContent content) {
        Log.i(TAG, "show app invite: " + content.getApplinkUrl() + " preview: " + content.getPreviewImageUrl());
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        Log.i(TAG, "registerCallback");
    }
}
