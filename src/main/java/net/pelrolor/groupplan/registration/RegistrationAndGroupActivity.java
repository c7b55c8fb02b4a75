/*
 * Runs the sign-up screen, which collects name, email, password, gender, birth date and a group
 * size, validates them, and then registers the user and a group in one "signupandgroup"
 * CommonTask. When that task succeeds, the activity logs in with email and password ("login") or
 * with the Facebook id and token ("login_fb"), then opens UserRegisteredActivity or MainActivity.
 * In Facebook mode the intent carries a JSON profile that prefills the form, and holder() merges
 * the form back into it. Two sources write coordinates into AppController: a one-shot MyLocation
 * request from onCreate, and LocationClient updates between onResume and onPause. registerToServer
 * reads those coordinates when it sends. The static DatePickerFragment writes the chosen birth
 * date and age straight into this activity's fields.
 */
package net.pelrolor.groupplan.registration;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import io.branch.referral.Branch;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.model.UserProfile;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;
import net.pelrolor.groupplan.utils.ExtendedNumberPicker;
import net.pelrolor.groupplan.utils.MyLocation;

/**
 * This is the activity which takes the user information like name, sex, age
 * etc. It also opens the number picker to ask the group members number.
 */

public class RegistrationAndGroupActivity extends CustomActivity implements
		LocationListener,
		GooglePlayServicesClient.OnConnectionFailedListener,
		GooglePlayServicesClient.ConnectionCallbacks {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String TAG = AppController.class.getSimpleName();
	private EditText userNameEt, userMailEt, passwordEt;
	private TextView birthEdt, maleTxt, femaleTxt;
	/**
	 * Holds the message last set by validation or by a remote error handler; registrationAction
	 * shows it when checkInputAvailable returns false.
	 */
	String errorMsg = "";
	/**
	 * A value of 0 means no gender icon has been tapped; onClick sets User.FEMALE or User.MALE,
	 * and a 0 gender in the built profile fails validation.
	 */
	private int gender = 0;
	/**
	 * Whole years from getAgeFromDob, set from the Facebook birth date or the date picker; 0 means
	 * no date yet, and validation refuses 0 and anything under 18.
	 */
	private int ageYears = 0;
	/**
	 * Read from the "signupMode" extra; Constants.INTENT_FACEBOOK_SIGNUP switches holder(), the
	 * JSON body and which login runs after signup.
	 */
	private int signUpMode = 0;
	private LocationClient mLocationClient;
	/**
	 * Only assigned in Facebook mode, from the "fbJSONData" extra; holder(), registerToServer and
	 * loginActionFb read it in that mode.
	 */
	UserProfile userProfile = null;
	/**
	 * Mirrors the number picker and starts at 3 to match the picker's initial value; sent as the
	 * second task argument.
	 */
	private int num_members = 3;
	private String invitingGroupID = ""; // reuglar group or branch
	/**
	 * Becomes true only when a non-empty "group_id" extra arrives, and is cleared again after a
	 * failed signup.
	 */
	private boolean isInvited = false;
	private LinearLayout selectGroupMembLay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_group);
		getUiComponents();
		MyLocation loc = new MyLocation();
		// The result arrives in locationResult, which stores the coordinates in AppController and
		// may ask to turn on GPS; 5000 is passed through to MyLocation unchanged.
		loc.getLocation(this, locationResult, 5000);
		// logEventsEverywhere uses this logger; it exists long before any login can finish,
		// because logins start only from a button press.
		logger = AppEventsLogger.newLogger(this);
	}

	/**
	 * Binds the views and configures the group-size picker. It also reads the intent extras that
	 * decide invited mode and Facebook mode, and prefills the form in Facebook mode.
	 */
	private void getUiComponents() {
		userNameEt = (EditText) findViewById(R.id.nameEdt);
		userMailEt = (EditText) findViewById(R.id.mailEdt);
		passwordEt = (EditText) findViewById(R.id.editPassword);
		birthEdt = (TextView) findViewById(R.id.birthDayEdt);
		maleTxt = (TextView) findViewById(R.id.maleTx);
		femaleTxt = (TextView) findViewById(R.id.femaleTx);
		selectGroupMembLay = (LinearLayout) findViewById(R.id.select_num_peopleLinLay);
		// These four ids are the ones handled in onClick.
		setTouchNClick(R.id.femaleTx);
		setTouchNClick(R.id.maleTx);
		setTouchNClick(R.id.bdayRel);
		setTouchNClick(R.id.btnSignUp_);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.register_));

		ExtendedNumberPicker numberPicker = (ExtendedNumberPicker) findViewById(R.id.numberpicker);
		// The picker offers 2 to 4 members, and with wrapping on, scrolling past 4 returns to 2.
		numberPicker.setMaxValue(4);
		numberPicker.setMinValue(2);
		numberPicker.setValue(3);
		numberPicker.setWrapSelectorWheel(true);
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				num_members = newVal;
			}
		});

		Bundle b = getIntent().getExtras();
		if (b != null) {
			invitingGroupID = getIntent().getStringExtra("group_id");
			Log.i("branch", "Register. Group id: " + invitingGroupID);
			// An invited user joins an existing group, so the size picker is hidden; num_members
			// then stays at 3 and is still sent.
			if (invitingGroupID != null && !invitingGroupID.equals("")) {
				selectGroupMembLay.setVisibility(View.GONE);
				isInvited = true;
			}
			signUpMode = getIntent().getIntExtra("signupMode", 0);
			if (signUpMode == Constants.INTENT_FACEBOOK_SIGNUP) {
				/* facebook use */
				String jsonMyObject = getIntent().getStringExtra("fbJSONData");
				// Hiding the password field also makes checkInputAvailable skip the
				// password-length rule, since that rule only applies while the field is visible.
				userProfile = new Gson().fromJson(jsonMyObject,
						UserProfile.class);
				passwordEt.setVisibility(View.GONE);
				userNameEt.setText(userProfile.getUser().getName());
				userMailEt.setText(userProfile.getEmail());
				// Only the icon is set here. The gender field stays 0 until the user taps one, and
				// until then holder() takes the profile's gender.
				if (userProfile.getUser().getGender() == User.FEMALE) {
					femaleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.female_set, 0, 0);
				} else {
					maleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.male_set, 0, 0);
				}
				// The birth date is shown as dd/MM/yyyy, and its year, month and day go to
				// getAgeFromDob so that ageYears passes validation without using the picker.
				if (userProfile.getBirthDate() != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					String bdate = sdf.format(userProfile.getBirthDate());
					birthEdt.setText("" + bdate);
					Calendar c = Calendar.getInstance();
					c.setTime(userProfile.getBirthDate());
					ageYears = getAgeFromDob(c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
			}
		}
	}

	/**
	 * Builds the profile used for signup from the current form fields. It is called anew at each
	 * use (validation, JSON building, login, saving prefs), so every call re-reads the field text.
	 * Type and role are fixed at 2.
	 */
	private UserProfile holder() {
		UserProfile dataHolder = new UserProfile();
		dataHolder.setFacebook_access_token("");
		dataHolder.setFacebookUid("");
		dataHolder.setType(2);
		dataHolder.setPlainPassword(getEditedText(passwordEt));
		dataHolder.setEmail(getEditedText(userMailEt));
		User user = new User();
		user.setRole(2);
		user.setName(getEditedText(userNameEt));
		user.setAge(ageYears);
		user.setGender(gender);
		user.setProfilePic("");
		dataHolder.setUser(user);
		if (signUpMode == Constants.INTENT_FACEBOOK_SIGNUP) {
			// In Facebook mode the form-built profile is dropped and the one parsed from the
			// intent is used. Because dataHolder then refers to userProfile itself, these setters
			// change userProfile too. Email and age are taken from the form only when the profile's
			// value is empty or 0, gender when the user tapped one, and the name always.
			dataHolder = userProfile;
			if (TextUtils.isEmpty(dataHolder.getEmail())) {
				dataHolder.setEmail(getEditedText(userMailEt));
			}
			if (dataHolder.getUser().getAge() == 0) {
				dataHolder.getUser().setAge(ageYears);
			}
			if (gender != 0) {
				dataHolder.getUser().setGender(gender);
			}
			dataHolder.getUser().setName(getEditedText(userNameEt));
		}
		return dataHolder;
	}

	/**
	 * Returns the field's text, with a null replaced by the empty string so that later length and
	 * indexOf calls on the result work.
	 */
	private String getEditedText(EditText edt) {
		String s = edt.getText().toString();
		if (s == null) {
			s = "";
		}
		return s;
	}

	// escapes backslashes and quotes so the value can sit inside a JSON string
	private static String escapeJson(String value) {
		// Backslashes are doubled before quotes are escaped; in the reverse order, the backslash
		// added before each quote would be doubled again. For example, a"b becomes a\"b and a\b
		// becomes a\\b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Validates a freshly built profile first, then checks connectivity, and only then calls
	 * registerToServer, which builds the profile again. A validation failure shows errorMsg
	 * instead.
	 */
	private void registrationAction() {
		// this function checks and registers the user to System
		if (checkInputAvailable(holder())) {
			if (!AppController.cd.isConnectingToInternet()) {
				AppController.ShowMassage(this,
						getString(R.string.error_internet));
			} else {
				registerToServer();
			}
		} else {
			AppController.popErrorMsg(errorMsg, this);
		}
	}

	/**
	 * Rules are checked in a fixed order and the first one that fails sets errorMsg: name, email
	 * length, '@', password, gender, then age. For example, "a@b" has length 3 and so fails with
	 * mailAddrError before the '@' check is reached. The age rules read ageYears, not the
	 * profile's age.
	 */
	private boolean checkInputAvailable(UserProfile holder) {
		/**
		 * the function checks the input string with correct syntax
		 */
		boolean retVal = true;
		// The '@' position is computed before any rule runs, but it is only consulted after the
		// name and length checks pass.
		int index = holder.getEmail().indexOf("@");
		if (TextUtils.isEmpty(holder.getUser().getName())) {
			errorMsg = getResources().getString(R.string.nameEmptyError);
			retVal = false;
		} else if (holder.getEmail().length() < 4) {
			errorMsg = getResources().getString(R.string.mailAddrError);
			retVal = false;
		} else if (index == -1) {
			errorMsg = getResources().getString(R.string.mailAddrFormatError);
			retVal = false;
		} else if (passwordEt.getVisibility() == View.VISIBLE
				&& holder.getPlainPassword().length() < 4) {
			errorMsg = getResources()
					.getString(R.string.passwordShortLenError);
			retVal = false;
		} else if (holder.getUser().getGender() == 0) {
			errorMsg = getResources().getString(R.string.genderEmptyError);
			retVal = false;
		} else if (ageYears <= 0) {
			errorMsg = getResources().getString(R.string.bDateEmptyError);
			retVal = false;
		} else if (ageYears < 18) {
			errorMsg = getResources().getString(R.string.error_age);
			retVal = false;
		}
		return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the signup JSON by string concatenation. Email and password pass through escapeJson,
	 * while the name is URL-encoded as UTF-8, so "Ana María" is sent as "Ana+Mar%C3%ADa". Sex and
	 * age go as quoted strings. If the encoding throws, registerJson stays empty.
	 */
	private void registerToServer() {
		UserProfile dataHolder = holder();
		String registerJson = "";
		// The Facebook body carries facebook_uid and facebook_access_token in place of
		// plainPassword.
		if (signUpMode == Constants.INTENT_FACEBOOK_SIGNUP) {
			try {
				registerJson = "{" + "\"email\":" + "\""
						+ escapeJson(dataHolder.getEmail()) + "\"," + "\"facebook_uid\":"
						+ "\"" + userProfile.getFacebookUid() + "\","
						+ "\"facebook_access_token\":" + "\""
						+ userProfile.getFacebook_access_token() + "\","
						+ "\"google_reg_id\":" + "\""
						+ AppController.getRegistrationId(getApplicationContext())
						+ "\"" + "," + "\"user\":" + "{" + "\"name\":" + "\""
						+ URLEncoder.encode(dataHolder.getUser().getName(), "UTF-8")
						+ "\"," + "\"sex\":" + "\""
						+ dataHolder.getUser().getGender() + "\"," + "\"age\":"
						+ "\"" + dataHolder.getUser().getAge() + "\","
						+ "\"profile_pic\":" + "\""
						+ dataHolder.getUser().getProfilePic() + "\"" + "}" + "}";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			try {
				registerJson = "{" + "\"email\":" + "\""
						+ escapeJson(dataHolder.getEmail()) + "\"," + "\"plainPassword\":"
						+ "\"" + escapeJson(dataHolder.getPlainPassword()) + "\","
						+ "\"google_reg_id\":" + "\""
						+ AppController.getRegistrationId(getApplicationContext())
						+ "\"," + "\"user\":" + "{" + "\"name\":" + "\""
						+ URLEncoder.encode(dataHolder.getUser().getName(), "UTF-8")
						+ "\"," + "\"sex\":" + "\""
						+ dataHolder.getUser().getGender() + "\"," + "\"age\":"
						+ "\"" + dataHolder.getUser().getAge() + "\","
						+ "\"profile_pic\":" + "\""
						+ dataHolder.getUser().getProfilePic() + "\"" + "}" + "}";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Passes five arguments: JSON, member count, latitude, longitude, and a group id that is
		// null unless the user is invited.
		String[] arr = { registerJson, Integer.toString(num_members),
				Double.toString(AppController.getInstance().getLatitude()),
				Double.toString(AppController.getInstance().getLongitude()),
				null };
		if (isInvited) {
			arr = new String[] { registerJson, Integer.toString(num_members),
					Double.toString(AppController.getInstance().getLatitude()),
					Double.toString(AppController.getInstance().getLongitude()),
					invitingGroupID };
		}
		// The spinner started here is stopped at the start of both callbacks.
		AppController.spinnerStart(this);
		new CommonTask("signupandgroup", arr, new CompleteListener() {

			@Override
			public void onRemoteErrorOccur(Object error) {
				Log.d("", "signup failure");
				AppController.spinnerStop();
				ErrorObj err = (ErrorObj) error;
				errorMsg = getResources().getString(R.string.signupFailure);
				// Server messages are matched ignoring case. A message matching none of these
				// leaves errorMsg as signupFailure without showing a dialog.
				if (err.getMessage().equalsIgnoreCase("form has errors")) {
					errorMsg = getResources()
							.getString(R.string.dataInvalidError);
					AppController.popErrorMsg(errorMsg,
							RegistrationAndGroupActivity.this);
				} else if (err.getMessage().equalsIgnoreCase("already exists")) {
					if (signUpMode == Constants.INTENT_FACEBOOK_SIGNUP) {
						setResult(22);
						loginActionFb();
					} else {
						errorMsg = getResources().getString(
								R.string.signupAlready);
						AppController.popErrorMsg(errorMsg,
								RegistrationAndGroupActivity.this);
					}
				} else if (err.getMessage().equalsIgnoreCase(
						"Your reuest failed")) {
					errorMsg = getResources().getString(R.string.req_failed);
					AppController.popErrorMsg(errorMsg,
							RegistrationAndGroupActivity.this);
				}
				// On any signup failure while invited, a group-full message is shown as well.
				// isInvited is then cleared, so a retry sends a null group id.
				if (isInvited) {
					AppController
							.popErrorMsg("Ha sido imposible entrar en el grupo, parece que está lleno. Entra y crea tu propio grupo.",
									RegistrationAndGroupActivity.this);
					isInvited = false;
				}
			}

			@Override
			public void onRemoteCallComplete(Object result) {
				AppController.spinnerStop();
				Log.d("", "signup successfully, result: " + result.toString());
				// After a successful signup, login goes by mode: Facebook credentials from
				// userProfile, or email and password re-read by holder().
				setResult(22);
				if (signUpMode == Constants.INTENT_FACEBOOK_SIGNUP) {
					loginActionFb();
				} else {
					loginAction();
				}
			}
		}, this).execute();
	}

	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {

		case R.id.bdayRel:
			DialogFragment picker = new DatePickerFragment();
			picker.show(getSupportFragmentManager(), "datePicker");
			break;

		// Each gender tap sets one icon to "set" and the other to "unset", so only the latest
		// choice looks selected.
		case R.id.femaleTx:
			femaleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.female_set, 0, 0);
			maleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.male_unset, 0, 0);
			gender = User.FEMALE;
			break;

		case R.id.maleTx:
			maleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.male_set, 0, 0);
			femaleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.female_unset, 0, 0);
			gender = User.MALE;
			break;

		case R.id.btnSignUp_:
			// The keyboard is hidden before validation so that an error dialog is not covered.
			AppController.hideSoftKeyboard(this);
			registrationAction();
			break;

		default:
			break;
		}
	}

	/**
	 * Static dialog fragment that reaches the activity through getActivity() and writes its
	 * birthEdt, ageYears and errorMsg fields directly. The dialog opens on the same day and month
	 * 18 years back from today.
	 */
	public static class DatePickerFragment extends DialogFragment {
		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		private int Year = 0, month = 0, day = 0;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Default to the date 18 years ago
			final Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, -18);
			Year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(),
					dateSetListener,
					Year, month, day);
		}

		// the callback received when the user "sets" the Date in the
		// DatePickerDialog
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The chosen date is only applied while the picker view is shown.
				if (view.isShown()) {
					RegistrationAndGroupActivity activity = (RegistrationAndGroupActivity) getActivity();
					Calendar c = Calendar.getInstance();
					// The date is read back from the Calendar so that Year, month and day hold the
					// values the Calendar settled on.
					c.set(year, monthOfYear, dayOfMonth);
					Year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);
					String bdate = sdf.format(c.getTime());
					activity.birthEdt.setText("" + bdate);
					// An age under 18 shows the error at once; checkInputAvailable refuses it
					// again on submit.
					activity.ageYears = activity.getAgeFromDob(Year, month, day);
					if (activity.ageYears < 18) {
						activity.errorMsg = getResources().getString(R.string.error_age);
						AppController.popErrorMsg(activity.errorMsg,
								activity);
					}
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// The client is created once and reconnected on every resume; onPause disconnects it, and
		// onConnected starts the updates with AppController.REQUEST.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
		}
		mLocationClient.connect();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	/**
	 * Takes a 0-based Calendar month. It subtracts the birth year from the current year, then
	 * moves the birth date forward by that many years; if that birthday is still ahead, it
	 * subtracts one. For example, with birth month 5 in a year 30 years back and today in month 3,
	 * the result is 30 - 1 = 29. On the birthday itself, today (which carries the current time) is
	 * not before midnight of that day, so the new age counts.
	 */
	private int getAgeFromDob(int bYear, int bMonth, int bDate) {
		Calendar dateOfYourBirth = new GregorianCalendar(bYear, bMonth,
				bDate);
		// Create a calendar object with today date. Warning: this is today's
		// date
		Calendar today = Calendar.getInstance();
		// Get age based on year
		int yourAge = (today.get(Calendar.YEAR) - dateOfYourBirth
				.get(Calendar.YEAR));

		// Add the tentative age to the date of birth to get this year's
		// birthday
		dateOfYourBirth.add(Calendar.YEAR, yourAge);

		// If this year's birthday has not happened yet, subtract one from age
		if (today.before(dateOfYourBirth)) {
			yourAge--;
		}
		return yourAge;
	}

	/**
	 * Logs in with the email and password from the form, calling holder() again for each value
	 * needed.
	 */
	private void loginAction() {
		String[] arr = { holder().getEmail(), holder().getPlainPassword() };
		AppController.spinnerStart(this);
		new CommonTask("login", arr, new CompleteListener() {

			@Override
			public void onRemoteErrorOccur(Object error) {
				Log.d("", "login failure");
				AppController.spinnerStop();
				ErrorObj err = (ErrorObj) error;
				errorMsg = getResources().getString(R.string.loginFailure);
				if (err.getMessage().equalsIgnoreCase("Params missing")) {
					errorMsg = getResources().getString(
							R.string.loginFailureMsg);
				} else if (err.getMessage().equalsIgnoreCase("Login failed")) {
					errorMsg = getResources().getString(R.string.loginFailure);
				} else if (err.getMessage().equalsIgnoreCase("User not found")) {
					errorMsg = getResources().getString(R.string.user_not_found);
				} else if (err.getMessage().equalsIgnoreCase(
						"Your reuest failed")) {
					errorMsg = getResources().getString(R.string.req_failed);
				}
				AppController.popErrorMsg(errorMsg, RegistrationAndGroupActivity.this);
			}

			@Override
			public void onRemoteCallComplete(Object result) {
				AppController.spinnerStop();
				Log.d("", "login successfully");
				User userObj = (User) result;
				/* saves the user data in preferences */
				AppController.saveUserPrefs(holder().getEmail(), holder()
						.getPlainPassword(), "N", userObj.getName());
				// This path always opens UserRegisteredActivity in create-new mode, and unlike the
				// Facebook path it sends no analytics events.
				Intent in = new Intent(RegistrationAndGroupActivity.this,
						UserRegisteredActivity.class);
				in.putExtra("groupMode", Constants.INTENT_CREATNEW);
				startActivity(in);
				finish();
			}
		}, this).execute();
	}

	/**
	 * Logs in with the Facebook uid and token from userProfile; success or failure decides where
	 * the user goes next.
	 */
	private void loginActionFb() {
		String[] arr = { userProfile.getFacebookUid(),
				userProfile.getFacebook_access_token() };
		AppController.spinnerStart(this);
		new CommonTask("login_fb", arr, new CompleteListener() {

			@Override
			public void onRemoteErrorOccur(Object error) {
				Log.d("", "fb login failure");
				AppController.spinnerStop();
				ErrorObj err = (ErrorObj) error;
				errorMsg = getResources().getString(R.string.loginFailure);
				if (err.getMessage().equalsIgnoreCase("Params missing")) {
					errorMsg = getResources().getString(
							R.string.loginFailureMsg);
					AppController.popErrorMsg(errorMsg, RegistrationAndGroupActivity.this);
				} else if (err.getMessage().equalsIgnoreCase("Login failed")) {
					errorMsg = getResources().getString(R.string.loginFailure);
					AppController.popErrorMsg(errorMsg, RegistrationAndGroupActivity.this);
				} else if (err.getMessage().equalsIgnoreCase("User not found")) {
					errorMsg = getResources().getString(R.string.user_not_found);
					AppController.popErrorMsg(errorMsg, RegistrationAndGroupActivity.this);
				} else if (err.getMessage().equalsIgnoreCase("Access denied") ||
						err.getMessage().contains("Unauthorized")) {
					errorMsg = getResources().getString(R.string.access_denied);
					Intent i = new Intent(RegistrationAndGroupActivity.this,
                            SplashScreen.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else if (err.getMessage().equalsIgnoreCase("Your reuest failed")) {
					errorMsg = getResources().getString(R.string.req_failed);
					AppController.popErrorMsg(errorMsg, RegistrationAndGroupActivity.this);
				}
			}

			@Override
			public void onRemoteCallComplete(Object result) {
				AppController.spinnerStop();
				Log.d("", "fb login successfully");
				User userObj = (User) result;
				/* saves the user data in preferences */
				AppController.saveUserPrefs(userProfile.getFacebookUid(),
						userProfile.getFacebook_access_token(), "F",
						userObj.getName());
				// Analytics are sent before navigation, while the activity and its logger are
				// still active.
				logEventsEverywhere(userObj);
				// A user who already has a group opens MainActivity in edit mode with the first
				// group as JSON; otherwise UserRegisteredActivity opens to create one.
				if (userObj.getGroups().size() > 0) {
					Intent in = new Intent(RegistrationAndGroupActivity.this,
							MainActivity.class);
					in.putExtra("groupMode", Constants.INTENT_EDIT);
					in.putExtra("groupData",
							new Gson().toJson(userObj.getGroups().get(0)));
					startActivity(in);
					finish();
				} else {
					Intent in = new Intent(RegistrationAndGroupActivity.this,
							UserRegisteredActivity.class);
					in.putExtra("groupMode", Constants.INTENT_CREATNEW);
					startActivity(in);
					finish();
				}
			}
		}, this).execute();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.requestLocationUpdates(AppController.REQUEST, this);
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (location != null) {
			try {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppController.getInstance().setCoordinates(
								location.getLatitude(), location.getLongitude());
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
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	/**
	 * Asks in Spanish whether to turn on GPS. "Si" opens the system location-source settings, and
	 * "No" just closes the dialog; the dialog cannot be cancelled by pressing back.
	 */
	private void show_gps_dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Localización");
		builder.setMessage("Activar el GPS?")
				.setCancelable(false)
				.setPositiveButton("Si",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsOptionsIntent);
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private AppEventsLogger logger;

	/**
	 * Callback for the one-shot MyLocation request made in onCreate. It stores a non-null fix in
	 * loc_ and writes it to AppController on the UI thread, and shows the GPS dialog when
	 * showDialog is true.
	 */
	MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

		@Override
		public void gotLocation(Location location, boolean showDialog) {
			Log.e("Current Location", location + "");
			if (location != null) {
				loc_ = location;
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppController.getInstance().setCoordinates(
									loc_.getLatitude(), loc_.getLongitude());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (showDialog) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The callback can arrive after the activity has started finishing, so the
						// dialog is only shown while it has not.
						if (!isFinishing()) {
							show_gps_dialog();
						}
					}
				});
			}
		}
	};
	/**
	 * Holds the latest MyLocation fix; the posted Runnable reads it when it runs.
	 */
	Location loc_ = null;
	private boolean isCityUpdated = false;

	/**
	 * Walks NumberPicker's declared fields for the private mSelectionDivider and replaces it with
	 * a ColorDrawable of the given color. If no field has that name, nothing changes, and
	 * reflection errors are only printed.
	 */
	private void setDividerColor(NumberPicker picker, int color) {
		java.lang.reflect.Field[] pickerFields = NumberPicker.class
				.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					ColorDrawable colorDrawable = new ColorDrawable(color);
					pf.set(picker, colorDrawable);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Records a completed Facebook registration in several places: fields on the Parse
	 * installation, a Parse UserProfile object, and events to ParseAnalytics, Branch, the Facebook
	 * logger and Flurry. If the user has a group, it logs either a group-entered event (when
	 * invited) or a group-registered event with a GroupProfile object. Each installation put is
	 * wrapped so that a failure is only logged.
	 */
	private void logEventsEverywhere(User registeredUser) {
		try {
			ParseInstallation.getCurrentInstallation().put("age",
					registeredUser.getAge());
			ParseInstallation.getCurrentInstallation().put("gender",
					registeredUser.getGender());
			ParseInstallation.getCurrentInstallation().put("id",
					registeredUser.getId());
		} catch (Exception e) {
			Log.e("com.parse.push", "Parse error", e);
		}
		ParseObject pob = ParseObject.create("UserProfile");
		pob.put("age", registeredUser.getAge());
		pob.put("gender", registeredUser.getGender());
		pob.put("userName", registeredUser.getName());
		pob.put("userId", registeredUser.getId());
		pob.put("registrationDate", new Date());
		if (AppController.getUserCountry() != null) {
			pob.put("country", AppController.getUserCountry());
		}
		pob.saveInBackground();
		Map<String, String> dimensions = new HashMap<String, String>();
		dimensions.put("age", String.valueOf(registeredUser.getAge()));
		dimensions.put("gender", registeredUser.getGenderString());
		dimensions.put("name", registeredUser.getName());
		dimensions.put("user_id", String.valueOf(registeredUser.getId()));
		// Unlike the Parse objects, this map takes the country even when it is null.
		dimensions.put("country", AppController.getUserCountry());
		ParseAnalytics.trackEventInBackground("USER_REGISTERED", dimensions);
		Branch branch = Branch.getInstance(getApplicationContext());
		branch.userCompletedAction("USER_REGISTERED");
		logger.logEvent("USER_REGISTERED");
		Map<String, String> analytics = new HashMap<String, String>();
		analytics.put("user_gender", String.valueOf(registeredUser.getGender()));
		FlurryAgent.logEvent("REGISTERED", analytics);

		// Only the first group in the list is recorded.
		if (registeredUser.getGroups().size() > 0) {
			Group reg_group = registeredUser.getGroups().get(0);
			try {
				ParseInstallation.getCurrentInstallation().put("groupId",
						reg_group.getId());
				ParseInstallation.getCurrentInstallation().put("groupType",
						reg_group.getGroup_type());
				ParseInstallation.getCurrentInstallation().put("numMembers",
						reg_group.getNum_members());
			} catch (Exception e) {
				Log.e("com.parse.push", "Parse error", e);
			}
			// Invited users are marked as not owners, while users who created a new group are
			// marked as owners.
			if (isInvited) {
				logger.logEvent("USER_ENTERED_GROUP");
				branch.userCompletedAction("USER_ENTERED_GROUP");
				Map<String, String> entered_params = new HashMap<String, String>();
				entered_params.put("userId",
						String.valueOf(registeredUser.getId()));
				entered_params.put("groupId", String.valueOf(reg_group.getId()));
				entered_params.put("groupName", reg_group.getName());
				ParseAnalytics.trackEventInBackground("USER_ENTERED_GROUP",
						entered_params);
				try {
					ParseInstallation.getCurrentInstallation().put("owner",
							false);
				} catch (Exception e) {
					Log.e("com.parse.push", "Parse error", e);
				}
			} else {
				logger.logEvent("GROUP_REGISTERED");
				branch.userCompletedAction("GROUP_REGISTERED");
				Map<String, String> group_params = new HashMap<String, String>();
				group_params.put("groupId", String.valueOf(reg_group.getId()));
				group_params.put("groupType",
						String.valueOf(reg_group.getGroup_type()));
				group_params.put("numMembers",
						String.valueOf(reg_group.getNum_members()));
				group_params.put("groupName", reg_group.getName());
				if (AppController.getUserCountry() != null) {
					group_params.put("country", AppController.getUserCountry());
				}
				ParseAnalytics.trackEventInBackground("GROUP_REGISTERED",
						group_params);
				ParseObject gob = ParseObject.create("GroupProfile");
				gob.put("groupName", reg_group.getName());
				gob.put("numMembers", reg_group.getNum_members());
				gob.put("ownerId", registeredUser.getId());
				gob.put("type", reg_group.getGroup_type());
				gob.put("creationDate", new Date());
				if (AppController.getUserCountry() != null) {
					gob.put("country", AppController.getUserCountry());
				}
				gob.saveInBackground();
				try {
					ParseInstallation.getCurrentInstallation().put("owner",
							true);
				} catch (Exception e) {
					Log.e("com.parse.push", "Parse error", e);
				}
			}
		}
		// A single background save at the end sends every installation field put above.
		ParseInstallation.getCurrentInstallation().saveInBackground(
				new SaveCallback() {

					@Override
					public void done(ParseException e) {
						Log.e("com.parse.push", "profile saving done", e);
					}
				});
	}
}
