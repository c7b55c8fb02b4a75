/*
 * Lists the users passed in the requesters extra and lets the user accept or reject one of them.
 * Tapping a row stores its position in selectedFriend and shows a confirmation panel; the accept
 * and reject buttons then send an acceptRequest task carrying the decision and that user's id. On
 * success the returned Group goes back to the caller with RESULT_OK and the activity finishes. On
 * failure a message is shown, or for access errors a re-login screen opens, and if re-login fails
 * the app returns to the splash screen.
 */
package net.pelrolor.groupplan.group_request;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.ReLoginActivity;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.group_edition.edit_members.FriendsListAdapter;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;

@SuppressLint("NewApi")
public class RequestersListActivity extends CustomActivity {

    public static String TAG = RequestersListActivity.class.getSimpleName();
    private ArrayList<User> requesters;

    private ListView requestersList;
    private LinearLayout requesterLayout;
    private TextView requesterText;
    private LinearLayout yesrequestersLayout;
    private LinearLayout norequestersLayout;

    private FriendsListAdapter adapter;
    /**
     * Position of the tapped row, -1 until a row is tapped; onClick indexes requesters with it, so
     * a row must be picked before either button is handled.
     */
    private int selectedFriend = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the caller passed no requesters extra; the size check below treats that the
        // same as an empty list.
        requesters = (ArrayList<User>) getIntent().getSerializableExtra("requesters");
        setContentView(R.layout.activity_requesters_list);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            getActionBar().setTitle(R.string.requesters_title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.requesters_title);

        requestersList = (ListView) findViewById(R.id.requesters_list);
        requesterLayout = (LinearLayout) findViewById(R.id.friendRequestLinLay);
        requesterText = (TextView) findViewById(R.id.requesterNameTxt);
        yesrequestersLayout = (LinearLayout) findViewById(R.id.requesters_Linlay);
        norequestersLayout = (LinearLayout) findViewById(R.id.no_requesters_Linlay);

        // The row listener and both buttons are set up only when there is at least one requester;
        // otherwise only the empty-state layout is shown.
        if (requesters != null && requesters.size() > 0) {
            adapter = new FriendsListAdapter(this, requesters);
            requestersList.setAdapter(adapter);
            adapter.updateItems(requesters);
            requestersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    User selectedUser = requesters.get(position);
                    // The question is the first string, a space, the user's name, a space and the
                    // second string.
                    requesterText.setText(getResources().getString(R.string.accept_question) + " " + selectedUser.getName() + " " + getResources().getString(R.string.accept_question2));
                    requesterLayout.setVisibility(View.VISIBLE);
                    selectedFriend = position;
                }
            });
            setTouchNClick(R.id.btnAcceptRequest);
            setTouchNClick(R.id.btnRejectRequest);
            yesrequestersLayout.setVisibility(View.VISIBLE);
            norequestersLayout.setVisibility(View.GONE);
        } else {
            yesrequestersLayout.setVisibility(View.GONE);
            norequestersLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Accept and reject differ only in the flag they pass; both send the selected user's
            // id as a string.
            case R.id.btnAcceptRequest:
                User u = requesters.get(selectedFriend);
                postUserAcceptRequestAction(true, "" + u.getId());
                break;
            case R.id.btnRejectRequest:
                User us = requesters.get(selectedFriend);
                postUserAcceptRequestAction(false, "" + us.getId());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressLint("NewApi")
    private void goBack() {
        finish();
    }

    /**
     * When offline, it shows the internet error through AppController and sends nothing. Otherwise
     * the task gets a two-element array holding the decision as "true" or "false" and the user id;
     * for example, accepting user 42 sends {"true", "42"}. The spinner started here is stopped in
     * both callbacks, and the same ACCEPT_REQUEST analytics event is logged for both accept and
     * reject.
     */
    private void postUserAcceptRequestAction(Boolean accept, String idUser) {
        if (!AppController.cd.isConnectingToInternet()) {
            AppController.ShowMassage(RequestersListActivity.this, getString(R.string.error_internet));
        } else {
            final String[] arr = new String[2];
            arr[0] = "" + accept;
            arr[1] = "" + idUser;
            AppController.spinnerStart(this);

            FlurryAgent.logEvent("ACCEPT_REQUEST");
            CommonTask task = new CommonTask("acceptRequest", arr, new CompleteListener() {
                @Override
                public void onRemoteCallComplete(Object result) {
                    AppController.spinnerStop();
                    Log.d("", "request sent successfully");
                    AppController.ShowMassage(getApplicationContext(), (String) getResources().getText(R.string.accept_request));
                    // The result is cast to Group and returned to the caller in the group extra
                    // before this activity finishes.
                    Group group = (Group) result;
                    Intent resultData = new Intent();
                    resultData.putExtra("group", group);
                    RequestersListActivity.this.setResult(RESULT_OK, resultData);
                    RequestersListActivity.this.finish();
                }

                @Override
                public void onRemoteErrorOccur(Object error) {
                    Log.d("", "details failure");
                    AppController.spinnerStop();
                    // This default is replaced by a more specific message for known errors, and
                    // shown for any other message. Access-denied and Unauthorized errors show no
                    // popup and go to re-login instead.
                    errorMsg = getResources().getString(R.string.req_failed);
                    ErrorObj err = (ErrorObj) error;
                    // The first three checks ignore case, but the Unauthorized check is a
                    // case-sensitive substring match.
                    if (err.getMessage().equalsIgnoreCase("Group not found")) {
                        errorMsg = getResources().getString(R.string.group_not_found);
                        AppController.popErrorMsg(errorMsg, RequestersListActivity.this);
                    } else if (err.getMessage().equalsIgnoreCase("Access denied") || err.getMessage().contains("Unauthorized")) {
                        errorMsg = getResources().getString(R.string.access_denied);
                        relogin();
                    } else if (err.getMessage().equalsIgnoreCase("internet error")) {
                        errorMsg = getResources().getString(R.string.error_internet);
                        AppController.popErrorMsg(errorMsg, RequestersListActivity.this);
                    } else {
                        AppController.popErrorMsg(errorMsg, RequestersListActivity.this);
                    }
                }
            }, this);
            task.execute();
        }
    }

    /**
     * Written only by the error callback, to hold the message that is shown.
     */
    private String errorMsg;

    private static final int REQUEST_ADDMEMBER = 62;
    private static final int REQUEST_EDIT_USER = 63;

    /**
     * Opens the re-login screen; its outcome returns to onActivityResult under Constants.RELOGIN.
     */
    private void relogin() {
        Intent i = new Intent(this, ReLoginActivity.class);
        startActivityForResult(i, Constants.RELOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.RELOGIN:
                // A failed or cancelled re-login starts the splash screen with
                // FLAG_ACTIVITY_CLEAR_TOP and closes this activity. After a successful re-login
                // nothing is resent, so the user must tap the button again.
                if (resultCode != RESULT_OK) {
                    Intent i = new Intent(this, SplashScreen.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                break;
        }
    }

}
