/*
 * Shows a push notification as a title-less dialog and, when its button is pressed, routes the
 * user by the notification's type. onCreate reads the PushNotification from the launching intent's
 * extras into the notification field. goTOnotifActivity later reads that same field to build the
 * next intent, then closes the dialog.
 */
package net.pelrolor.groupplan.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.WebViewDialogActivity;
import net.pelrolor.groupplan.model.PushNotification;

public class DialogActivity extends Activity {
    private TextView dialogText;
    private TextView dialogTitle;
    private Button dialogBT;
    private PushNotification notification;
    public final static String NOTIFICATION = "notification";
    public final static String DIALOG_TEXT = "dialog_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws when the window
        // features are applied after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);

        dialogText = (TextView) findViewById(R.id.dialog_text);
        dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogBT = (Button) findViewById(R.id.dialog_bt);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The extra key "notification" is the same string as the NOTIFICATION constant.
            notification = (PushNotification) getIntent().getSerializableExtra("notification");
            dialogText.setText(notification.getMessage());
            dialogTitle.setText(notification.getTitle());

        }
        dialogBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goTOnotifActivity();
            }
        });

    }

    /**
     * acts based on the notification type
     */
    private void goTOnotifActivity() {
        Intent i = null;
        // Type 2 opens the URL in the web view dialog, 3 opens the store page for this app, and 4
        // and 6 restart at the splash screen. Type 5 does the same with goToRequests set, and any
        // other type starts nothing and only closes the dialog.
        switch (notification.getType()) {
            case 2:
                i = new Intent(getApplicationContext(), WebViewDialogActivity.class);
                i.putExtra("url", notification.getUrl());
                i.putExtra("can_close", true);
                break;
            case 3:
                final String appPackageName = getPackageName();
                try {
                    // Started here directly, so i stays null and no second activity is launched
                    // after the switch; on a device with no handler for market: URIs, the
                    // exception sets i to the https store page, which is then started below.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName));
                }
                break;
            case 4:
            case 6:
                i = new Intent(this, SplashScreen.class);
                break;
            case 5:
                i = new Intent(this, SplashScreen.class);
                i.putExtra("goToRequests", true);
                break;

        }
        if (i != null)
            startActivity(i);

        // finish runs on every path, including unknown types, so the dialog closes after each
        // button press.
        finish();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

}
