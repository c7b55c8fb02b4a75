/*
 * Runs a sign-up form for either an email/password account or one prefilled from Facebook profile
 * JSON passed in the launching intent, then registers the user and logs them in. getUiComponents
 * fills the form, clicks set gender and birth date (the nested picker writes ageYears back into
 * the activity), and the sign-up button goes through registrationAction, which validates holder()
 * before registerToServer. registerToServer sends a hand-built JSON string in a "signup"
 * CommonTask, whose success (or, in Facebook mode, an "already exists" error) chains into
 * loginAction or loginActionFb, which open the next screen. The fields gender, ageYears,
 * signUpMode, userProfile and errorMsg are shared across all these steps. While the screen is
 * resumed, location updates push coordinates into AppController.
 */
package net.pelrolor.groupplan.registration;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.model.UserProfile;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;

public class RegistrationActivity extends CustomActivity 
	implements LocationListener, GooglePlayServicesClient.OnConnectionFailedListener, GooglePlayServicesClient.ConnectionCallbacks {
	
	public static final String TAG = AppController.class.getSimpleName();
	
	/**
	 * Text of the last validation or server error; written by checkInputAvailable, the task
	 * callbacks and the date picker, then shown through AppController.popErrorMsg.
	 */
	String errorMsg = "";
	
	private EditText userNameEt;
	private EditText userMailEt;
	private EditText passwordEt;
	private TextView birthEdt;
	private TextView maleTxt;
	private TextView femaleTxt;
	
	/**
	 * Zero means no gender chosen yet; it becomes User.FEMALE or User.MALE only through a click in
	 * onClick, and checkInputAvailable rejects zero.
	 */
	private int gender = 0;
	/**
	 * Whole years from getAgeFromDob; it stays 0 until a birth date is prefilled or picked, and
	 * validation reads 0 or less as a missing birth date.
	 */
	private int ageYears = 0;
	/**
	 * Read from the "signupMode" extra with default 0; every Facebook/password branch in this
	 * class compares it with Constants.INTENT_FACEBOOK_SIGNUP.
	 */
	private int signUpMode = 0;
	
	/**
	 * Set only in Facebook mode from the intent JSON; the Facebook branches of holder,
	 * registerToServer and loginActionFb all read it.
	 */
	UserProfile userProfile = null;
	
	/**
	 * Created lazily in onResume, connected there on every resume and disconnected in onPause.
	 */
	private LocationClient mLocationClient;

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_registration);
		
		// Must run after setContentView, because every findViewById here needs the inflated
		// layout.
		getUiComponents();
	}

	private void getUiComponents()
	{
		userNameEt = (EditText) findViewById(R.id.nameEdt);
		userMailEt = (EditText) findViewById(R.id.mailEdt);
		passwordEt = (EditText) findViewById(R.id.editPassword);
		
		birthEdt = (TextView) findViewById(R.id.birthDayEdt);
		
		maleTxt = (TextView) findViewById(R.id.maleTx);
		femaleTxt = (TextView) findViewById(R.id.femaleTx);
		
		// These are the view ids that onClick switches on; other views do not reach it.
		setTouchNClick(R.id.femaleTx);
		setTouchNClick(R.id.maleTx);
		
		setTouchNClick(R.id.bdayRel);
		
		setTouchNClick(R.id.btnSignUp_);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.register_));
		
		Bundle b = getIntent().getExtras();
		// Extras are checked first so that the Facebook JSON is read only when the intent actually
		// carried data.
		if(b!=null)
		{
			signUpMode =  getIntent().getIntExtra("signupMode", 0);			
		
			// 11: signing up with Facebook data
			if(signUpMode == Constants.INTENT_FACEBOOK_SIGNUP)
			{
				String jsonMyObject = getIntent().getStringExtra("fbJSONData");
				// The code below dereferences the parsed profile and its user without checks, so
				// the JSON is expected to contain both.
				userProfile = new Gson().fromJson(jsonMyObject, UserProfile.class);
				
				// hide password
				passwordEt.setVisibility(View.GONE);
				
				//set user data
				userNameEt.setText(userProfile.getUser().getName());
				userMailEt.setText(userProfile.getEmail());
				
				// Only the icon is changed here, so the gender field stays 0, and holder keeps the
				// Facebook gender unless the user taps a gender.
				if(userProfile.getUser().getGender()==User.FEMALE)
					femaleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
		                    R.drawable.female_set, 0, 0);
				else
					maleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
	                    R.drawable.male_set, 0, 0);
				
				if(userProfile.getBirthDate()!=null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					String bdate = sdf.format(userProfile.getBirthDate()); 
					birthEdt.setText(""+bdate);
					
					Calendar c = Calendar.getInstance();
					c.setTime(userProfile.getBirthDate());
					// Calendar.MONTH is zero-based, which is the form the GregorianCalendar
					// constructor in getAgeFromDob expects, so no adjustment is needed.
					ageYears = getAgeFromDob(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE));
				}
			}
		}
	}
	
	//build the profile from the form fields
	private UserProfile holder ()
		{
		
		// A new profile is built from the current field values on every call; registrationAction,
		// registerToServer and loginAction each call it again.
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
		
		if(signUpMode == Constants.INTENT_FACEBOOK_SIGNUP)
		{
			// In Facebook mode the object built above is discarded and the shared userProfile is
			// returned and changed in place: email is filled only if empty, age only if 0, gender
			// only if one was tapped, and the name is always taken from the field.
			dataHolder =  userProfile;
			
			if(TextUtils.isEmpty(dataHolder.getEmail()))
				dataHolder.setEmail(getEditedText(userMailEt));
			
			if(dataHolder.getUser().getAge()==0)
				dataHolder.getUser().setAge(ageYears);
			if(gender!=0)
				dataHolder.getUser().setGender(gender);
			dataHolder.getUser().setName(getEditedText(userNameEt));
			
		}
		
		return dataHolder;
	}
	
	private String getEditedText(EditText edt)
	{
		String s = edt.getText().toString();
		
		if(s==null)
			s="";
		return s;
	}
	
	//escape a value for use inside a JSON string literal
	private static String jsonEscape(String s)
	{
		// JSONObject.quote wraps its result in double quotes and escapes the content; dropping the
		// first and last character leaves a value that can sit between the literal quotes in
		// registerToServer, e.g. a"b becomes "a\"b" and then a\"b.
		String quoted = JSONObject.quote(s);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * Validation comes before the connectivity check, so a form error is reported even when
	 * offline; registerToServer rebuilds the holder itself.
	 */
	private void registrationAction()
	{
		//make holder
		UserProfile dataHolder = holder();
		
		//check if data are non-empty
			if( checkInputAvailable(dataHolder))
			{
				//check connectivity
				if(!AppController.cd.isConnectingToInternet())
				{
					AppController.ShowMassage(this, getString(R.string.error_internet));
				}
				else
				{
					registerToServer();
				}
			}
			else 
			{
				AppController.popErrorMsg(errorMsg, this);
			}
	}
	
	
	private boolean checkInputAvailable(UserProfile holder)
	{
		// The rules run in order and only the first failing one sets errorMsg, so the user sees
		// one message at a time.
		boolean retVal = true;
		
		//check for email is valid or not
		int index = holder.getEmail().indexOf("@");
		
		if(TextUtils.isEmpty(holder.getUser().getName()))
		{
			errorMsg =getResources().getString(R.string.nameEmptyError);
			retVal = false;
		}
		else if(holder.getEmail().length()<4)
		{
			errorMsg =getResources().getString(R.string.mailAddrError);
			retVal = false;
		}
		else if(index==-1)
		{
			errorMsg =getResources().getString(R.string.mailAddrFormatError);
			retVal = false;
		}
		else if(passwordEt.getVisibility()==View.VISIBLE && holder.getPlainPassword().length()<4)
		{
			errorMsg =getResources().getString(R.string.passwordShortLenError);
			retVal = false;
		}
		else if(holder.getUser().getGender()==0)
		{
			errorMsg =getResources().getString(R.string.genderEmptyError);
			retVal = false;
		}
		else if(ageYears<=0)
		{
			errorMsg =getResources().getString(R.string.bDateEmptyError);
			retVal = false;
		}
		else if(ageYears<18)
		{
			errorMsg =getResources().getString(R.string.error_age);
			retVal = false;
		}

			
		return retVal;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	private void registerToServer()
	{
		//get holder
		final UserProfile dataHolder = holder();
		
		String registerJson = "";
		//make json user signup from fb
		if(signUpMode == Constants.INTENT_FACEBOOK_SIGNUP)
		{
			// UTF-8 is a charset that every Java platform must support, so this catch is not
			// expected to run; if it did, registerJson would stay empty.
			try {
				
				// The email is JSON-escaped, but the name is URL-encoded, so "Ann Lee" is sent as
				// "Ann+Lee"; sex and age go out as quoted strings.
				String email = jsonEscape(dataHolder.getEmail());
				String facebookUid = userProfile.getFacebookUid();
				String facebook_access_token =userProfile.getFacebook_access_token();
				
				AppController.getInstance();
				// The Facebook payload carries the Facebook uid and access token instead of a
				// password, plus the registration id from AppController.
				registerJson = "{\"email\":\""+email+"\","
						+ "\"facebook_uid\":\""+facebookUid+"\","
						+ "\"facebook_access_token\":\""+facebook_access_token+"\","
						+ "\"google_reg_id\":\""+AppController.getRegistrationId(getApplicationContext())+"\","
						+ "\"user\":{\"name\":\""+URLEncoder.encode(dataHolder.getUser().getName(), "UTF-8")+"\","
						+ "\"sex\":\""+dataHolder.getUser().getGender()+"\","
						+ "\"age\":\""+dataHolder.getUser().getAge()+"\","
						+ "\"profile_pic\":\""+dataHolder.getUser().getProfilePic()+"\"}}";
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				
				String email = jsonEscape(dataHolder.getEmail());
				String plainPassword = jsonEscape(dataHolder.getPlainPassword());
				
				AppController.getInstance();
				// The password payload has the same shape as the Facebook one, with plainPassword
				// in place of the two Facebook fields.
				registerJson = "{\"email\":\""+email+"\","
						+ "\"plainPassword\":\""+plainPassword+"\","
						+ "\"google_reg_id\":\""+AppController.getRegistrationId(getApplicationContext())+"\","
						+ "\"user\":{\"name\":\""+URLEncoder.encode(dataHolder.getUser().getName(), "UTF-8")+"\","
						+ "\"sex\":\""+dataHolder.getUser().getGender()+"\","
						+ "\"age\":\""+dataHolder.getUser().getAge()+"\","
						+ "\"profile_pic\":\""+dataHolder.getUser().getProfilePic()+"\"}}";
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// CommonTask takes the whole JSON as a one-element array under the "signup" action; the
		// spinner started here is stopped in both callbacks.
		String[] arr = new String[]{registerJson};
		AppController.spinnerStart(this);
		//call for signup
		CommonTask commonTask = new CommonTask("signup", arr, new CompleteListener() {
			
			@Override
			public void onRemoteCallComplete(Object result) {

				Map<String, String> analytics = new HashMap<String, String>();
				// The analytics event records only the gender code.
				analytics.put("user_gender",String.valueOf(dataHolder.getUser().getGender()));
				FlurryAgent.logEvent("REGISTERED", analytics);
				
				//cancel spinner
				AppController.spinnerStop();
				Log.d("", "signup successfully");
				
				setResult(22);
				
				// A successful signup is followed at once by a login with the same credentials,
				// which then decides the next screen.
				if(signUpMode == Constants.INTENT_FACEBOOK_SIGNUP)
				{
					//make http call to authenticate login
					//call for login action fb
					loginActionFb();
				}
				else
				{
					//signing login action
					loginAction();
				}
			}
			
			@Override
			public void onRemoteErrorOccur(Object result) {
				
				Log.d("", "signup failure");
				//cancel spinner
				AppController.spinnerStop();
				// The server message is matched case-insensitively against known texts, and
				// signupFailure is kept as the fallback when none match.
				ErrorObj err = (ErrorObj)result;
				errorMsg =getResources().getString(R.string.signupFailure);
				if(err.getMessage().equalsIgnoreCase("form has errors"))
				{
					errorMsg =getResources().getString(R.string.dataInvalidError);
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
				}
				else if(err.getMessage().equalsIgnoreCase("already exists"))
				{
					// In Facebook mode an existing account counts as success, so the flow goes on
					// to the Facebook login as if signup had worked.
					if(signUpMode == Constants.INTENT_FACEBOOK_SIGNUP)
					{
						setResult(22);
						//make http call to authenticate login
						//call for login action fb
						loginActionFb();
					}
					
					else
					{
						errorMsg =getResources().getString(R.string.signupAlready);
						AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
					}
				}
				else if(err.getMessage().equalsIgnoreCase("Your reuest failed"))
				{
					errorMsg =getResources().getString(R.string.req_failed);
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
				}			
				else
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
			}
		}, this);
		commonTask.execute();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		int id = v.getId();
		
		// Every case depends on the ids registered with setTouchNClick in getUiComponents.
		switch(id)
		{
			case R.id.bdayRel:
			{
				// The picker reports the chosen date back through its host activity, so it must be
				// shown from this activity.
				DialogFragment picker = new DatePickerFragment();
				picker.show(getSupportFragmentManager(), "datePicker");
				break;
			}
			
			case R.id.femaleTx:
			{
				femaleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.female_set, 0, 0);
				maleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
	                    R.drawable.male_unset, 0, 0);
				// Both icons are redrawn, so only the chosen gender ever shows its set drawable.
				gender = User.FEMALE;
				break;
			}
			
			case R.id.maleTx:
			{
				maleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.male_set, 0, 0);
				femaleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
	                    R.drawable.female_unset, 0, 0);
				gender = User.MALE;
				break;
			}
			
			// The soft keyboard is hidden before validation so that any error popup is not
			// covered.
			case R.id.btnSignUp_:
			{
				//hide soft keyboard first
				AppController.hideSoftKeyboard(this);
				
				//check validness of data
				registrationAction();
				break;
			}
			
			default:break;
		}
	}

	
	/**
	 * Being static, the fragment reaches the form only by casting getActivity() to
	 * RegistrationActivity and writing its birthEdt, ageYears and errorMsg fields.
	 */
	public static class DatePickerFragment extends DialogFragment 
	{ 
		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		private int Year = 0; 
		private int Month = 0; 
		private int Day = 0; 
		
		@Override 
		public Dialog onCreateDialog(Bundle savedInstanceState) { 
		
			Calendar c = Calendar.getInstance();
		    // The dialog opens on today's day and month eighteen years back, the youngest birth
		    // date that passes the age rule.
		    c.add(Calendar.YEAR,-18);
			
			Year = c.get(Calendar.YEAR); 
			Month = c.get(Calendar.MONTH); 
			Day = c.get(Calendar.DAY_OF_MONTH); 
			
			return new DatePickerDialog(getActivity() ,dateSetListener, Year , Month, Day);
		} 
		
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() { 
			         
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
						        
					// The date is applied only while the picker view is on screen; otherwise the
					// callback does nothing.
					if(view.isShown())
					{
						RegistrationActivity activity = (RegistrationActivity) getActivity();
			        	Calendar c = Calendar.getInstance();
			        	// Calendar.set changes only the date, keeping the current time of day, and
			        	// only the date part is used afterwards.
			        	c.set(year, monthOfYear, dayOfMonth);
						
			        	//set birthdate //
			        	Year = c.get(Calendar.YEAR);
			        	Month = c.get(Calendar.MONTH);
			        	Day = c.get(Calendar.DAY_OF_MONTH);
			        	

						String bdate = sdf.format(c.getTime());
						activity.birthEdt.setText(""+bdate);
						
						// An under-age date is still stored in ageYears, so the popup appears now
						// and checkInputAvailable rejects the same date again at sign-up.
						activity.ageYears = activity.getAgeFromDob(Year, Month,Day);
						
						if(activity.ageYears<18)
						{
							activity.errorMsg =getResources().getString(R.string.error_age);
							AppController.popErrorMsg(activity.errorMsg, activity);
						}
					}
				        } 
				    }; 
				   }     

	@Override
	public void onResume() {
		super.onResume();
		
		// The client is created once and reconnected on each resume, which pairs with the
		// disconnect in onPause.
		if(mLocationClient==null)
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
		mLocationClient.connect();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mLocationClient!=null)
			mLocationClient.disconnect();
	}
	
	private int getAgeFromDob( int bYear, int bMonth, int bDate)
	    { 
		    // The GregorianCalendar constructor sets the time to midnight, while today holds the
		    // current time, so on the birthday itself today is not before it and the full age
		    // counts.
		    Calendar dateOfYourBirth = new GregorianCalendar(bYear, bMonth, bDate); 
		
		    Calendar today = Calendar.getInstance();
		
		    int yourAge = today.get(Calendar.YEAR) - dateOfYourBirth.get(Calendar.YEAR);
		    
		    // Adding the year difference gives this year's birthday, e.g. born 10 June of year Y
		    // and today 1 March of Y+30: the difference is 30, the birthday is still ahead, so the
		    // result is 29.
		    dateOfYourBirth.add(Calendar.YEAR, yourAge);
		    
		    // For a 29 February birth, adding years into a non-leap year clamps the day to 28
		    // February, which then counts as the birthday.
		    if(today.before(dateOfYourBirth))
		 	   yourAge--;
		 
		
		    return yourAge; 
	    }
	
	private void loginAction()
	{
		// The login uses the email and password currently in the form, rebuilt through holder.
		UserProfile dataHolder = holder();
		
		String[] arr = new String[]{dataHolder.getEmail(),dataHolder.getPlainPassword()};
		AppController.spinnerStart(this);
		//call for login
		CommonTask commonTask = new CommonTask("login", arr, new CompleteListener() {
			
			@Override
			public void onRemoteCallComplete(Object result) {

				//cancel spinner
				AppController.spinnerStop();
				Log.d("", "login successfully");
				
				// On success the result is a User; the stored credentials are the form's email and
				// password with the "N" flag, and the next screen is UserRegisteredActivity in
				// create mode.
				User userObj = (User)result;
				
				//make save into shred preferences
				AppController.saveUserPrefs(holder().getEmail(),  holder().getPlainPassword(), "N",userObj.getName());
				
				//call for registered activity
				Intent in = new Intent(RegistrationActivity.this,UserRegisteredActivity.class);
				in.putExtra("groupMode", Constants.INTENT_CREATNEW);
				startActivity(in);
				// finish() removes the registration screen, so Back does not return to the form.
				finish();
			}
			
			@Override
			public void onRemoteErrorOccur(Object result) {
				
				Log.d("", "login failure");
				//cancel spinner
				AppController.spinnerStop();
				
				ErrorObj err = (ErrorObj)result;
				// Each known message replaces the default, and the single popup at the end shows
				// whichever one was chosen.
				errorMsg =getResources().getString(R.string.loginFailure);
				if(err.getMessage().equalsIgnoreCase("Params missing"))
				{
					errorMsg =getResources().getString(R.string.loginFailureMsg);	
				}
				else if(err.getMessage().equalsIgnoreCase("Login failed"))
				{
					errorMsg =getResources().getString(R.string.loginFailure);
				}
				else if(err.getMessage().equalsIgnoreCase("User not found"))
				{
					errorMsg =getResources().getString(R.string.user_not_found);
				}
				else if(err.getMessage().equalsIgnoreCase("Your reuest failed"))
				{
					errorMsg =getResources().getString(R.string.req_failed);
				}
				AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
			}
		}, this);
		commonTask.execute();
	}
	
	private void loginActionFb()
	{
		// The credentials come from userProfile, so this method only works after a Facebook
		// sign-up has set it.
		String[] arr = new String[]{userProfile.getFacebookUid(),userProfile.getFacebook_access_token()};
		AppController.spinnerStart(this);
		//call for fb login
		CommonTask commonTask = new CommonTask("login_fb", arr, new CompleteListener() {
			
			@Override
			public void onRemoteCallComplete(Object result) {

				//cancel spinner
				AppController.spinnerStop();
				Log.d("", "fb login successfully");
				
				// The uid and token are saved with the "F" flag; a user with groups goes to
				// MainActivity in edit mode with the first group as JSON, otherwise to
				// UserRegisteredActivity in create mode.
				User userObj = (User)result;
				
				//make save into shred preferences
				AppController.saveUserPrefs(userProfile.getFacebookUid(), userProfile.getFacebook_access_token(), "F",userObj.getName());
				
				//call for registered activity
				//check if already groups are there
				if(userObj.getGroups().size()>0)
				{
					//call succeess activity
					Intent in = new Intent(RegistrationActivity.this,MainActivity.class);
					in.putExtra("groupMode", Constants.INTENT_EDIT);
					String sJson = new Gson().toJson(userObj.getGroups().get(0));
					in.putExtra("groupData", sJson);
					startActivity(in);
					finish();
				}
				else
				{
					//call succeess activity
					Intent in = new Intent(RegistrationActivity.this,UserRegisteredActivity.class);
					in.putExtra("groupMode", Constants.INTENT_CREATNEW);
					startActivity(in);
					finish();
				}
				
			}
			
			@Override
			public void onRemoteErrorOccur(Object result) {
				
				Log.d("", "fb login failure");
				//cancel spinner
				AppController.spinnerStop();
				
				ErrorObj err = (ErrorObj)result;
				errorMsg =getResources().getString(R.string.loginFailure);
				if(err.getMessage().equalsIgnoreCase("Params missing"))
				{
					errorMsg =getResources().getString(R.string.loginFailureMsg);
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
				}
				else if(err.getMessage().equalsIgnoreCase("Login failed"))
				{
					errorMsg =getResources().getString(R.string.loginFailure);
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
				}
				else if(err.getMessage().equalsIgnoreCase("User not found"))
				{
					errorMsg =getResources().getString(R.string.user_not_found);
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
				}
				else if(err.getMessage().equalsIgnoreCase("Access denied")||err.getMessage().contains("Unauthorized"))
				{
					// Access denied or unauthorized shows no popup; the screen instead restarts
					// SplashScreen with FLAG_ACTIVITY_CLEAR_TOP and closes.
					errorMsg =getResources().getString(R.string.access_denied);
					Intent i = new Intent(RegistrationActivity.this, SplashScreen.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
				else if(err.getMessage().equalsIgnoreCase("Your reuest failed"))
				{
					errorMsg =getResources().getString(R.string.req_failed);
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
				}
				else
					AppController.popErrorMsg(errorMsg, RegistrationActivity.this);
			
			}
		}, this);
		commonTask.execute();
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		//set periodic request
		mLocationClient.requestLocationUpdates(AppController.REQUEST,this);
	}


	@Override
	public void onDisconnected() {
	}


	@Override
	public void onLocationChanged(final Location location) {
		// A null location is ignored; otherwise the coordinates are handed to AppController on the
		// UI thread.
		if (location != null) {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						AppController.getInstance().setCoordinates(location.getLatitude(),
								location.getLongitude());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
}
