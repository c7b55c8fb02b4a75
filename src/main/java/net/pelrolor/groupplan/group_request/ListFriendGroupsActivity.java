/*
 * Loads the signed-in user's friends with an asynchronous Graph API friends request, turns each
 * JSON entry into a User and lists them, or shows a no-friends layout when none come back. The
 * friends field is filled only inside the request callback and is read by the row click listener,
 * which opens a GroupFacebookProfile fragment for that friend's id in the content_frame overlay.
 * onBackPressed closes that overlay by popping the whole fragment back stack, while the Up button
 * and the back key at repeat count 0 finish the activity. The invite button opens an app invite
 * dialog, or an error dialog when it cannot be shown.
 */
package net.pelrolor.groupplan.group_request;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.ImageRequest;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.group_edition.edit_members.FriendsListAdapter;
import net.pelrolor.groupplan.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and displays the current user's friends
 */
@SuppressLint("NewApi")
public class ListFriendGroupsActivity extends CustomActivity {

    public static String TAG = ListFriendGroupsActivity.class.getSimpleName();
    /**
     * Filled by the Graph callback; list row positions index into it, because the adapter is built
     * from this same list.
     */
    private ArrayList<User> friends;

    /**
     * Shared by the share, message and app invite dialogs that fbInit registers.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private MessageDialog messageDialog;
    private AppInviteDialog appInviteDialog;
    private static final int REQUEST_ADDBYHAND = 23;

    private ListView friendsList;
    private LinearLayout lineLayNoFriends;
    private LinearLayout lineLayYesFriends;
    private LinearLayout linlayGroupDetails;
    private LinearLayout mProgressOverlay;

    private FriendsListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before fbInit runs, because fbInit builds SDK dialogs and
        // callbacks.
        FacebookSdk.sdkInitialize(getApplicationContext());
        fbInit();

        setContentView(R.layout.facebook_groups_activity);

        // On API 11 and above the framework action bar gets the title when it exists; the support
        // action bar gets it too, along with the Up arrow that onOptionsItemSelected handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            getActionBar().setTitle(R.string.facebook_friends_title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.facebook_friends_title);

        friendsList = (ListView) findViewById(R.id.group_friends_list);
        lineLayNoFriends = (LinearLayout) findViewById(R.id.linlaNoFriends);
        lineLayYesFriends = (LinearLayout) findViewById(R.id.linlaYesFriends);
        mProgressOverlay = (LinearLayout) findViewById(R.id.linlaHeaderProgressfriends);
        // A group profile that the system re-created with this screen is shown again.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null)
            findViewById(R.id.content_frame).setVisibility(View.VISIBLE);

        mProgressOverlay.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        // The callback reads id with getString and the other fields with optString, so a friend
        // whose data withholds one of them, such as gender, is still listed.
        params.putString("fields", "id, name , picture,birthday,first_name,last_name,gender");
        // The request uses the current access token, and the callback rebuilds the friends list
        // from scratch each time it runs.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {

                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        System.out.println("jsonArray: " + jsonArray);
                        System.out.println("GraphResponse: " + response);

                        try {
                            // A fresh list per response, so the click listener and the adapter see
                            // the same entries in the same order.
                            friends = new ArrayList<User>();

                            mProgressOverlay.setVisibility(View.GONE);
                            // A null array, as on a failed request, leaves the list empty, so the
                            // no-friends layout is shown below.
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // getJSONObject and getString throw JSONException for a
                                    // non-object entry or a missing id; the catch below then skips
                                    // the remaining entries and the layout updates, and the
                                    // progress overlay is already hidden.
                                    JSONObject c = jsonArray.getJSONObject(i);
                                    Log.i(TAG, "id: " + c.getString("id"));
                                    Log.i(TAG, "name: " + c.optString("name"));
                                    Log.i(TAG, "pic: " + c.optString("picture"));
                                    Log.i(TAG, "name: " + c.optString("first_name"));
                                    Log.i(TAG, "gender: " + c.optString("gender"));

                                    User user = new User();
                                    user.setName(c.optString("first_name"));
                                    // The null fallback keeps a missing last name as null, while a
                                    // missing first name becomes an empty string through
                                    // optString.
                                    user.setSurname1(c.optString("last_name", null));
                                    user.setLinked_fb_id(c.getString("id"));
                                    // The requested birthday field is not read; every friend gets
                                    // age 18.
                                    user.setAge(18);
                                    // The URI is built from the id set on the line above, so the
                                    // order of these lines matters. It asks for a 200 by 200
                                    // picture, and concatenation with an empty string turns it
                                    // into a String.
                                    user.setProfilePic("" + com.facebook.internal.ImageRequest.getProfilePictureUri(user.getLinked_fb_id(), 200, 200));
                                    // optString returns an empty string when gender is absent, so
                                    // the comparisons never see null and that friend falls through
                                    // to gender 0; for example "Female" matches FEMALE because
                                    // case is ignored.
                                    String gender = c.optString("gender");
                                    if (gender.equalsIgnoreCase("male")) {
                                        user.setGender(User.MALE);
                                    } else if (gender.equalsIgnoreCase("female")) {
                                        user.setGender(User.FEMALE);
                                    } else {
                                        user.setGender(0);
                                    }
                                    friends.add(user);
                                }
                            }

                            if (friends.size() == 0) {
                                lineLayNoFriends.setVisibility(View.VISIBLE);
                                lineLayYesFriends.setVisibility(View.GONE);
                            } else {
                                FriendsListAdapter frndadapter = new FriendsListAdapter(
                                        ListFriendGroupsActivity.this, friends);
                                friendsList
                                        .setAdapter(frndadapter);
                                frndadapter.updateItems(friends);
                                lineLayYesFriends.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        request.setParameters(params);
        // executeAsync returns before any response, so the lines after it run first. The list has
        // no rows until the callback sets an adapter, so the click listener cannot read friends
        // while it is still null.
        request.executeAsync();

        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFriendGroup(friends.get(position).getLinked_fb_id());
            }
        });

        mProgressOverlay.setVisibility(View.GONE);
        setTouchNClick(R.id.btnInviteMembers);
    }

    /**
     * Shows a GroupFacebookProfile for the given Facebook id in the content_frame overlay. The
     * frame is made visible, then the fragment replaces whatever is there under the tag GROUP_PROF
     * and goes on the back stack under the profile title, so each call adds one entry for
     * removeCurrentFragment to pop.
     */
    private void showFriendGroup(String fb_id) {
        final String title = getResources().getString(R.string.groupProf);
        final String tag = "GROUP_PROF";

        final Fragment f = new GroupFacebookProfile();
        ((GroupFacebookProfile) f).setFacebookUserId(fb_id);

        ((FrameLayout) findViewById(R.id.content_frame)).setVisibility(View.VISIBLE);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, f, tag)
                .addToBackStack(title)
                .commit();
    }

    /**
     * Hides the overlay frame and empties the back stack, which returns the screen to the bare
     * friends list. The count is read once, and each pass pops one entry synchronously; for
     * example, after two profiles are opened the count is 2 and two pops clear it. With no
     * entries, only the frame is hidden.
     */
    public void removeCurrentFragment() {
        ((FrameLayout) findViewById(R.id.content_frame)).setVisibility(View.GONE);

        if (getSupportFragmentManager() != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnInviteMembers:
                presentAppInviteDialog();
                break;
        }
    }

    /**
     * Replaces the default finish with closing the profile overlay.
     */
    @Override
    public void onBackPressed() {
        removeCurrentFragment();
    }

    /**
     * Creates the callback manager, attaches one logging callback to both the share and message
     * dialogs, and attaches a second one to the app invite dialog. The callbacks only write to the
     * log and change no screen state on success, cancel or error.
     */
    private void fbInit() {
        callbackManager = CallbackManager.Factory.create();
        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                Log.d(TAG, "Canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, String.format("Error: %s", error.toString()));
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "Success!");
            }
        };
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, callback);
        messageDialog = new MessageDialog(this);
        messageDialog.registerCallback(callbackManager, callback);

        FacebookCallback<AppInviteDialog.Result> appInviteCallback = new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                Log.d(TAG, "Success!");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, String.format("Error: %s", error.toString()));
            }
        };
        appInviteDialog = new AppInviteDialog(this);
        appInviteDialog.registerCallback(callbackManager, appInviteCallback);
    }

    /**
     * Builds invite content from an app link and a preview image, then shows it through the static
     * AppInviteDialog.show when canShow says the dialog can be presented. Otherwise it shows an
     * error dialog with the appinvite_error text.
     */
    public void presentAppInviteDialog() {
        AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl("https://fb.me/APP_LINK_ID")
                .setPreviewImageUrl("http://cdn2.editmysite.com/images/editor/theme-background/stock/Beach-Teens.jpg")
                .build();
        if (AppInviteDialog.canShow()) {
            AppInviteDialog.show(ListFriendGroupsActivity.this, content);
        } else {
            showError(R.string.appinvite_error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the activity instead of closing the profile overlay.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key finishes the activity; repeated events from
        // holding it go to the superclass.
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
     * Shows an alert with the error title, the given message and an OK button whose null listener
     * only dismisses the dialog.
     */
    private void showError(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_dialog_title).setMessage(messageId).setPositiveButton(R.string.error_ok_button, null);
        builder.show();
    }
}
