// Stand-in for the Facebook SDK's LoginManager (com.facebook.login). No sign-in screen is shown:
// login answers onSuccess with the token set by AccessToken.setCurrentAccessToken (a call a test or
// run makes), else onCancel. The answer comes on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored, whereas the SDK registers the callback with it.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        Log.i("LoginManager", "logInWithReadPermissions " + permissions);
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null) {
                    target.onCancel();
                } else {
                    // Every requested permission counts as granted, whereas the SDK reports the
                    // permissions the user granted and declined.
                    target.onSuccess(new LoginResult(token, new HashSet<String>(permissions)));
                }
            }
        });
    }
}
