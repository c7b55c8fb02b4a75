// Stand-in for the Parse SDK's ParseAnalytics (com.parse): it only logs.
package com.parse;

import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class ParseAnalytics {

    public static void trackAppOpenedInBackground(Intent intent) {
        Log.i("ParseAnalytics", "app opened");
    }

    public static void trackEventInBackground(String name, Map<String, String> dimensions) {
        Log.i("ParseAnalytics", "event " + name + " " + dimensions);
    }
}
