/*
 * Re-runs the stored login in the background and reports the outcome to whoever started this
 * screen. onCreate shows a spinner and calls loginToServer, which picks a task from the third
 * stored user preference. The login result callbacks end in loginOK or loginFailed, which set
 * RESULT_OK or RESULT_CANCELED and finish. Separately, onResume connects a LocationClient whose
 * updates are copied into AppController, and onPause disconnects it.
 */
package net.pelrolor.groupplan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.UserProfile;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;

public class ReLoginActivity extends Activity implements LocationListener, GooglePlayServicesClient.OnConnectionFailedListener, GooglePlayServicesClient.ConnectionCallbacks  {

	private String errorMsg = "";
	SharedPreferences prefLogin;
	private boolean isTutorial;
    private boolean goToRequests = false;
	/**
	 * Set true in onCreate and cleared on the first loginToServer call, so the login runs at most
	 * once per instance.
	 */
	private boolean isRunning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every exit path from loginToServer calls spinnerStop, so this spinner never outlives the
		// login attempt.
		AppController.spinnerStart(this);

		prefLogin = getApplicationContext().getSharedPreferences("PrefLogin", Context.MODE_PRIVATE);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		isRunning = true;

		Log.i("RELOGIN", "Start relogin");

			loginToServer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Without a third stored preference, the Login screen opens in place of a background login;
	 * that path sets no result and does not finish.
	 */
	private void loginToServer(){
		if(isRunning){
			isRunning = false;

			if(!TextUtils.isEmpty(AppController.getUserPrefs()[2])){
				// The match ignores case, so "f" also selects the "login_fb" task; any other
				// non-empty value uses "login".
				if(AppController.getUserPrefs()[2].equalsIgnoreCase("F")){
					loginActionFb();
				}else{
					loginAction();
				}
			}else{
				AppController.spinnerStop();
				Intent i = new Intent(this, Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	}

	private void loginAction(){

		String username = AppController.getUserPrefs()[0];
		String password = AppController.getUserPrefs()[1];

		// With no connection, no request is sent; the caller gets RESULT_CANCELED straight away.
		if (!AppController.cd.isConnectingToInternet()) {
			AppController.ShowMassage(this, getString(R.string.error_internet));
			AppController.spinnerStop();
			setResult(RESULT_CANCELED);
			finish();

		} else {

			// The first two stored preferences are passed positionally as the task arguments.
			String[] arr = {username, password};
			UserProfile holder = new UserProfile();
			holder.setEmail(username);
			holder.setPlainPassword(password);


			(new CommonTask("login", arr, new CompleteListener() {

				@Override
				public void onRemoteErrorOccur(Object error) {
					Log.e("RELOGIN", "login failure");
					ErrorObj err = (ErrorObj) error;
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
					loginFailed();
				}

				@Override
				public void onRemoteCallComplete(Object result) {
					// loginOK also stops the spinner, so it is stopped twice on this path.
					AppController.spinnerStop();
					Log.d("", "login successfully");
					loginOK();

				}

			}, this)).execute();

		}

	}

	private void loginActionFb(){
		if (!AppController.cd.isConnectingToInternet()) {
			AppController.ShowMassage(this, getString(R.string.error_internet));
			AppController.spinnerStop();
			setResult(RESULT_CANCELED);
			finish();
		} else {

			String[] arr = {AppController.getUserPrefs()[0], AppController.getUserPrefs()[1]};
			(new CommonTask("login_fb", arr, new CompleteListener() {

				// Uses the same message-to-resource mapping as the plain login.
				@Override
				public void onRemoteErrorOccur(Object error) {
					Log.e("RELOGIN", "fb login failure");
					ErrorObj err = (ErrorObj) error;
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
					loginFailed();
				}

				@Override
				public void onRemoteCallComplete(Object result) {
					Log.i("RELOGIN", "fb login successfully");
					loginOK();
				}

			}, this)).execute();

		}
	}

	/**
	 * The caller gets RESULT_OK with no data; the result object from the task is not passed on.
	 */
	private void loginOK(){
		AppController.spinnerStop();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * errorMsg must already hold the text set by the error callback, because it is shown before
	 * the screen finishes.
	 */
	private void loginFailed(){
		AppController.spinnerStop();
		AppController.popErrorMsg(errorMsg, this);
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Created lazily in onResume and reused across later resumes.
	 */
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
		if (location != null) {
			try {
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
		// Connecting on each resume pairs with the disconnect in onPause, so updates run only
		// while this screen is in the foreground.
		mLocationClient.connect();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationClient != null)
			mLocationClient.disconnect();
	}



}
