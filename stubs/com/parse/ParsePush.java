// Stand-in for the Parse SDK's ParsePush (com.parse): it only logs.
package com.parse;

import android.util.Log;

public class ParsePush {

    public static void subscribeInBackground(String channel) {
        Log.i("ParsePush", "subscribe " + channel);
    }
}
