/*
 * Feeds GCM receive intents straight into GcmIntentService and checks what comes out. A chat push
 * posts a notification keyed by message id that opens its own conversation in MainActivity, and a
 * push for the chat already open is shown in place. General notification pushes post or open a
 * screen chosen by their type. Before each intent is handled, a static flag sets whether the app
 * counts as in the foreground. In the foreground, a chat push notifies only when the intent
 * carries type "chat".
 */
package net.pelrolor.groupplan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.WebViewDialogActivity;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.PushNotification;
import net.pelrolor.groupplan.utils.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest extends AppTestBase {

    /**
     * Every push built here uses this action, and the app's receivers are expected to pick it up
     * by it.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** A RECEIVE intent as GCM hands it over for the newest message of the conversation. */
    private static Intent chatPush(ChatBackend talk) throws Exception {
        // The last element of the server's list is the newest message. Its JSON goes in unchanged
        // as the message extra, with the sender and group names +-encoded.
        JsonArray all = talk.messages();
        return new Intent(RECEIVE).putExtra("message", all.get(all.size() - 1).toString())
                .putExtra("user_from_name", "Luis+G").putExtra("group_from_name", "Los+Vecinos");
    }

    /**
     * Title and text are fixed and only type and url vary. The url is placed in the JSON as is, so
     * it must not contain quotes.
     */
    private static Intent notificationPush(int type, String url) {
        return new Intent(RECEIVE).putExtra("notification",
                "{\"type\":" + type + ",\"title\":\"Novedades\",\"message\":\"Mira esto\",\"url\":\"" + url + "\"}");
    }

    /**
     * onHandleIntent is called directly, so the push is handled on the test thread and reads the
     * foreground flag just set.
     */
    private static void handle(Intent push, boolean foreground) {
        AppController.isAppInForeground = foreground;
        Robolectric.buildService(GcmIntentService.class, push).create().get().onHandleIntent(push);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The saved intent is what tapping the notification would start.
     */
    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void chatPushInBackgroundPostsANotificationThatOpensTheChat() throws Exception {
        ChatBackend talk = new ChatBackend();
        talk.send("Hola+vecinas");
        ChatBackend.logInThroughApp(talk.mine);
        Intent push = chatPush(talk);
        long messageId = talk.messages().get(0).getAsJsonObject().get("id").getAsLong();

        handle(push, false);
        // Chat notifications take the message id as their id, so each message gets its own
        // notification.
        Notification n = notifications().getNotification((int) messageId);
        // The title is the app name, and the text names the sender and group with + decoded to
        // spaces.
        assertEquals("GroupPlan", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Luis G del grupo Los Vecinos os ha enviado un mensaje",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tapped = opens(n);
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(17, tapped.getIntExtra("groupMode", 0));
        // MainActivity started from the tapped intent must reach the chat on its own, without the
        // drawer.
        MainActivity main = start(MainActivity.class, tapped);
        waitFor(() -> main.findViewById(R.id.list) != null
                && ((ListView) main.findViewById(R.id.list)).getAdapter() != null);
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals("Hola vecinas", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.lbl1)).getText().toString());
    }

    @Test
    public void chatPushForTheOpenChatShowsTheNewMessageInPlace() throws Exception {
        ChatBackend talk = new ChatBackend();
        talk.send("Hola+vecinas");
        MainActivity main = ChatBackend.logInThroughApp(talk.mine);
        ListView list = ChatBackend.openFirstChat(main, ChatBackend.openChatList(main));
        // This message is sent after the chat opened, so only the push can bring it into the list.
        talk.send("Venis+luego");

        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is expected to reach a receiver guarded by the GCM send permission, so the
        // app is granted it before sending.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        main.sendBroadcast(chatPush(talk));
        // The push is handled asynchronously, so the test waits until the second row exists.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Venis luego", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.lbl1)).getText().toString());
        // Only the manifest receiver hands it on; MainActivity's receiver does not ask for a notification.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            assertNull(started.getStringExtra("type"));
    }

    @Test
    public void notificationPushesPostOrOpenTheScreenOfTheirType() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Type 2 is expected to open WebViewDialogActivity with the url and can_close set.
        handle(notificationPush(2, "http://127.0.0.1/promo"), false);
        Notification n = notifications().getNotification(0);
        assertEquals("Novedades", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mira esto", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(WebViewDialogActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("http://127.0.0.1/promo", opens(n).getStringExtra("url"));
        assertTrue(opens(n).getBooleanExtra("can_close", false));

        // A device with a store installed.
        ResolveInfo store = new ResolveInfo();
        // Registering an activity for the market URI gives the package manager a match, so type 3
        // can point its notification at the store.
        store.activityInfo = new ActivityInfo();
        store.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)), store);
        handle(notificationPush(3, ""), false);
        assertEquals("market://details?id=" + pkg, opens(notifications().getNotification(0)).getDataString());

        // Type 1 is expected to open SplashScreen, and type 5 to set goToRequests.
        handle(notificationPush(1, ""), false);
        assertEquals(SplashScreen.class.getName(),
                opens(notifications().getNotification(0)).getComponent().getClassName());
        handle(notificationPush(5, ""), false);
        assertTrue(opens(notifications().getNotification(0)).getBooleanExtra("goToRequests", false));
        // Four pushes leave one notification, because each notification push posts under id 0 and
        // replaces the one before.
        assertEquals(1, notifications().size());

        // In the foreground a notification push opens the dialog and posts nothing.
        ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // This is the same type-2 push as the first, now with the app in the foreground.
        handle(notificationPush(2, "http://127.0.0.1/promo"), true);
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Novedades", ((PushNotification) dialog.getSerializableExtra("notification")).getTitle());
        // The notifications were cancelled before this push, so a count of zero shows that this
        // push posted nothing.
        assertEquals(0, notifications().size());
    }

    @Test
    public void chatPushInForegroundNotifiesOnlyWhenHandedOnAsChat() throws Exception {
        ChatBackend talk = new ChatBackend();
        talk.send("Hola+vecinas");
        Intent push = chatPush(talk);
        // Without a type extra, a foreground chat push must neither notify nor start a screen.
        handle(push, true);
        assertEquals(0, notifications().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // putExtra changes push itself, so the same intent is handled again, now with type "chat".
        handle(push.putExtra("type", "chat"), true);
        // With type "chat", the same foreground push is expected to post exactly one notification.
        assertEquals(1, notifications().size());
    }

    @Test
    public void chatNotificationsOfTwoConversationsEachOpenTheirOwn() throws Exception {
        // The two backends give two conversations, and each notification must keep pointing at its
        // own.
        ChatBackend one = new ChatBackend(), two = new ChatBackend();
        one.send("Hola");
        two.send("Adios");
        handle(chatPush(one), false);
        handle(chatPush(two), false);
        for (ChatBackend talk : new ChatBackend[] {one, two}) {
            // Each conversation holds one message, and that message's id is also the notification
            // id.
            int id = talk.messages().get(0).getAsJsonObject().get("id").getAsInt();
            // The conversation extra is checked by prefix, so the id has to be the first field in
            // its JSON.
            assertTrue(opens(notifications().getNotification(id)).getStringExtra("conversation")
                    .startsWith("{\"id\":" + talk.conversationId + ","));
        }
    }
}
