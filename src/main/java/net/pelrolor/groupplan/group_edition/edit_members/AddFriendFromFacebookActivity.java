/*
 * Lets the user pick a Facebook friend to add to a group, or add a member by hand, and returns the
 * choice to the caller. onCreate reads the current members from the intent, sets up the Facebook
 * share, message and app-invite dialogs, then fetches the user's friends asynchronously. The
 * callback builds a User for each friend, drops anyone whose Facebook id matches an existing
 * member, and shows either the list or the empty-state layout. Tapping a friend, or saving a
 * member by hand, finishes with RESULT_OK and the User under "user". The invite button creates a
 * Branch short link that carries the referring user and group, then opens the app-invite dialog
 * with it.
 */
package net.pelrolor.groupplan.group_edition.edit_members;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ImageRequest;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AddFriendFromFacebookActivity extends CustomActivity {
	 
	/**
	 * Request code for the hand-entry screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_ADDBYHAND = 23;
	 // Logcat tag
	 public static String TAG = AddFriendFromFacebookActivity.class.getSimpleName();
	 /**
	  * Members already in the group, from the "members" extra; friends whose Facebook id matches
	  * one of these are left out of the list.
	  */
	 private ArrayList<User> currentMembers;
	 
	 // Facebook related
	 
	    private ShareDialog shareDialog;
	    private AppInviteDialog appInviteDialog;
	    private MessageDialog messageDialog;
		/**
		 * Receives the results of all three dialogs registered in fbInit.
		 */
		private CallbackManager callbackManager;
	 private FriendsListAdapter adapter;
	 
	 
	    /**
	     * Friends shown in the list, rebuilt on each friends response; item clicks index into it
	     * by position.
	     */
	    private ArrayList<User> friends;
	    
	    // UI elements
	    private ListView friendsList;
	    private LinearLayout lineLayNoFriends;
	    private LinearLayout lineLayYesFriends;
	    private LinearLayout mProgressOverlay;
	    private LinearLayout linlayAddFriends;
	    
	    
		@Override
	    protected void onCreate(Bundle savedInstanceState) {      
			
			super.onCreate(savedInstanceState);
			// Unchecked cast of the "members" extra; it must be present, because the friends
			// callback loops over it without a null check.
			currentMembers = (ArrayList<User>) getIntent().getSerializableExtra("members");
			// Initializes the SDK before fbInit builds the dialogs that depend on it.
			FacebookSdk.sdkInitialize(getApplicationContext());
			 fbInit();
			 
			setContentView(R.layout.facebook_friends_activity);
			
			 // The native action bar exists only from Honeycomb on; the support action bar is set
			 // on every version.
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    	 if(getActionBar()!=null) getActionBar().setTitle(R.string.facebook_friends_title);
		    	 } 
			 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			 getSupportActionBar().setTitle(R.string.facebook_friends_title);
			 
					 
			 
			 friendsList=(ListView) findViewById(R.id.friends_list);
			 lineLayNoFriends=(LinearLayout) findViewById(R.id.linlaNoFriends);
			 lineLayYesFriends=(LinearLayout) findViewById(R.id.linlaYesFriends);
			 linlayAddFriends=(LinearLayout) findViewById(R.id.linlaYesFriends);
			 mProgressOverlay=(LinearLayout) findViewById(R.id.linlaHeaderProgressfriends);

			 
			 
			
			 // Shows the loading overlay while the friends request runs; the callback hides it.
			 mProgressOverlay.setVisibility(View.VISIBLE);
			 Bundle params = new Bundle();
		 // The callback reads id with getString and name, picture, first_name, last_name and
		 // gender with optString, so a friend whose data withholds one of them is still listed.
		 params.putString("fields", "id, name , picture,birthday,first_name,last_name,gender");
		 
		 /* make the API call */
		 GraphRequest request= GraphRequest.newMyFriendsRequest(
		   AccessToken.getCurrentAccessToken(),
		 new GraphRequest.GraphJSONArrayCallback() {
		  @Override
		  /* handle the result */
      public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                  System.out.println("jsonArray: " + jsonArray);
                  System.out.println("GraphResponse: " + response);
      try {
    	  // Recreated on each response, so a repeated callback replaces the list rather than
    	  // appending to it.
    	  friends = new ArrayList<User>();
    	  mProgressOverlay.setVisibility(View.GONE);

    	  // A null array leaves friends empty, so the empty-state layout is shown.
    	  if(jsonArray!=null){
    	  for (int i = 0; i < jsonArray.length(); i++) {
             // A friend without an id makes getString throw; the catch below then stops the loop,
             // drops the remaining friends and leaves both layouts unchanged.
             JSONObject c = jsonArray.getJSONObject(i);

             Log.i(TAG,"id: "+c.getString("id"));
             Log.i(TAG,"name: "+c.optString("name"));
             Log.i(TAG,"pic: "+c.optString("picture"));
             Log.i(TAG,"name: "+c.optString("first_name"));
             Log.i(TAG,"gender: "+c.optString("gender"));

             User user = new User();
             user.setName(c.optString("first_name"));
             // With null as the fallback, the surname stays null when it is missing, and the
             // adapter checks for null to leave it out.
             user.setSurname1(c.optString("last_name", null));
             user.setLinked_fb_id(c.getString("id"));
             // Every friend gets a fixed age of 18; no age is read from the response.
             user.setAge(18);

            // Builds a 200x200 profile-picture URI from the Facebook id and stores it as a string;
            // the response's "picture" field is only logged.
            user.setProfilePic("" + ImageRequest.getProfilePictureUri(
                      user.getLinked_fb_id(), 200, 200));

             // optString returns an empty string when gender is absent, and that falls through to
             // the 0 branch.
             String gender = c.optString("gender");
             
             // 2 = male, 1 = female, 0 = not set
             if (gender.equalsIgnoreCase("male")) {
                      user.setGender(User.MALE);
                  } else if (gender.equalsIgnoreCase("female")) {
                      user.setGender(User.FEMALE);
                  } else {
                      user.setGender(0);
                  }
             
             // Matching ignores case and skips members with no linked Facebook id; the loop keeps
             // scanning after a match.
             boolean isAlreadyInGroup=false;
             for(User u : currentMembers){
            	 if(u.getLinked_fb_id()!=null && u.getLinked_fb_id().equalsIgnoreCase(user.getLinked_fb_id()))
            		 isAlreadyInGroup=true;
             }
             if(isAlreadyInGroup==false){
            	 // Logged once, for the first friend in the response who is not already a member.
            	 if(friends.size()==0) FlurryAgent.logEvent("HAVE_FACEBOOK_FRIENDS_TO_INVITE");
                 friends.add(user);
             }
    	  }}
    	  // Reached when no friends came back or all of them are already members.
    	  if(friends.size()==0){
    		  lineLayNoFriends.setVisibility(View.VISIBLE);
    		  lineLayYesFriends.setVisibility(View.GONE);
    		  
    	  } else {
    	    // now use UI list view adapter for your friends
    	   FriendsListAdapter frndadapter = new FriendsListAdapter(
    	   AddFriendFromFacebookActivity.this, friends);
    	   friendsList.setAdapter(frndadapter);
    	   frndadapter.updateItems(friends);
    	   
      	     lineLayYesFriends.setVisibility(View.VISIBLE);
      	     linlayAddFriends.setVisibility(View.VISIBLE);

      	     
    	  }
      } catch (JSONException e) {
                  e.printStackTrace();
      }
      }
      });
		 // The field list has to be set before executeAsync to be part of the request.
		 request.setParameters(params);

		 /* Execute the request asynchronously */
		request.executeAsync();
		
		
		
		
		  // position indexes friends directly, which lines up because the adapter was built from
		  // that same list.
		  friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View v,
		      int position, long id) {
		    	sendEventsEverywhere("GROUP_ADD_FACEBOOK_FRIEND");
		   FlurryAgent.logEvent("INVITED_FROM_FACEBOOK");

		    	 // The chosen User goes back as a Serializable extra under "user", which
		    	 // MembersListActivity reads.
		    	 Intent resultData = new Intent();
        		 resultData.putExtra("user", friends.get(position) );
      	          setResult(RESULT_OK, resultData);
      	          finish();
		    }

		   });
		  
		  
		  mProgressOverlay.setVisibility(View.GONE);
		

		 
		  
		  // Both ids are handled in onClick below.
		  setTouchNClick(R.id.btnAddMembers);
		  setTouchNClick(R.id.btnInviteMembers);
		  
	}
	

	public void onClick(View v) {
		super.onClick(v);
		
		switch(v.getId()){
		case R.id.btnAddMembers:
			// Opens the hand-entry screen in add mode; its result comes back to onActivityResult
			// under REQUEST_ADDBYHAND.
			Intent in = new Intent(AddFriendFromFacebookActivity.this, AddEditGroupMemberActivity.class);
			in.putExtra("intentMode", AddEditGroupMemberActivity.MODE_ADD);	
			startActivityForResult(in, REQUEST_ADDBYHAND);
			break;
		case R.id.btnInviteMembers:
			presentAppInviteDialog();
			break;
		}
		
	}
	@Override  
	protected void  onActivityResult(int requestCode, int resultCode, Intent data){  
		super.onActivityResult(requestCode, resultCode, data);   
		
		switch(requestCode){
		case REQUEST_ADDBYHAND:
			// A saved member comes back as a JSON string in "memberJson" with name, sex and age.
			if (resultCode == AddEditGroupMemberActivity.RESULT_SAVED) {
				String memberJson = data.getStringExtra("memberJson");
				String name="";
				String gender="";
				String age="";
				// If parsing fails, gender and age stay empty strings, and Integer.parseInt below
				// throws NumberFormatException.
				try {
					JSONObject jo = new JSONObject(memberJson);
					name = jo.getString("name");
					gender = jo.getString("sex");
					age = jo.getString("age");
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	// Example: memberJson {"name":"x","sex":1,"age":30} gives gender "1" and age "30"
            	// through getString's coercion, so the User is built with 1 and 30.
            	User user= new User(name, Integer.parseInt(gender), Integer.parseInt(age));			
            	Intent resultData = new Intent();
        		resultData.putExtra("user", user );
      	        setResult(RESULT_OK, resultData);
      	        finish();  
			}
			
			break;
		}
		
	}
	private void fbInit() {

	 // A single manager collects the callbacks of every dialog created here.
	 callbackManager = CallbackManager.Factory.create();

			// Used by both the share and the message dialog; every outcome is only logged.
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
	            shareDialog.registerCallback(
	                    callbackManager,
	                    callback);
	            messageDialog = new MessageDialog(this);
	            messageDialog.registerCallback(
	                    callbackManager,
	                    callback);

	            FacebookCallback<AppInviteDialog.Result> appInviteCallback =
	                    new FacebookCallback<AppInviteDialog.Result>() {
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
	                // The app-invite dialog has its own result type and callback, which also only
	                // logs.
	                appInviteDialog = new AppInviteDialog(this);
	                appInviteDialog.registerCallback(
	                        callbackManager,
	                        appInviteCallback);

	    }


	    /**
	     * Logs the invite event first; the dialog itself opens only after the Branch link callback
	     * runs.
	     */
	    public void presentAppInviteDialog() {
	    		FlurryAgent.logEvent("INVITE_FACEBOOK");

	    	showFacebookAppLinkWithBranch();
	    }
	    
	    
	    private void showFacebookAppLinkWithBranch() {
   	 // Link data: who invites, to which group, and a picture. A JSONException here is ignored, and
   	 // any fields put before it are kept.
   	 JSONObject params = new JSONObject();
       try {
           params.put("referring_user_id", AppController.getSavedUserId());
           params.put("referring_user_name", AppController.getUserSaved().getName());
           params.put("invited_group_id", AppController.getUserGroupId());
           params.put("invited_group_name", AppController.getUserGroup().getName());
           params.put("invited_group_pic", AppController.getUserSaved().getProfilePic());
       } catch (JSONException e) {
       }

       Branch branch = Branch.getInstance(getApplicationContext());
       // Channel "facebook", feature "app_invite", no tags; onLinkCreate runs once the link has
       // been created.
       branch.getShortUrl("facebook", "app_invite", null, params,
           new io.branch.referral.Branch.BranchLinkCreateListener() {
               @Override
               public void onLinkCreate(String url, BranchError error) {
                   // If the dialog cannot be shown, nothing opens and no event is sent.
                   if (AppInviteDialog.canShow()) {
                       AppInviteContent content = new AppInviteContent.Builder()
                               .setApplinkUrl(url)
                               .setPreviewImageUrl("http://cdn2.editmysite.com/images/editor/theme-background/stock/Beach-Teens.jpg")
                               .build();
                       Log.d("fb.sdk", "inviting with params to url: "+url);
               		sendEventsEverywhere("GROUP_INVITE_FACEBOOK_FRIEND");
                       

		                 AppInviteDialog.show(AddFriendFromFacebookActivity.this, content);
                   }
               }
           });   }


		/**
		 * Sends one event name to three places: Parse analytics with group and user id as
		 * dimensions, Branch as a completed action, and Facebook app events.
		 */
		private void sendEventsEverywhere(String string) {

			Map<String, String> dimensions = new HashMap<>();
			dimensions.put("groupId", AppController.getUserGroupId());
			dimensions.put("userId", AppController.getSavedUserId());
			ParseAnalytics.trackEventInBackground
			(string, dimensions);
			
			Branch branch = Branch.getInstance(getApplicationContext());
        	branch.userCompletedAction(string);
        	
        	AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
            logger.logEvent(string);
			
		}
	    
	
	  @Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    boolean ret = false;
		    // Up and back both finish without calling setResult, so the caller receives
		    // RESULT_CANCELED.
		    if (item.getItemId() == android.R.id.home) {
		    	goBack();
		        ret = true;
		    } else {
		        ret = super.onOptionsItemSelected(item);
		    }
		    return ret;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		    boolean ret = false;
		    // A repeat count of 0 limits this to the first press, so held-key repeats are passed
		    // to super.
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    	goBack();
		        ret = true;
		    } else {
		        ret = super.onKeyDown(keyCode, event);
		    }
		    return ret;
		}
	    
	  @SuppressLint("NewApi")
		private void goBack(){
		    	finish();
		    }
		  
		  private void showError(int messageId){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(R.string.error_dialog_title)
		    		.setMessage(messageId)
		    		.setPositiveButton(R.string.error_ok_button, null);
		    	builder.show();
			}
	    
	  
}
