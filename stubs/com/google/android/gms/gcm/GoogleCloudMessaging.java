// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm): register
// makes a registration id locally; a RECEIVE intent is a regular message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        String registrationId = "local-" + UUID.randomUUID();
        Log.i("GCM", "register: " + registrationId);
        return registrationId;
    }

    /**
     * Every RECEIVE intent counts as a message, whereas the real method also reports send errors
     * and deleted messages.
     */
    public String getMessageType(Intent intent) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            return MESSAGE_TYPE_MESSAGE;
        }
        return null;
    }
}
