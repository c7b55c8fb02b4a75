// Stand-in for the Facebook SDK's MessageDialog (com.facebook.share.widget): it only logs.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

public class MessageDialog {

    public MessageDialog(Activity activity) {
    }

    /**
     * The callback is never called, unlike the SDK after a share.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        Log.i("MessageDialog", "registerCallback");
    }
}
