/*
 * Runs at launch: it starts analytics and push services, reads deep-link data, waits briefly, and
 * then picks the first real screen. onCreate sets up Facebook, Flurry and Parse tracking, reads
 * the tutorial flag, and registers with GCM when Play Services is available and no registration id
 * is stored. onStart opens a Branch session. Its callback records any invitation and then calls
 * startSplash, which waits two seconds before calling doFinish on the UI thread. doFinish either
 * replays the stored login through CommonTask, ending in loginOK, or opens Login or Tutorial. The
 * shared isRunning flag keeps that routing from running twice.
 */
package net.pelrolor.groupplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.model.UserProfile;
import net.pelrolor.groupplan.registration.UserRegisteredActivity;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;

import org.json.JSONObject;

public class SplashScreen extends Activity implements LocationListener, GooglePlayServicesClient.OnConnectionFailedListener, GooglePlayServicesClient.ConnectionCallbacks {

	private String errorMsg = "";
	SharedPreferences prefLogin;
	/**
	 * isTutorial comes from the "PrefLogin" preferences. goToRequests comes from the launch intent
	 * and is forwarded to MainActivity. isRunning gates doFinish.
	 */
	private boolean isTutorial, goToRequests = false, isRunning;
	/**
	 * Set only by the Branch callback when a group id is present. Along with the other invitation
	 * fields, it is read by doFinish when no stored login type exists.
	 */
	Boolean isInvited = false;
	String pictureID, invitingUserName,invitingGroupName, invitingGroupId, regid;
	Context context;
	GoogleCloudMessaging gcm;
	Branch branch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		FacebookSdk.sdkInitialize(getApplicationContext());
		FlurryAgent.setLogEnabled(false);
		prefLogin = getApplicationContext().getSharedPreferences("PrefLogin", Context.MODE_PRIVATE);
		// When true, a user with no stored login goes straight to Login and skips the Tutorial
		// screen.
		isTutorial = prefLogin.getBoolean("isTutorial", false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		// Track when Application was launched from a push notification
		ParseAnalytics.trackAppOpenedInBackground(getIntent());
		// Must be true before the Branch callback reaches doFinish, or no routing happens.
		isRunning = true;

		// The returned hash is ignored; the call only logs the package name and its signature
		// hashes.
		printKeyHash(this);

		// Check device for Play Services APK.
		if (checkPlayServices()) {
			// Registration starts only when AppController returns an empty stored id; otherwise
			// the stored id is kept in regid.
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = AppController.getRegistrationId(getApplicationContext());

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i("GCM", "No valid Google Play Services APK found.");
		}

		// Extras are checked for null first, so a launch with no extras keeps goToRequests false.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
            goToRequests = getIntent().getBooleanExtra("goToRequests", false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);

		// Branch init
		branch = Branch.getInstance();

		// Runs on every onStart, so each return to the foreground calls startSplash again;
		// doFinish ignores those calls unless isRunning was set back to true.
		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				// On error no invitation fields are read, but startSplash still runs below.
				if (error == null) {
					// params are the deep linked params associated with the link that the user clicked before showing up
					Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
					// optString with a default of "" leaves each field empty when its key is
					// absent.
					pictureID    = referringParams.optString("invited_group_pic", "");
					invitingUserName    = referringParams.optString("referring_user_name", "");
					invitingGroupName    = referringParams.optString("invited_group_name", "");
					invitingGroupId    = referringParams.optString("invited_group_id", "");

                    String country = referringParams.optString("country", "");

                    // A non-empty country is saved and used as the name of a Parse push channel to
                    // subscribe to.
                    if (country != null && !country.equals("")) {
                        AppController.saveUserCountry(country);
                        ParsePush.subscribeInBackground(country);
                    }

					// A non-empty group id marks the launch as invited and records the same event
					// in Parse, Branch and Facebook analytics.
					if(invitingGroupId != null && !invitingGroupId.equals("")){
						isInvited = true;
						Log.i("BranchConfigTest", "Is invited!!! group id: " + invitingGroupId);

						Map<String, String> eventData = new HashMap<String, String>();
						eventData.put("groupId", invitingGroupId);
						ParseAnalytics.trackEventInBackground("GUEST_INVITED_OPEN_APP", eventData);

                        // Branch tracking
                        Branch.getInstance(getApplicationContext()).userCompletedAction("GUEST_INVITED_OPEN_APP");

                        //Facebook tracking
                        AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                        logger.logEvent("GUEST_INVITED_OPEN_APP");
					}
				} else {
					Log.e("BranchConfigTest", "error: " + error.getMessage());
				}
				// Called after both success and error, so routing never waits on a failed Branch
				// session.
				startSplash();
			}
		}, this.getIntent().getData(), this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Closes the session opened in onStart.
		branch.closeSession();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replacing the intent makes the next onStart pass the new intent's data URI to Branch.
		this.setIntent(intent);
	}

	/**
	 * The wait runs on a new thread so the UI thread stays free; doFinish is posted back to the UI
	 * thread.
	 */
	private void startSplash(){
		// Keep the splash for two seconds, then continue on the UI thread
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Because this is in finally, doFinish is still posted if the sleep is
					// interrupted.
					runOnUiThread(new Runnable() {
						public void run() {
							doFinish();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Routing happens only once, unless a stored login found no connection; then it runs again at
	 * the next start. synchronized plus the isRunning check stop a second call from starting
	 * another login or screen. Later calls from the login error handlers find isRunning false and
	 * do nothing.
	 */
	private synchronized void doFinish(){
		if(isRunning){
			isRunning = false;


			// The third stored preference selects the login path: "F", in any case, uses the
			// "login_fb" task, and any other non-empty value uses "login".
			if(!TextUtils.isEmpty(AppController.getUserPrefs()[2])){
				if(AppController.getUserPrefs()[2].equalsIgnoreCase("F")){
					loginActionFb();
				}else{
					loginAction();
				}
			}else{
				// Invitation details from the deep link go to Login as extras, and they take
				// priority over the tutorial flag.
				if(isInvited){
					Intent i = new Intent(this, Login.class);
					i.putExtra("picture_id", pictureID);
					i.putExtra("user_name", invitingUserName);
					i.putExtra("group_id", invitingGroupId);
					i.putExtra("group_name", invitingGroupName);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}else if(isTutorial){
					Intent i = new Intent(this, Login.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}else{
					// A user with no stored login, no invitation and no tutorial flag goes to
					// Tutorial.
					Intent i = new Intent(this, Tutorial.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}

			}
		}
	}

	/**
	 * Hashes each signing certificate with the "SHA" digest and Base64-encodes it with flags 0.
	 * The last hash computed is returned, or null if lookup or hashing throws.
	 */
	public static String printKeyHash(Activity context) {
		String key = null;
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);

			Log.e("Package Name=", context.getApplicationContext().getPackageName());

			for (Signature signature : packageInfo.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				key = new String(Base64.encode(md.digest(), 0));

				Log.e("Key Hash=", key);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("Name not found", e1.toString());
		}

		catch (NoSuchAlgorithmException e) {
			Log.e("No such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}

		// With several signatures, only the last hash is returned, though each one is logged.
		return key;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clearing isRunning makes the pending doFinish from the splash thread do nothing, so no
		// login or next screen starts after the user leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isRunning = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loginAction(){

		String username = AppController.getUserPrefs()[0];
		String password = AppController.getUserPrefs()[1];

		// Offline here, no request is sent and no screen opens; the toast is the only feedback.
		if (!AppController.cd.isConnectingToInternet()) {
			AppController.ShowMassage(this, getString(R.string.error_internet));
			// Offline, routing is left to the next start of this screen.
			isRunning = true;

		} else {

			// The first two stored preferences are passed positionally as the task arguments.
			String[] arr = {username, password};
			UserProfile holder = new UserProfile();
			holder.setEmail(username);
			holder.setPlainPassword(password);


			(new CommonTask("login", arr, new CompleteListener() {
				
				@Override
				public void onRemoteErrorOccur(Object error) {
					Log.d("","login failure");
					AppController.spinnerStop();
					ErrorObj err =(ErrorObj) error;
					errorMsg = getResources().getString(R.string.loginFailure);
					if (err.getMessage().equalsIgnoreCase("Params missing")) {
						errorMsg = getResources().getString(R.string.loginFailureMsg);
					} else if (err.getMessage().equalsIgnoreCase("Login failed")) {
						errorMsg = getResources().getString(R.string.loginFailure);
					} else if (err.getMessage().equalsIgnoreCase("User not found")) {
						errorMsg = getResources().getString(R.string.user_not_found);
					} else if (err.getMessage().equalsIgnoreCase("Your reuest failed")) {
						errorMsg = getResources().getString(R.string.req_failed);
					}
					openLoginOnClose(AppController.popErrorMsg(errorMsg, SplashScreen.this));
					doFinish();
				}
				
				@Override
				public void onRemoteCallComplete(Object result) {
					AppController.spinnerStop();
					Log.d("", "login successfully");
					// The result is cast to User, which loginOK reads for profile fields, groups
					// and web-view settings.
					User userObj = (User) result;
					loginOK(userObj);

				}
				
			}, this)).execute();
			
		}
		
	}
	
	private void loginActionFb(){

		if (!AppController.cd.isConnectingToInternet()) {
			AppController.ShowMassage(this, getString(R.string.error_internet));
			// Offline, routing is left to the next start of this screen.
			isRunning = true;
		} else {

			// Sends the first two stored preferences to the "login_fb" task.
			String[] arr = {AppController.getUserPrefs()[0], AppController.getUserPrefs()[1]};
			(new CommonTask("login_fb", arr, new CompleteListener() {
				
				@Override
				public void onRemoteErrorOccur(Object error) {
					Log.d("","fb login failure");
					AppController.spinnerStop();
					ErrorObj err = (ErrorObj) error;
					errorMsg = getResources().getString(R.string.loginFailure);
					// "Unauthorized" is matched as a substring and opens Login with CLEAR_TOP in
					// place of this screen. "User not found" goes straight to Login without a
					// popup. Any other message shows a popup, and Login opens once it is closed.
					if (err.getMessage().equalsIgnoreCase("Access denied") || err.getMessage().contains("Unauthorized")) {
						errorMsg = getResources().getString(R.string.access_denied);
						Intent i = new Intent(SplashScreen.this, Login.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						// Finishes the splash screen; the popup branches leave it open under the
						// dialog.
						finish();
					}else if (err.getMessage().equalsIgnoreCase("Params missing")) {
						errorMsg = getResources().getString(R.string.loginFailureMsg);
						openLoginOnClose(AppController.popErrorMsg(errorMsg, SplashScreen.this));
						doFinish();
					} else if (err.getMessage().equalsIgnoreCase("Login failed")) {
						errorMsg = getResources().getString(R.string.loginFailure);
						openLoginOnClose(AppController.popErrorMsg(errorMsg, SplashScreen.this));
						doFinish();
					} else if (err.getMessage().equalsIgnoreCase("User not found")) {
						errorMsg = getResources().getString(R.string.user_not_found);
						Intent i = new Intent(SplashScreen.this, Login.class);
						// No popup is shown and this screen is not finished; errorMsg is set but
						// not displayed.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					} else if (err.getMessage().equalsIgnoreCase("Your reuest failed")) {
						errorMsg = getResources().getString(R.string.req_failed);
						openLoginOnClose(AppController.popErrorMsg(errorMsg, SplashScreen.this));
						doFinish();
					} else {
						// An unmatched message falls back to the generic failure text with the
						// same popup-then-Login behavior.
						openLoginOnClose(AppController.popErrorMsg(errorMsg, SplashScreen.this));
					}

				}
				
				@Override
				public void onRemoteCallComplete(Object result) {
					AppController.spinnerStop();
					Log.d("","fb login successfully");
						User userObj = (User) result;
						loginOK(userObj);
					
				}
				
			}, this)).execute();

		}

	}
	
	/** Once the login error shown is closed, Login opens so the user can sign in again. */
	private void openLoginOnClose(AlertDialog alert){
		// If popErrorMsg returns null, no listener is attached and Login does not open from here.
		if (alert != null) {
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Intent i = new Intent(SplashScreen.this, Login.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
	}

	/**
	 * Saves age and gender to the Parse installation, then routes by the user's groups. With no
	 * groups, the user goes to UserRegisteredActivity. With groups, the first group is sent as
	 * JSON to either WebViewDialogActivity or MainActivity.
	 */
	private void loginOK(User userObj){
		try {
			// Save new age
			ParseInstallation.getCurrentInstallation().put("age", userObj.getAge());

			// Save new gender
			ParseInstallation.getCurrentInstallation().put("gender",  userObj.getGender());
		} catch (Exception e) {
			Log.e("com.parse.push", "Parse error", e);
		}

		// Save the current Installation to Parse.
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				// On success the exception is null, so this logs completion either way.
				Log.e("com.parse.push", "profile saving done", e);
			}
		});

		// Checking for an empty list first ensures that getGroups().get(0) below has an element.
		if(userObj.getGroups().size() <= 0){
			Intent in = new Intent(this, UserRegisteredActivity.class);
			startActivity(in);
			finish();
		}else{

			// The web view opens only if the flag is set, the URL is non-empty, and the URL
			// differs, ignoring case, from the last visited one. So the same URL is not shown on
			// every launch.
			if(userObj.isShow_web_view() && !userObj.getWeb_view_url().isEmpty() && !userObj.getWeb_view_url().equalsIgnoreCase(AppController.getLastUrlVisited())){

				Intent in = new Intent(this, WebViewDialogActivity.class);
				in.putExtra("url", userObj.getWeb_view_url());
				in.putExtra("can_close", userObj.isCan_close_web_view());
				in.putExtra("groupMode", Constants.INTENT_EDIT);
				// Only the first group is passed, serialized with Gson.
				in.putExtra("groupData", new Gson().toJson(userObj.getGroups().get(0)));
				startActivity(in);
				finish();
			}else{
				Intent in = new Intent(this, MainActivity.class);
				in.putExtra("groupMode", Constants.INTENT_EDIT);
				in.putExtra("groupData", new Gson().toJson(userObj.getGroups().get(0)));
                // Forwards the flag read from the launch intent in onCreate; WebViewDialogActivity
                // does not receive it.
                in.putExtra("goToRequests", goToRequests);
				startActivity(in);
				finish();
			}
		}
	}

	private LocationClient mLocationClient;
	
	
	@Override
	public void onConnected(Bundle bundle) {
		// Updates are requested only after the client reports that it has connected, using the
		// request settings shared through AppController.
		mLocationClient.requestLocationUpdates(AppController.REQUEST, this);
	}

	@Override
	public void onDisconnected() {
		
	}

	

	@Override
	public void onLocationChanged(final Location location) {
		if(location != null){
			try{
				// Coordinates are stored on the UI thread; a null location is ignored.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppController.getInstance().setCoordinates(location.getLatitude(), location.getLongitude());
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}
	
	@Override
	protected void onResume() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
		}
		// Connects on each resume to pair with the disconnect in onPause, alongside the Facebook
		// activate and deactivate calls.
		mLocationClient.connect();
		
		// Log FaceBook
		AppEventsLogger.activateApp(this);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationClient != null)
			mLocationClient.disconnect();
		
		// Log FaceBook
		AppEventsLogger.deactivateApp(this);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		boolean result = false;
		// When offline, this returns false without checking Play Services, so GCM registration is
		// skipped for this launch.
		if(!AppController.cd.isConnectingToInternet()){
			AppController.ShowMassage(this, getString(R.string.error_internet));
		}else{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					// 9000 is the request code for the resolution dialog; the method still returns
					// false.
					GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
				} else {
					Log.i("GCM", "This device is not supported.");
					// When Play Services cannot be made available, the splash screen closes.
					finish();
				}
			}else{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID in the application's shared preferences.
	 */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Falls back to the context field when gcm was not set in onCreate.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Blocking network call, which is why this runs in doInBackground and not on
                    // the UI thread.
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    Log.i("GCM", "Device registered");
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    AppController.registerGoogleAfterLogin = true;
                    // The flag in AppController is set before the id is stored.
                    AppController.storeRegistrationId(getApplicationContext(), regid);
                } catch (IOException ex) {
                    // On IOException, nothing is stored and regid keeps its previous value.
                    msg = "Error :" + ex.getMessage();
                    Log.e("GCM", "Device not registered, exception= " + ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
}
