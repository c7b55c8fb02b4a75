// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): only remembers that it was set up.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Only the context is stored; the SDK also loads its settings, such as the app ID.
        applicationContext = context.getApplicationContext();
        Log.i("FacebookSdk", "sdkInitialize");
    }
}
