/*
 * Runs the login screen, which signs a user in with either an email and password or a Facebook
 * account, then picks the next screen from the groups the server returns. Facebook logins go
 * through the SDK's LoginManager; the token that comes back goes to the server as a "login_fb"
 * task, and a "User not found" reply turns into a Graph profile fetch and a registration screen.
 * Invitation extras on the launching intent switch to an invite layout, and that layout has no
 * email form. Location is tracked in two ways, a one-shot MyLocation lookup and a LocationClient
 * that is connected on resume and disconnected on pause. Both store coordinates in AppController.
 */
package net.pelrolor.groupplan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnalytics;

import io.branch.referral.Branch;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.model.UserProfile;
import net.pelrolor.groupplan.registration.RegistrationActivity;
import net.pelrolor.groupplan.registration.RegistrationAndGroupActivity;
import net.pelrolor.groupplan.registration.UserRegisteredActivity;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;
import net.pelrolor.groupplan.utils.MyLocation;
import net.pelrolor.groupplan.utils.Urls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play Services location callbacks so the LocationClient created in onResume can
 * report connection and location changes here.
 */
public class Login extends CustomActivity implements LocationListener,
		 GooglePlayServicesClient.OnConnectionFailedListener,
			GooglePlayServicesClient.ConnectionCallbacks{

	
	private ProfileTracker profileTracker;
	private LocationClient mLocationClient;
	/**
	 * Invitation fields are read from the launching intent in onCreate. invitingGroupId is passed
	 * on to registration when isInvited is set.
	 */
	String s="",pictureID,invitingUserName,invitingGroupId,invitingGroupName;
	public static final String TAG = AppController.class.getSimpleName();
	
	private EditText userNameEt,passwordEt;
	private String errorMsg = "";
	private ImageView imgProfile;
	private TextView groupText, userName;
	/**
	 * Request code used for child screens that may ask this screen to close through
	 * onActivityResult.
	 */
	private final int REQUEST_FINISH = 21;
	private LoginButton loginButton;
	private TextView greeting;
	/**
	 * Collects Facebook login results; onActivityResult must forward to it, or the LoginManager
	 * callback never fires.
	 */
	private CallbackManager callbackManager;
	private final String PENDING_ACTION_BUNDLE_KEY = "net.groupme:PendingAction";
	Bundle bundle;
	/**
	 * True only when the intent carried a non-empty group id; it picks the layout and whether the
	 * email form is wired up.
	 */
	private boolean isInvited=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialised before any Facebook class (CallbackManager, LoginManager,
		// ProfileTracker) is used below.
		FacebookSdk.sdkInitialize(getApplicationContext());
		Bundle b = getIntent().getExtras();
		if(b != null){
			 pictureID = getIntent().getStringExtra("picture_id");
			 invitingUserName = getIntent().getStringExtra("user_name");
			invitingGroupId = getIntent().getStringExtra("group_id");
			invitingGroupName = getIntent().getStringExtra("group_name");
			Log.i("branch","Login. group id: "+invitingGroupId);
			// A null or empty group id falls back to the normal login layout, even when other
			// extras are present.
			if(invitingGroupId != null && !invitingGroupId.equals("")){
				isInvited = true;
				setContentView(R.layout.login_invited);
				imgProfile = (ImageView) findViewById(
						R.id.loginGroupOwnerImage);
				groupText = (TextView) findViewById(
						R.id.loginGroupName);
				userName = (TextView) findViewById(
						R.id.loginGroupOwnerName);
				userName.setText(invitingUserName);
				groupText.setText("Te ha invitado a su grupo "+invitingGroupName);
				// The owner picture is loaded only for a non-empty id; setImage also rejects null
				// itself.
				if(pictureID != null   && !pictureID.equals("")){
					setImage(imgProfile, pictureID);
				}
			}else{
				setContentView(R.layout.login);
			}
		}else{
			setContentView(R.layout.login);
		}

		callbackManager = CallbackManager.Factory.create();

		// On success only the user id and token string are used; fbFunction builds the server
		// request from them. Cancel and error both show the same "permission not granted" dialog.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.i(TAG, "Login ok, acces token: "+loginResult.getAccessToken());
						if (loginResult.getAccessToken() != null ) {
							fbFunction(loginResult.getAccessToken().getUserId(),loginResult.getAccessToken().getToken());
						}
						else{
							Log.e(TAG, "Error: profile or access token null");
						}
					}

					@Override
					public void onCancel() {
						showAlert();
					}

					@Override
					public void onError(FacebookException exception) {
						showAlert();
					}

					private void showAlert() {
						new AlertDialog.Builder(Login.this)
						.setTitle(R.string.cancelled)
						.setMessage(R.string.permission_not_granted)
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				});

		if(savedInstanceState!=null){
			savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
		}
		// The tracker ignores profile changes; it is stopped in onDestroy.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			}
		};

		bundle = savedInstanceState;
		MyLocation loc = new MyLocation();
		// Passes 2000L to MyLocation; results arrive asynchronously in the locationResult field
		// below.
		loc.getLocation(this, locationResult,2000L);

		setTouchNClick(R.id.btnFb);
		// The email, password, sign-up and forgot-password views are looked up only in the normal
		// layout. In invite mode userNameEt and passwordEt stay null, so loginAction must not run
		// there.
		if (!isInvited) {
			userNameEt = (EditText) findViewById(R.id.userNameEt);
			passwordEt = (EditText) findViewById(R.id.passwordEt);
			setTouchNClick(R.id.btnLogin);
			setTouchNClick(R.id.btnSignUp);
			setTouchNClick(R.id.textView1);
		}

		// Logs the Base64 key hash of the app signature built by printHashKey.
		Log.e("HASHASH", printHashKey(this));
		
	}
	
	

	private void setImage(final ImageView ivGroup, String imgUrl){
		if (imgUrl !=null){
			// Loads asynchronously with the shared display options from AppController.
			ImageLoader.getInstance().displayImage(imgUrl, ivGroup, AppController.getInstance().getLoaderOption());
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);

		// The client is created once and reused; it is connected on every resume and disconnected
		// in onPause, and onConnected then requests updates.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this.getApplicationContext(),
					this, this);

		}
		mLocationClient.connect();

	}


	 @Override
	   protected void onSaveInstanceState(Bundle outState) {
	       super.onSaveInstanceState(outState);
	   }
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 try{
			 // Exceptions from the SDK's result handling are logged, so the finish check below
			 // still runs.
			 callbackManager.onActivityResult(requestCode, resultCode, data);
		 }catch(Exception e){
			 e.printStackTrace();
		 }

		 // The started activity asked to finish, so close this activity too.
		 if (requestCode == REQUEST_FINISH && resultCode == 22) {
			 try {
				 finish();
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
	 }

	 @Override
	    public void onPause() {
	        super.onPause();
	        AppEventsLogger.deactivateApp(this);

	      if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        profileTracker.stopTracking();
	    }

	private void loginToFacebook() {
		// Starts the Facebook login flow; the result comes back through onActivityResult into
		// callbackManager.
		LoginManager.getInstance().logInWithReadPermissions(this, Constants.permissionNeeds);
	}

		 @Override
	 public void onClick(View v) {
		 super.onClick(v);
			 int id = v.getId();
			 // btnLogin, btnSignUp and textView1 only receive clicks in the normal layout, because
			 // they are registered only when not invited.
			 switch (id) {
			 case R.id.btnLogin:
				 FlurryAgent.logEvent("CLICK_LOGIN");
				 // The keyboard is hidden before validation so an error popup isn't covered.
				 AppController.hideSoftKeyboard(this);
				 loginAction();
				 break;
			 case R.id.btnFb:
				 loginToFacebook();
				 break;

			 case R.id.btnSignUp:
				 FlurryAgent.logEvent("CLICK_REGISTER");
				 Intent in = new Intent(Login.this, RegistrationActivity.class);
				 in.putExtra("signupMode", Constants.INTENT_NORMAL_SIGNUP);
				 // Started for a result so that a finishing registration can also close this
				 // screen.
				 startActivityForResult(in, REQUEST_FINISH);
				 break;
				 
			 case R.id.textView1:
				 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Urls.FORGOT_PWD_URL));
				 startActivity(browserIntent);
				 
				 break;
			 }


	 }
	 
	 
	 
	/**
	 * Builds a Facebook UserProfile with type 1, an empty plain password and a User with role 2
	 * and age 0. It hides the main container while the server call runs; the error path makes it
	 * visible again. This same object is later filled from the Graph API if the user must
	 * register.
	 */
	private void fbFunction(String fb_id, String acces_token){
		logClickEventsEverywhere();
		
			UserProfile holder = new UserProfile();
			AppController.saveUserFBId(fb_id);

			findViewById(R.id.main_ui_container).setVisibility(View.GONE);
			holder.setFacebookUid(fb_id);
			holder.setFacebook_access_token(acces_token);
			holder.setPlainPassword("");
			holder.setType(1);
				User userData = new User();
				userData.setRole(2);
				userData.setAge(0);
					holder.setUser(userData);

				loginActionFb(holder);
	}
	
	 /**
	  * Checks run in order and stop at the first failure, which sets errorMsg. Example: "a@b"
	  * fails on length (3 < 4) even though it has an '@'; "abcd" fails on the missing '@'; "a@bc"
	  * with password "123" fails on the password length.
	  */
	 private boolean checkInputAvailable(final String username, final String password) {
		 String email = username;
		 int index = email.indexOf("@");
		 boolean retVal = true;
		 if (username.length() < 4) {
			 errorMsg = getResources().getString(R.string.mailAddrError);
			 retVal = false;
		 }
		 else if (index == -1) {
			 errorMsg = getResources().getString(R.string.mailAddrFormatError);
			 retVal = false;
		 } else if (password.length() < 4) {
			 errorMsg = getResources().getString(
					 R.string.passwordShortLenError);
			 retVal = false;
		 } 
		 return retVal;
	 }

	 /**
	  * login
	  */
	 private void loginAction() {
		 final String username = userNameEt.getText().toString();
		 final String password = passwordEt.getText().toString();

		 if (checkInputAvailable(username, password)) {
			
			 if (!AppController.cd.isConnectingToInternet()) {
				 AppController.ShowMassage(Login.this,getString(R.string.error_internet));
			 }
			 else{
				
				// The task expects username first, then password.
				String[] arr= new String[2];
				arr[0] =   username;
				arr[1] =   password;

				UserProfile holder = new UserProfile();
				holder.setEmail(username);
				holder.setPlainPassword(password);

				// Both callbacks stop this spinner before doing anything else.
				AppController.spinnerStart(Login.this);
				CommonTask task = new CommonTask("login", arr, new CompleteListener() {

					@Override
					public void onRemoteErrorOccur(Object error) {
						Log.d("", "login failure");
						AppController.spinnerStop();
						ErrorObj err = (ErrorObj)error;

						// Server messages are matched by case-insensitive equality; any message
						// not listed keeps the generic loginFailure text.
						errorMsg = getResources().getString(R.string.loginFailure);
						
						if (err.getMessage().equalsIgnoreCase("Params missing")) {
							errorMsg = getResources().getString(R.string.loginFailureMsg);
						}
						else if (err.getMessage().equalsIgnoreCase("Login failed")){
							errorMsg = getResources().getString(R.string.loginFailure);
						}
						else if (err.getMessage().equalsIgnoreCase("User not found")){
							errorMsg = getResources().getString(R.string.user_not_found);
						}
						else if (err.getMessage().equalsIgnoreCase("Your reuest failed")){
							errorMsg = getResources().getString(R.string.req_failed);
						}
						AppController.popErrorMsg(errorMsg, Login.this);
					}

					@Override
					public void onRemoteCallComplete(Object result) {
						AppController.spinnerStop();
						Log.d("", "login successfully");
						User userObj = (User)result;
						if(AppController.registerGoogleAfterLogin){

						}
						AppController.saveUserId(""+userObj.getId());
						// Stores the typed credentials with the "N" marker; the Facebook path
						// stores the uid and token with "F" instead.
						AppController.saveUserPrefs(userNameEt.getText().toString(), passwordEt.getText().toString(),"N",userObj.getName());

						// A user with groups opens MainActivity in edit mode with the first group
						// serialised as JSON. A user with none goes to UserRegisteredActivity to
						// create one. Both paths finish this screen.
						if (userObj.getGroups().size() > 0) {
							AppController.setUserGroupProfilePic(userObj.getGroups().get(0).getProfile_picture());	
							Intent in = new Intent(Login.this, MainActivity.class);
							in.putExtra("groupMode", Constants.INTENT_EDIT);
							in.putExtra("groupData", new Gson().toJson(userObj.getGroups().get(0)));
							startActivity(in);
							finish();
						}
						else{
							Intent in = new Intent(Login.this, UserRegisteredActivity.class);
							in.putExtra("groupMode", Constants.INTENT_CREATNEW);
							startActivity(in);
							finish();
						}

					}
				}, Login.this);
				task.execute();
			 }
		 }
		 else {
			 AppController.popErrorMsg(errorMsg, Login.this);
		 }
	 }
	 
	 
	/**
	 * The event name depends on isInvited and goes to the Facebook, Parse and Branch loggers,
	 * while Flurry always gets "CLICK_FB". The Parse country entry is added only when a non-empty
	 * country is stored.
	 */
	private void logClickEventsEverywhere(){
		
		String logEvent = "GUEST_CLICK_LOGIN";
		if(isInvited){
			logEvent = "GUEST_INVITED_CLICK_LOGIN";
		}
		//---FLURRY---
		FlurryAgent.logEvent("CLICK_FB");
		
		//---FACEBOOK---
		AppEventsLogger logger = AppEventsLogger.newLogger(this); 
		logger.logEvent(logEvent);
		//---PARSE---
		 Map<String, String> eventData = new HashMap<String,String>();
	     if (AppController.getUserCountry()!=null && !AppController.getUserCountry().equals("")){
	    	 eventData.put("country", String.valueOf(AppController.getUserCountry()));
	     }
	    
	     ParseAnalytics.trackEventInBackground(logEvent, eventData);
	     
	     //---BRANCH.IO---
	     Branch branch = Branch.getInstance(getApplicationContext());
	     branch.userCompletedAction(logEvent);
		
		
	}
	/**
	 * Returns "" when the tag is absent or getString throws, so callers test for an empty string
	 * rather than null.
	 */
	private String getkeyValue_Str(JSONObject jo, String tag) {
		String key_value = "";

		if (jo.has(tag) ) {
			try {
				key_value = jo.getString(tag).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return key_value;
	}

	 /**
	  * Stores any non-null location in AppController and, when showDialog is set, posts the GPS
	  * prompt to the UI thread.
	  */
	 MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location, boolean showDialog) {
				Log.e("Current Location", ""+location);
				if(location!=null){
					AppController.getInstance().setCoordinates(location.getLatitude(), location.getLongitude());
				}
				if (location != null) {
					// loc_ keeps the location for the Runnable, which sets the coordinates again
					// on the UI thread.
					loc_ = location;
					try {
						runOnUiThread(new Runnable() {
							   public void run() {
								   AppController.getInstance().setCoordinates(loc_.getLatitude(), loc_.getLongitude());
							   }
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(showDialog){
					runOnUiThread(new Runnable() {
						   public void run() {
							   show_gps_dialog();
							   
						   }
					});
				}
			}
		};
		Location loc_=null;
	 
	    /**
	     * The dialog cannot be cancelled; "Yes" opens the system location settings and "No" just
	     * dismisses it.
	     */
	    private void show_gps_dialog(){
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("GPS Settings"); 
			builder.setMessage("Turn on GPS?")   
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
								
								dialog.cancel();
								Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsOptionsIntent);
							}
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});

				// Skips showing the dialog once the activity is finishing, since the location
				// callback can arrive late.
				if(!isFinishing()){
					
					builder.show();
				}
		   }
	    
	    
	 /**
	  * Sends the Facebook uid and access token, in that order, as a "login_fb" task; success is
	  * handled like the email login.
	  */
	 private void loginActionFb(final UserProfile fbUser){
		
			String[] arr = new String[2];
			arr[0] = fbUser.getFacebookUid();
			arr[1] = fbUser.getFacebook_access_token();
			AppController.spinnerStart(Login.this);
			CommonTask task = new CommonTask("login_fb", arr,
					new CompleteListener() {

						@Override
						public void onRemoteErrorOccur(Object error) {
							Log.d("", "fb login failure");
							AppController.spinnerStop();
							ErrorObj errorObj = (ErrorObj)error;
							// Restores the container that fbFunction hid, so the user can retry.
							findViewById(R.id.main_ui_container).setVisibility(View.VISIBLE);
							errorMsg = getResources().getString(R.string.loginFailure);
							if (errorObj.getMessage().equalsIgnoreCase("Params missing")) {
								errorMsg = getResources().getString(R.string.loginFailureMsg);
								AppController.popErrorMsg(errorMsg, Login.this);
							}
							else if (errorObj.getMessage().equalsIgnoreCase("Login failed")){
								errorMsg = getResources().getString(R.string.loginFailure);
								AppController.popErrorMsg(errorMsg, Login.this);
							}
							else if (errorObj.getMessage().equalsIgnoreCase("User not found")){
								// Unknown Facebook user: fetch the profile and start registration
								getProfileFromFacebookAPIAndRegister(fbUser);
							}else if (errorObj.getMessage().equalsIgnoreCase("Your reuest failed")){
								errorMsg = getResources().getString(R.string.req_failed);
								AppController.popErrorMsg(errorMsg, Login.this);
							}
						}

						@Override
						public void onRemoteCallComplete(Object result) {
							// The flag is set by sendRegistrationIdToBackend when no saved user
							// existed yet; a later successful login sends the pending id.
							if(AppController.registerGoogleAfterLogin){
								sendRegistrationIdToBackend(AppController.getRegistrationId(getApplicationContext()));
							}
							AppController.spinnerStop();
							Log.d("","***************fb login successfully****************");
							
							User userObj = (User)result;
							AppController.saveUserId(""+userObj.getId());
							// The Facebook uid and token are saved in place of username and
							// password.
							AppController.saveUserPrefs(fbUser.getFacebookUid(),fbUser.getFacebook_access_token(),"F",userObj.getName());
							if (userObj.getGroups().size() > 0) {
							
							AppController.setUserGroupProfilePic(userObj.getGroups().get(0).getProfile_picture());
							
							Intent in = new Intent(Login.this, MainActivity.class);
							in.putExtra("groupMode", Constants.INTENT_EDIT);
							in.putExtra("groupData", new Gson().toJson(userObj.getGroups().get(0)));
							startActivity(in);
							finish();
							}
							else{
								Intent in = new Intent(Login.this, UserRegisteredActivity.class);
								in.putExtra("groupMode", Constants.INTENT_CREATNEW);
								startActivity(in);
								finish();
							}


						}
					}, Login.this);
			task.execute();

		}
	 private void getProfileFromFacebookAPIAndRegister(final UserProfile fbUser){
			// Uses the SDK's current access token, which the successful login has just set. The
			// callback fills fbUser and always starts registration, even if parsing fails partway.
			GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

				// When the response to this request comes back, handle it.
				@Override
				public void onCompleted(JSONObject me, GraphResponse response) {

						Log.i("LoginActivity", response.toString());
						try{
							// getString throws when gender or email is missing; the catch then
							// skips every later field, but the registration intent is still sent.
							String gender = me.getString("gender");
							fbUser.setEmail(me.getString("email"));
							// Genders other than "male" or "female" are stored as 0.
							if( gender.equalsIgnoreCase("male")){
								fbUser.getUser().setGender(User.MALE);
							}else if (gender.equalsIgnoreCase("female")){
								fbUser.getUser().setGender(User.FEMALE);
							}
							else{
								fbUser.getUser().setGender(0);
							}
							// Prefers the cached Profile picture URI; otherwise builds one from
							// the Graph id. Both are 200x200.
							Profile profile = Profile.getCurrentProfile();
							if (profile!=null){
								fbUser.getUser().setProfilePic(""+profile.getProfilePictureUri(200,200));
							}else{
								fbUser.getUser().setProfilePic(""+ImageRequest.getProfilePictureUri(me.getString("id"),200,200));
							}
							String name = getkeyValue_Str(me, "first_name");
							if (!name.equalsIgnoreCase("")) {
								fbUser.getUser().setName(name);
							}
							// Absent birthdays come back as "" from getkeyValue_Str and are
							// skipped.
							String birthday = getkeyValue_Str(me, "birthday");
							if (!birthday.equalsIgnoreCase(null) && !birthday.equalsIgnoreCase("")) {
								Log.e("FACEBOOK","Birthday is not null!!");
								// Facebook birthdays are parsed as MM/dd/yyyy, e.g. "07/15/1990"
								// becomes that date. A ParseException leaves birthDate unset.
								SimpleDateFormat parserSDF = new SimpleDateFormat("MM/dd/yyyy");

								Date dob = parserSDF.parse(birthday);
								fbUser.setBirthDate(dob);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// The registration screen gets the whole profile as JSON plus the
						// invitation group id when invited. It is started for a result so that it
						// can close this screen.
						final Intent in = new Intent(Login.this, RegistrationAndGroupActivity.class);
						in.putExtra("signupMode", Constants.INTENT_FACEBOOK_SIGNUP);
						in.putExtra("fbJSONData", new Gson().toJson(fbUser));
						if (isInvited){
							Log.i("branch","Login. Go to register group id: "+invitingGroupId);
							in.putExtra("group_id",invitingGroupId);
						}
						startActivityForResult(in, REQUEST_FINISH);

				}
			});

			Bundle parameters = new Bundle();
			// These fields must be requested explicitly, or the Graph response would lack email,
			// gender and birthday.
			parameters.putString("fields", "id,name,email,gender, birthday,picture,first_name,last_name");

			request.setParameters(parameters);
			request.executeAsync();


		}
		
	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are requested only after the client connects; they arrive in onLocationChanged.
		mLocationClient.requestLocationUpdates(AppController.REQUEST, this); // LocationListener
	}

	@Override
	public void onLocationChanged(final Location location) {
		// Coordinates are written on the UI thread; null locations are ignored.
		if (location != null) {
			try {
			runOnUiThread(new Runnable() {
				   public void run() {
					   AppController.getInstance().setCoordinates(location.getLatitude(), location.getLongitude());   
				   }
			});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}
	
	/**
	 * Calls getHash first, which logs every signature, then hashes only the first one. It returns
	 * the Base64 SHA digest, or a message string when no signature exists or a lookup fails.
	 */
	public  String printHashKey(Context pContext) {
		 getHash();
	    String s;
	    try {
	        PackageInfo packageinfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
	        Signature[] arrayOfSignature = packageinfo.signatures;
	        int i = arrayOfSignature.length;
	        int j = 0;
	        // Only the first signature is hashed
	        if (j < i)
	        {
	            Signature localSignature = arrayOfSignature[j];
	            MessageDigest localMessageDigest = MessageDigest.getInstance("SHA");
	            localMessageDigest.update(localSignature.toByteArray());
	            s = Base64.encodeToString(localMessageDigest.digest(), Base64.DEFAULT);
	        }
	        else
	            s = "SHA-1 generation: epic failed";
	    }
	    catch (PackageManager.NameNotFoundException localNameNotFoundException)
	    {
	        s = "SHA-1 generation: the key count not be generated: NameNotFoundException thrown";
	    }
	    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
	    {
	        s = "SHA-1 generation: the key count not be generated: NoSuchAlgorithmException thrown";
	    }
	    return s;
	}
	
	
	/**
	 * Logs a Base64 SHA digest for each signing signature; both checked exceptions are swallowed
	 * and nothing is logged.
	 */
	public void getHash(){
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
		            getPackageName(), 
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        String sign=Base64.encodeToString(md.digest(), Base64.DEFAULT);
		        Log.e("MY KEY HASH:", sign);
		      
		        }
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}
	
	/**
	 * Posts the push registration id with the saved user id as a "postgoogleregid" task. With no
	 * saved user it only raises the flag, which the Facebook login success then acts on.
	 */
	private void sendRegistrationIdToBackend(String regid_str) {
		// Without a saved user, defer the registration until after login
		if(AppController.getUserSaved()==null){
			AppController.registerGoogleAfterLogin = true;
		}
		else{
			String[] arr = new String[2];
			arr[0] = regid_str;
			arr[1] = String.valueOf(AppController.getSavedUserId());
			CommonTask task = new CommonTask("postgoogleregid", arr,
					new CompleteListener() {

						@Override
						public void onRemoteErrorOccur(Object error) {
							Log.d("", "send reg id failure");
							AppController.spinnerStop();
							ErrorObj errObj = (ErrorObj) error;
						}

						@Override
						public void onRemoteCallComplete(Object result) {
							AppController.spinnerStop();
							Log.d("", "reg id saved successfully");
							

						}
					}, this);

			task.execute();
		}
		
	}
}
