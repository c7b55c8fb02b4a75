// Stand-in for the Parse SDK's ParseObject (com.parse): values are kept in memory and saving only
// logs; saveInBackground answers its callback with no error on the main looper.
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ParseObject {

    private final String className;
    private final Map<String, Object> values = new HashMap<String, Object>();

    protected ParseObject(String className) {
        this.className = className;
    }

    public static ParseObject create(String className) {
        return new ParseObject(className);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Always reports success with a null error; a real save can fail with a ParseException.
     */
    public void saveInBackground(final SaveCallback callback) {
        synchronized (this) {
            Log.i("Parse", "save " + className + " " + values);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null);
                }
            });
        }
    }
}
