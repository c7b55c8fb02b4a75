package net.pelrolor.groupplan.chat;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.WebViewDialogActivity;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.model.PushNotification;
import net.pelrolor.groupplan.utils.Constants;
import net.pelrolor.groupplan.utils.DialogActivity;

/**
 * handle notification from Google
 */

public class GcmIntentService extends IntentService {
    public static final String TAG = "GCM Demo";


    /**
     * Value of the "type" extra that also asks for a notification while the app is in the
     * foreground. It is compared ignoring case.
     */
    public static final String CHAT = "chat";
    public static final String NOTIF_NEEDED = "type";


    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread. Every path must reach completeWakefulIntent at the
     * end, or the wake lock is kept.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Only regular GCM messages are handled; any other message
             * type is ignored.
             **/

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                //show dialogue if app is in foreground
                if(AppController.isAppInForeground){
                    // Foreground: the dialog is shown, plus a notification only for chat pushes.
                    // Background: a notification is always posted.
                    showDialogIfNeeded(extras);
                    //also show a notification for chat messages

                    if(extras.getString(NOTIF_NEEDED)!=null){
                        String type = extras.getString(NOTIF_NEEDED);
                        if(type.equalsIgnoreCase(CHAT)) {
                            sendNotification(extras);
                        }
                    }

                }else{
                    //app is in background, so send a notification message only
                    sendNotification(extras);

                }

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }





    /**
     * Only new-format pushes open a dialog: no "message" extra but a "notification" extra. Old
     * chat messages show nothing here.
     */
    private void showDialogIfNeeded(Bundle extras) {


        String title = getResources().getString(R.string.notification_title);

        String message = extras.getString("message");

        if(message==null) {

            message = "";

            //new format notification message

            String notif = extras.getString("notification");
            if(notif!=null) {

                PushNotification pushMessage = parsePushNotification(notif);

                int type = pushMessage.getType();
                message = pushMessage.getMessage();
                title = pushMessage.getTitle();


                //show dialog
                Intent dialogIntent = new Intent(this, DialogActivity.class);
                // Needed because the activity is started from a service context rather than an
                // activity.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The whole object is passed, so PushNotification must stay Serializable or
                // Parcelable.
                dialogIntent.putExtra("notification", pushMessage);
                startActivity(dialogIntent);
            }
        }


    }




    /**
     * Two payload formats. "message" holds a JSON Message (old chat format). Otherwise
     * "notification" holds a JSON PushNotification. With neither, nothing is posted.
     */
    private void sendNotification(Bundle extras) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;

        String title = getResources().getString(R.string.notification_title);

        // Every new-format push uses id 0, so each one replaces the previous. Chat pushes use the
        // message id, so different messages stack. The cast keeps only the low 32 bits of the id.
        int messageId = 0;

        String message = extras.getString("message");

        if(message==null) {

            message = "";

            //new format notification message

            String notif = extras.getString("notification");
            if(notif!=null) {

                PushNotification pushMessage = parsePushNotification(notif);

                int type = pushMessage.getType();
                message = pushMessage.getMessage();
                title = pushMessage.getTitle();

                //type 1: only alert (nothing to do)

                //type 2:  alert+url
                if (type == 2) {
                    // Type 2 opens the pushed url in the web view dialog, and the user may close
                    // it.
                    notificationIntent = new Intent(getApplicationContext(), WebViewDialogActivity.class);
                    notificationIntent.putExtra("url", pushMessage.getUrl());
                    notificationIntent.putExtra("can_close", true);
                } else if (type == 3) {
                    //want to force update:

                    String appPackageName = getPackageName(); // package name of the app
                    try {
                        // Type 3 opens the app's store listing, or its web page when no store is
                        // installed.
                        notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        if (notificationIntent.resolveActivity(getPackageManager()) == null) {
                            throw new ActivityNotFoundException();
                        }
                    } catch (android.content.ActivityNotFoundException anfe) {
                        notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    }

                } else {
                    //type 1 and undefined:

                    notificationIntent = new Intent(getApplicationContext(), SplashScreen.class);
                    // If SplashScreen is already in the task, the activities above it are closed.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if(type==5){
                        notificationIntent.putExtra("goToRequests", true);
                    }
                }



            }else{
                // A payload with neither key posts no notification.
                return;
            }

        }else{

            //old format notification for chat message

            Message m = parseNotification(message);
            message = "";

            String user_from_name=null;
            String group_from_name=null;

            messageId = (int) m.getId();


            try {
                // Sender names arrive URL-encoded. If decoding throws, they stay null and appear
                // as "null" in the text.
                user_from_name = URLDecoder.decode(extras.getString("user_from_name"), "UTF-8");
                group_from_name = URLDecoder.decode(extras.getString("group_from_name"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Message types other than POKE and MESSAGE leave the text empty.
            int type = m.getType();
            if(type==Message.POKE){
                message = user_from_name+" "+getResources().getString(R.string.notification_string1)+" "+group_from_name+" "+getResources().getString(R.string.notification_toque_string);
            }else if(type==Message.MESSAGE){
                message = user_from_name+" "+getResources().getString(R.string.notification_string1)+" "+group_from_name+" "+getResources().getString(R.string.notification_message_string);
            }


            notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.putExtra("groupMode", Constants.INTENT_UPDATE_MESSAGES);
            // The conversation is sent as JSON for MainActivity to rebuild.
            notificationIntent.putExtra("conversation", new Gson().toJson(m.getConversation()));
        }



        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                messageId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);


        // Auto-cancel removes the notification when it is tapped.
        mBuilder.setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(18);


        // Each PendingIntent uses the notification id as request code with FLAG_UPDATE_CURRENT, so
        // each chat notification keeps its own extras; new-format ones share id 0 and replace each
        // other.
        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(messageId, mBuilder.build());


    }



    /**
     * The dialog title is always app_name, and OK only dismisses. The context must be able to host
     * a dialog.
     */
    public static void showMessageSystem(String title, String message, final Context context) {

        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle(context.getResources().getString(R.string.app_name)).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = build.create();
        dialog.show();
    }


    /**
     * Gson throws JsonSyntaxException on malformed JSON.
     */
    private Message parseNotification(String jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject, new TypeToken<Message>() {
        }.getType());
    }


    private PushNotification parsePushNotification(String jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject, new TypeToken<PushNotification>() {
        }.getType());
    }


}
