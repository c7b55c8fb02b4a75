/*
 * Shows a form that either creates a new group or edits an existing one, chosen by the "groupMode"
 * intent extra. In edit mode the form is filled from the Gson-encoded "groupData" extra. Otherwise
 * a location lookup fills the city field. Every picture source (Facebook picker, gallery, camera)
 * ends by passing a file path to the crop screen, whose result sets picPath. Submitting checks the
 * text fields and the connection, then sends a hand-built JSON string through CommonTask as
 * "creategroup" or "updategroup". On success, a non-empty picPath chains an "uploadgrouphoto" call
 * that uses the group id kept in AppController, and only then does the screen navigate or finish;
 * authorization errors open ReLoginActivity.
 */
package net.pelrolor.groupplan.group_edition;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.ReLoginActivity;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.group_edition.edit_members.MembersListActivity;
import net.pelrolor.groupplan.group_edition.fbphotopicker.FBPhotoPickerActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.parsing.JSONParser;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;
import net.pelrolor.groupplan.utils.MyLocation;
import net.pelrolor.groupplan.utils.SquareImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location client callbacks here only write coordinates into AppController, which holder(),
 * registerGroup() and updateGroup() read back when they build the group and the request JSON.
 */
public class CreateGroupeActivity extends CustomActivity implements LocationListener,GooglePlayServicesClient.OnConnectionFailedListener,GooglePlayServicesClient.ConnectionCallbacks{

	private EditText groupNameEt,groupDescrpEdt,locationEdt;
	private SquareImageView groupPic;
	private LinearLayout memberView;
	/**
	 * Set by checkInputAvailable and by the remote error callbacks just before popErrorMsg shows
	 * it.
	 */
	String errorMsg = "";
	String memberJson = "";
	/**
	 * Holds the member JSON strings from getAllmembersJSON; a request is sent only when there are
	 * 2 to 4 of them.
	 */
	ArrayList<String> members = new ArrayList<String>();
	/**
	 * Request codes 22 to 25 and the crop code 3 tell onActivityResult which launched screen is
	 * answering, so they must stay distinct.
	 */
	public static final int CAMERA_PIC_REQUEST = 23;
	public static final int FACEBOOK_PIC_REQUEST = 24;
	public static final int EDIT_MEMBERS = 25;
	public static final int REQUEST_CODE_GALLERY_IMAGES = 22;
	/**
	 * The camera file name is fixed once, when the activity is constructed, from the millisecond
	 * clock. Repeated captures in one activity instance write to the same file.
	 */
	String newPicFile = System.currentTimeMillis() + ".jpg";
	String outPath = Environment.getExternalStorageDirectory() + "/" + newPicFile;
	File outFile = new File(outPath);
	/**
	 * Compared with Constants.INTENT_EDIT; the default 0 is used when the extra is absent and
	 * leads to the create path.
	 */
	private int signUpMode = 0;
	/**
	 * In edit mode this is decoded from the intent. In create mode it stays null until holder()
	 * fills it, in showGroupMembersEdition or registerGroup.
	 */
	private Group group = null;
	private static final int REQUEST_ADDHGROUP = 0x3e;
	/**
	 * Assigned by createDirectory before the gallery picker opens; the picked image is copied into
	 * this file.
	 */
	private File mFileTemp;
	private Bundle bundle;
	public static final String TAG = AppController.class.getSimpleName();
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	/**
	 * Path of the last cropped image. A non-empty value makes a successful create or update upload
	 * it. It is reset to "" when a Facebook photo is picked, so an older crop is not uploaded
	 * while the download is pending.
	 */
	String picPath = "";
	String picFBurl = null;
	private int manualTagId = 100;
	private boolean shouldImplicitlyPublish = true;
	private static final String ADDITIONAL_PERMISSIONS = "user_friends";

	/**
	 * Created on the first onResume, connected on every resume and disconnected on every pause.
	 */
	private LocationClient mLocationClient;
	Location loc_ = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		bundle = savedInstanceState;
		// Sets the layout and wires the views; everything else in the screen reads the fields
		// assigned there.
		getUiComponents();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button returns RESULT_CANCELED, so a caller waiting for a result sees no change.
		boolean result = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				result = true;
			break;
			default:
				result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	private void getUiComponents() {
		// The Facebook SDK is initialised before the layout is set, ahead of any use of the
		// Facebook photo picker or ImageDownloader.
		FacebookSdk.sdkInitialize(this);
		setContentView(R.layout.activity_creategroup);
		groupNameEt =(EditText)findViewById(R.id.nameEdt);
		groupDescrpEdt = (EditText)findViewById(R.id.groupDescEdt);
		locationEdt = (EditText)findViewById(R.id.cityTx);
		groupPic = (SquareImageView)findViewById(R.id.proPic);
		memberView = (LinearLayout)findViewById(R.id.memberLinear);
		isCityUpdated = false;
		setTouchNClick(R.id.btnAddMembers);
		setTouchNClick(R.id.changePic);
		setTouchNClick(R.id.btnCreateGroup);
		// Without extras, signUpMode stays 0 and neither branch runs, so no title is set and no
		// location lookup starts.
		if (getIntent() != null && getIntent().getExtras() != null) {
			signUpMode = getIntent().getIntExtra("groupMode", 0);
			if(signUpMode == Constants.INTENT_EDIT){ // EDIT MODE
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(getResources().getString(R.string.groupEdit));
				String jsonMyObject = getIntent().getStringExtra("groupData");
				group = new Gson().fromJson(jsonMyObject,Group.class);
				groupNameEt.setText(group.getName());
				isCityUpdated = true;
				locationEdt.setText(group.getCity());
				groupDescrpEdt.setText(group.getDescription());
				// Only the remote picture is displayed; picPath stays "", so no upload happens
				// unless a new picture is cropped.
				ImageLoader.getInstance().displayImage(group.getProfile_picture(), groupPic, AppController.getInstance().getLoaderOption());
			}else { // CREATE MODE
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(getResources().getString(R.string.groupCreate));
				MyLocation loc = new MyLocation();
				// Starts an asynchronous lookup with a 5000 ms limit; locationResult receives the
				// fix or the request to show the GPS dialog.
				loc.getLocation(this, locationResult, 5000L);
				// Fills the city at once from coordinates AppController already holds, without
				// waiting for the lookup above. getCity gives "" when the latitude is 0.
				locationEdt.setText(getCity(AppController.getInstance().getLatitude(), AppController.getInstance().getLongitude()));
			}
		}
	}
	private Group holder(){
		Group dataHolder = new Group();
		dataHolder.setName(getEditedText(groupNameEt));
		dataHolder.setDescription(getEditedText(groupDescrpEdt));
		dataHolder.setCity(getEditedText(locationEdt));
		dataHolder.setGroup_type(Group.MIXED_GROUP);
		// Coordinates are narrowed from double to float to fit the Group setters.
		dataHolder.setLatitude((float)AppController.getInstance().getLatitude());
		dataHolder.setProfile_picture("file://"+picPath);
		dataHolder.setLongitude((float)AppController.getInstance().getLongitude());
		Calendar today = Calendar.getInstance();
		dataHolder.setCreationDate(today);
		dataHolder.setNum_members(1);
		dataHolder.setOwner(AppController.getUserSaved());
		// The role is set on the same owner object that was just stored in dataHolder, and that
		// owner is then added as the first member.
		dataHolder.getOwner().setRole(2);
		ArrayList<User> members = new ArrayList<User>();
		members.add(dataHolder.getOwner());
		dataHolder.setMembers(members);
		return dataHolder;
	}
	/**
	 * Returns the field's text as a String, never null.
	 */
	private String getEditedText(EditText edt){
		String s = edt.getText().toString();
		if(s == null) s = "";
		return s;
	}
	/**
	 * Validation runs on a throwaway holder() snapshot and does not touch the group field. The
	 * connection is checked only after the fields pass, and the mode picks the request.
	 */
	private void createGropAction() {
		if (checkInputAvailable(holder())) {
			if (!AppController.cd.isConnectingToInternet())
				AppController.ShowMassage(CreateGroupeActivity.this,getString(R.string.error_internet));
			else {
				if(signUpMode == Constants.INTENT_EDIT)
					updateGroup();//EDIT MODE
				else
					registerGroup();
			}
		} else
			AppController.popErrorMsg(errorMsg, CreateGroupeActivity.this);
		
	}

	/**
	 * Checks name, then city, then description; the first empty one sets errorMsg and stops the
	 * chain. For example, name "Trip" with city and description both empty reports only the city
	 * error.
	 */
	private boolean checkInputAvailable(Group holder) {
		boolean retVal = true;
		if (TextUtils.isEmpty(holder.getName())) {
			errorMsg = getResources().getString(R.string.groupnameEmptyError);
			retVal = false;
		} else if (TextUtils.isEmpty(holder.getCity())) {
			errorMsg = getResources().getString(R.string.groupcityEmptyError);
			retVal = false;
		} else if (TextUtils.isEmpty(holder.getDescription())) {
			errorMsg = getResources().getString(R.string.groupdescEmptyError);
			retVal = false;
		}
		return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.changePic:
            dPicOptionDialog();
			break;
		case R.id.btnAddMembers:
			showGroupMembersEdition();
			break;
		case R.id.btnCreateGroup:
			// The keyboard is hidden before validation so any error popup is not covered by it.
			AppController.hideSoftKeyboard(this); // hide virtual keyboard if any opened
			createGropAction();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Any result other than OK from the re-login screen clears back to SplashScreen. OK leaves
		// the form as it was, so the user can submit again.
		case Constants.RELOGIN:
			if (resultCode != RESULT_OK) {
				Intent i1 = new Intent(this, SplashScreen.class);
				i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i1);
				finish();
			}
			break;

		// The crop screen sends its output file back in "image-path". A null path returns right
		// away, and any earlier displayed picture stays.
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
				picPath = data.getStringExtra("image-path");
				Log.i(TAG, "Cropped image! path: " + picPath);
				if (picPath == null){
					return;
				} else {
					ImageLoader.getInstance().displayImage("file://"+picPath, groupPic, AppController.getInstance().getLoaderOption());
					// A cropped local file now takes over from any Facebook URL choice.
					picFBurl = null;
				}
			}
			break;
		case CAMERA_PIC_REQUEST:
			try {
				if (resultCode == RESULT_OK) {
					// Looks up the same directory and file name that outPath was built from, so
					// this checks that the camera wrote outFile.
					if (new File(Environment.getExternalStorageDirectory(),newPicFile).exists()) {
						String selectedImagePath = outPath;
						startCropImage(selectedImagePath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case FACEBOOK_PIC_REQUEST:
			// The chosen Facebook photo URL is downloaded asynchronously; processImageResponse
			// then saves it to a file and opens the crop screen.
			if (resultCode == RESULT_OK && data != null) {
				String _picFB = data.getStringExtra("photoUrl");
				if (_picFB != null && !_picFB.equals(null)) {
					Log.i(TAG, "GET facebook pic from url: " + _picFB);
					ImageRequest.Builder builder =  new ImageRequest.Builder(getApplicationContext(),Uri.parse(_picFB))
							.setCallerTag(this)
							.setCallback(
									new ImageRequest.Callback() {
										@Override
										public void onCompleted(ImageResponse response) {
											processImageResponse(response);
										}
									});
					ImageRequest newRequest = builder.build();
					ImageDownloader.downloadAsync(newRequest);
					picPath = "";
				}
			}
			break;
		case REQUEST_CODE_GALLERY_IMAGES:

			if (resultCode == RESULT_OK) {
				try {
					// The crop screen takes a file path, so the gallery content is first copied
					// into mFileTemp, which openGalleryPhotos prepared. Any failure is only
					// logged, and no crop starts.
					Uri selectedImage = data.getData();
					InputStream inputStream = getContentResolver().openInputStream(selectedImage);
					FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
					copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					startCropImage("" + mFileTemp.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case EDIT_MEMBERS:
			if (resultCode == RESULT_OK) {
				// Replaces the member list of the group; group is not null here because
				// showGroupMembersEdition sets it before opening the list.
				ArrayList<User> members_ = (ArrayList<User>)data.getSerializableExtra("members");
				if(members_!= null)
					group.setMembers(members_);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs from the ImageDownloader callback. It writes the bitmap to a new timestamped file in
	 * external storage as PNG (the quality argument 100 has no effect on PNG) and then opens the
	 * crop screen on that file.
	 */
	private void processImageResponse(ImageResponse response){
		Exception error = response.getError();
		Bitmap bitmap = response.getBitmap();
		// A failed or empty download, or a failed write below, returns without cropping, and the
		// current picture stays as it was.
		if(error != null || bitmap == null) return;
		// write it to a file and start crop.
		File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
		Log.i(TAG, "Start crop to file: " + file.getPath() + " exists? "+ file.exists());
		FileOutputStream outStream = null;
		try{
			outStream = new FileOutputStream(file.getPath());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		} catch (Exception e){
			e.printStackTrace();
			return;
		} finally{
			if(outStream != null)
				try{
					outStream.close();
				} catch (IOException e1){e1.printStackTrace();}
		}	
		Log.i(TAG, "Start crop to file: " + file.getPath() + " exists? "+ file.exists());
		startCropImage(file.getPath());
	}
	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1. It does not close either stream;
	 * the caller does.
	 */
	private void copyStream(InputStream input, OutputStream output) throws IOException {

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	/**
	 * Picks the gallery copy target, named like IMG_yyyyMMdd_HHmmss.jpg, so two picks in the same
	 * second reuse one name. The target is in a folder named after app_name on mounted external
	 * storage, otherwise in the app's internal files directory.
	 */
	private void createDirectory() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()).toString();
		String imageName = "IMG_" + timeStamp + ".jpg";
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File mFolder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/");
			mFolder.mkdirs();
			mFileTemp = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/", imageName);
		} else {
			mFileTemp = new File(getFilesDir(), imageName);
		}
	}
	private void startCropImage(String path) {
		System.out.println("on activity result startcrop functions. path: " + path);
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", path);
		// aspectX and aspectY of 2 and 2 give a 1:1, square crop. The crop result comes back under
		// REQUEST_CODE_CROP_IMAGE.
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	/**
	 * Same crop request as startCropImage, with the bitmap also passed as an extra.
	 */
	private void startCropImageFromBitmap(Bitmap bitmap, String path) {
		System.out.println("on activity result startcrop functions path: " + path);
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("bitmap", bitmap);
		intent.putExtra("image-path", path);
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	/**
	 * A latitude of exactly 0 is treated as "no fix" and gives "". A missing Geocoder, an empty
	 * result or any exception also gives "". A found Address can still return null from
	 * getLocality.
	 */
	private String getCity(double latitude, double longitude) {
		String city = "";
		if (latitude != 0) {
			try {
				if (!Geocoder.isPresent()) {
					System.out.println(">>>>Geocoder is unavailable\n in geocoder.getFromLocation(latitude, longitude, 1);");
				} else {
					Geocoder geocoder = new Geocoder(this);
					// Only the single best match is requested; its locality becomes the city.
					List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses.size() > 0) {
						city = addresses.get(0).getLocality();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return city;

	}

    private void dPicOptionDialog(){
        // The positions in this array (0 Facebook, 1 gallery, 2 camera) must match the indexes
        // tested in the click handler below.
        final Item[] items = {
                new Item("Facebook", R.drawable.ic_camera),
                new Item("Galería", R.drawable.ic_gallery),
                new Item("Camara", R.drawable.ic_camera)
        };
        ListAdapter adapter = new ArrayAdapter<Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            // Sets the row text from items[position].text, because ArrayAdapter would otherwise
            // show Item.toString().
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                tv.setTextColor(Color.parseColor("#656464"));
                tv.setText(items[position].text);

                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }

        };

        new AlertDialog.Builder(this)
                .setTitle("Seleccionar foto de...")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0){
                            getFacebookUserPhotos();
                            FlurryAgent.logEvent("SELECT_PIC_FROM_FB");
                        }
                        else if (item == 1) {
                            openGalleryPhotos();
                            FlurryAgent.logEvent("SELECT_PIC_FROM_GALLERY");
                        }
                        else if (item == 2) {
                            openCamera();
                            FlurryAgent.logEvent("SELECT_PIC_FROM_CAMERA");
                        }

                    }
                }).show();

    }
	/**
	 * createDirectory must run first so mFileTemp is ready when the gallery result is copied.
	 */
	private void openGalleryPhotos() {
		createDirectory();
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY_IMAGES);
	}
	private void openCamera() {
		// The camera is refused without mounted external storage, because outFile lives there.
		// EXTRA_OUTPUT makes the camera write straight to outFile.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AppController.ShowMassage(this,"Please insert SDcard for capturing photo.");
		} else {
			try {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri outuri = Uri.fromFile(outFile);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outuri);
				startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Register the Group
	 **/
	private void registerGroup() {
		// Reuses group when member editing already built it, so the chosen members are sent. The
		// name, description and city are read again from the views, not from group.
		String grpRegisterJson = "";
		String[] arr = new String[1];
		if(group == null) group=holder();
		members = group.getAllmembersJSON();
		// Bounds are inclusive: 2 to 4 members pass. Only the owner gives 1 and the add-member
		// error; 5 gives the remove-member error.
		if(members.size() < 2) AppController.popErrorMsg(getString(R.string.error_add_member), CreateGroupeActivity.this);
		else if(members.size() > 4) AppController.popErrorMsg(getString(R.string.error_remove_member), CreateGroupeActivity.this);
		else{
			try {
				// Text values are URL-encoded before being put into quotes, so a space becomes "+"
				// and a double quote becomes "%22" inside the hand-built JSON.
				grpRegisterJson="{\"name\":\""+URLEncoder.encode(getEditedText(groupNameEt),"UTF-8")+
				"\",\"description\":\""+URLEncoder.encode(getEditedText(groupDescrpEdt),"UTF-8")+
				"\",\"city\":\""+URLEncoder.encode(getEditedText(locationEdt),"UTF-8");
				// The member list is joined through ArrayList.toString, which gives "[a, b]" of
				// the member JSON strings as a JSON array.
				grpRegisterJson=grpRegisterJson+
				"\",\"latitude\":"+(float)AppController.getInstance().getLatitude()+
				",\"longitude\":"+(float)AppController.getInstance().getLongitude()+
				",\"members\": "+members+"}";
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			arr[0] = grpRegisterJson;
			Log.i(TAG, "Register group: " + grpRegisterJson);

			AppController.spinnerStart(CreateGroupeActivity.this);
			// CommonTask takes the request name and the argument array; its callbacks report the
			// outcome.
			new CommonTask("creategroup", arr, new CompleteListener() {
				@Override
				public void onRemoteErrorOccur(Object error) {
					Log.d("", "create group failure");
					AppController.spinnerStop();
					ErrorObj err = (ErrorObj)error;
					// Authorization failures are found by substring and start re-login instead of
					// showing a message.
					if (err.getMessage().contains("Access denied") || err.getMessage().contains("Unauthorized")){
                        relogin();
                    }else{
						errorMsg = getResources().getString(R.string.req_failed);
						// Maps the known server messages to localized texts; any other message
						// keeps the generic failure text.
						if(err.getMessage().equalsIgnoreCase("form has errors"))
							errorMsg = getResources().getString(R.string.dataInvalidError);
						else if(err.getMessage().equalsIgnoreCase("already has a group"))
							errorMsg = getResources().getString(R.string.already_has_group);
                        else errorMsg = getResources().getString(R.string.req_failed);
						AppController.popErrorMsg(errorMsg, CreateGroupeActivity.this);
					}
				}

				@Override
				public void onRemoteCallComplete(Object result) {
					AppController.spinnerStop();
					Group group_ = holder();
					// The group JSON is at index 1 of the reply. The parsed group is saved, and
					// its id is put in AppController, where uploadPic reads it.
					String[] responseArr=(String[])result;
					try
					{
						group_ = new JSONParser().getGroupData(responseArr[1]);
						AppController.saveUserGroup(group_);
						AppController.saveUserPrefsGroup(Integer.toString(group_.getId()));
						AppController.getInstance().setGroupId(group_.getId());
						Map<String, String> analytics = new HashMap<String, String>();
						analytics.put("group_type", String.valueOf(group_.getGroup_type()));
						analytics.put("group_num_members", String.valueOf(group_.getNum_members()));
						analytics.put("group_location", String.valueOf(group_.getCity()));
						FlurryAgent.logEvent("GROUP_REGISTERED", analytics);
					}
					catch (NumberFormatException e) {e.printStackTrace();}
					Log.d("", "create group successfully");
					AppController.ShowMassage(CreateGroupeActivity.this, getResources().getString(R.string.group_succes));
					// When a picture is waiting, navigation to MainActivity moves into the upload
					// callback.
					if(!TextUtils.isEmpty(picPath))
						uploadPic(picPath);
					else{
						AppController.setUserGroupProfilePic(group_.getProfile_picture());
						Intent in = new Intent(CreateGroupeActivity.this, MainActivity.class);
						// MainActivity receives the new group in edit mode as Gson JSON.
						in.putExtra("groupMode", Constants.INTENT_EDIT);
						in.putExtra("groupData", new Gson().toJson(group_));
						startActivity(in);
						finish();
					}
				}
			}, this).execute();
		}
	}
	/**
	 * Update Group
	 **/
	private void updateGroup() {
		String grpUpdateJson = "";
		// For update, index 0 holds the JSON body and index 1 the group id.
		String[] arr = new String[2];
		members = group.getAllmembersJSON();
		if(members.size() < 2) AppController.popErrorMsg(getString(R.string.error_add_member), CreateGroupeActivity.this);
		else if(members.size() > 4) AppController.popErrorMsg(getString(R.string.error_remove_member), CreateGroupeActivity.this);
		else{
			try {
				grpUpdateJson="{\"name\":\""+URLEncoder.encode(getEditedText(groupNameEt),"UTF-8")+
				"\",\"description\":\""+URLEncoder.encode(getEditedText(groupDescrpEdt),"UTF-8")+
				"\",\"city\":\""+URLEncoder.encode(getEditedText(locationEdt),"UTF-8");
				// The current profile picture is sent back only when the group has one.
				if(group.getProfile_picture()!= null) grpUpdateJson=grpUpdateJson+"\",\"profilePicture\":\""+group.getProfile_picture();
				grpUpdateJson=grpUpdateJson+	
				"\",\"latitude\":"+(float)AppController.getInstance().getLatitude()+
				",\"longitude\":"+(float)AppController.getInstance().getLongitude()+
				",\"members\": "+members+"}";
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			arr[0] = grpUpdateJson;
			arr[1] = ""+ group.getId();
			// Stores this group's id so a following uploadPic targets the same group.
			AppController.getInstance().setGroupId(group.getId());
			
			AppController.spinnerStart(CreateGroupeActivity.this);
			Log.d("", "Update group num: "+ group.getId()+". Send json: " + grpUpdateJson);
			new CommonTask("updategroup", arr, new CompleteListener() {
	
				@Override
				public void onRemoteErrorOccur(Object error) {
					Log.d("", "update group failure");
					AppController.spinnerStop();
					ErrorObj err = (ErrorObj)error;
					// Substring matches on "Access denied" or "Unauthorized" start re-login and
					// skip the error popup.
					if (err.getMessage().contains("Access denied") || err.getMessage().contains("Unauthorized")){
                        relogin();
                    }else{
						errorMsg = getResources().getString(R.string.req_failed);
						if(err.getMessage().equalsIgnoreCase("Group not found")) errorMsg = getResources().getString(R.string.group_not_found);
						else if(err.getMessage().equalsIgnoreCase("form has errors")) errorMsg = getResources().getString(R.string.dataInvalidError);
						else if(err.getMessage().equalsIgnoreCase("Access denied") || err.getMessage().contains("Unauthorized")){
							errorMsg = getResources().getString(R.string.access_denied);
							Intent i = new Intent(CreateGroupeActivity.this, SplashScreen.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						}
						AppController.popErrorMsg(errorMsg, CreateGroupeActivity.this);
					}
				}
	
				@Override
				public void onRemoteCallComplete(Object result) {
					AppController.spinnerStop();
					Log.d("", "update group successfully");
					// The result intent is set now. If a picture upload follows and succeeds in
					// edit mode, its own setResult replaces this one with an intent that carries
					// only "GroupPic".
					Intent data = new Intent();
					data.putExtra("GroupName", getEditedText(groupNameEt));
					setResult(RESULT_OK, data);
					if(picPath != null && !TextUtils.isEmpty(picPath))
						uploadPic(picPath);
					else {
						AppController.ShowMassage(CreateGroupeActivity.this, getResources().getString(R.string.group_update_succes));
						finish();
					}
				}
			}, this).execute();
		}
	}

	/**
	 * upload image to server
	 */
	private void uploadPic(String selectedImagePath) {
		// Sends the file path and the group id that AppController received from the create reply
		// or from updateGroup.
		if (!AppController.cd.isConnectingToInternet())
			AppController.ShowMassage(CreateGroupeActivity.this, getString(R.string.error_internet));
		else {
			int gid = AppController.getInstance().getGroupId();
			final String[] arr = { selectedImagePath, "" + gid };
			AppController.spinnerStart(this);
			new CommonTask("uploadgrouphoto", arr, new CompleteListener() {

				@Override
				public void onRemoteErrorOccur(Object error) {
					Log.d("", "upload failure");
					AppController.spinnerStop();
					ErrorObj err = (ErrorObj) error;
					errorMsg = getResources().getString(R.string.req_failed);
					// Known messages get their own text. Authorization errors start re-login
					// without a popup, and anything else shows the generic failure text.
					if (err.getMessage().equalsIgnoreCase("Not acceptable picture")) {
						errorMsg = getResources().getString(R.string.picNotAccepted);
						AppController.popErrorMsg(errorMsg, CreateGroupeActivity.this);
					}else if (err.getMessage().equalsIgnoreCase("Bad request")) {
						errorMsg = getResources().getString(R.string.badRequest);
						AppController.popErrorMsg(errorMsg, CreateGroupeActivity.this);
					}
					else if (err.getMessage().contains("Unauthorized") || err.getMessage().contains("Access denied")){
						errorMsg = getResources().getString(R.string.unauthorized);
                        relogin();
                    }
					else
						AppController.popErrorMsg(errorMsg, CreateGroupeActivity.this);
				}

				@Override
				public void onRemoteCallComplete(Object result) {
					AppController.spinnerStop();
					Log.d("", "upload successfully");
					try{
						// The reply's "group" object holds a URL-encoded profile_picture, which is
						// decoded and stored in AppController. A JSON error skips this storing,
						// but the navigation below still runs.
						JSONObject groupObj = new JSONObject((String) result).getJSONObject("group");
						String path = null;
						try {
							path = URLDecoder.decode(groupObj.getString("profile_picture"), "UTF-8");
						} catch (UnsupportedEncodingException e) {e.printStackTrace();}
						Log.i("", "image path received " + path);
						AppController.setUserGroupProfilePic(path);
						FlurryAgent.logEvent("GROUP_PIC_UPLOADED");
					}catch(JSONException e){e.printStackTrace();}
					// Edit mode returns the local file URI as "GroupPic" and finishes. Create mode
					// opens MainActivity with the saved group.
					if(signUpMode == Constants.INTENT_EDIT){
						AppController.ShowMassage(CreateGroupeActivity.this, getResources().getString(R.string.image_upload_succes));
						Intent data = new Intent();
						data.putExtra("GroupPic", "file://"+selectedImagePath); //sending the path
						setResult(RESULT_OK, data);
						picFBurl = null;
						picPath = null;
						finish();
					}else {
						Intent in = new Intent(CreateGroupeActivity.this, MainActivity.class);
						in.putExtra("groupMode", Constants.INTENT_EDIT);
						// The group saved from the create reply, with the uploaded picture's URL.
						Group group_ = AppController.getUserGroup();
						// Puts the picture URL stored just above into the group before it is sent
						// to MainActivity.
						group_.setProfile_picture(AppController.getUserGroupProfilePic());
						in.putExtra("groupData", new Gson().toJson(group_));
						startActivity(in);
						picFBurl = null;
						picPath = null;
						finish();
					}

				}
			}, this).execute();
		}
	}
	
	/**
	 * The dialog cannot be cancelled; "Si" opens the system location settings and "No" only
	 * dismisses it.
	 */
	private void show_gps_dialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Localización");
		builder.setMessage("Activar el GPS?").setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(gpsOptionsIntent);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Once the client connects, updates arrive in onLocationChanged using the request settings
	 * held by AppController.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Request location updates using static settings
		mLocationClient.requestLocationUpdates(AppController.REQUEST,this);
	}	
	
	@Override
	public void onLocationChanged(Location l) {
		// Null fixes are ignored. A fix updates the shared coordinates on the UI thread and sets
		// isCityUpdated, but leaves the city text unchanged.
		if (l != null) {
			loc_ = l;
			try {
				CreateGroupeActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppController.getInstance().setCoordinates(loc_.getLatitude(), loc_.getLongitude());
						if (!isCityUpdated){
                            isCityUpdated = true;
                        }
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		// The client is created only once, but connect is called on every resume.
		if (mLocationClient == null)
	        mLocationClient = new LocationClient(getApplicationContext(),this,this);
		mLocationClient.connect();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Disconnecting on pause stops the location updates requested in onConnected.
		super.onPause();
		if (mLocationClient != null)
            mLocationClient.disconnect();
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

    /**
     * Text and icon for one row of the picture-source dialog.
     */
    private class Item{
        public String text;
        public int icon;
        public Item(String text, int icon) {
            this.text = text;
            this.icon = icon;
        }
    }


	@Override
	public void onDisconnected() {
		
	}

	/**
	 * Callback for the MyLocation lookup started in create mode. A fix updates the shared
	 * coordinates, and showDialog asks for the GPS prompt.
	 */
	MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(final Location location, boolean showDialog) {

			Log.e("Current Location", "" + location);
			if (location != null) {
				loc_ = location;
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppController.getInstance().setCoordinates(loc_.getLatitude(), loc_.getLongitude());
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
					// The dialog is skipped when the activity is finishing, since a dialog cannot
					// attach to a closing window.
					if(!isFinishing())
					{
						show_gps_dialog();
					}
				}
			});
			}
		}
	};
	/**
	 * Set to true in edit mode and on the first client fix.
	 */
	private boolean isCityUpdated = false;

	public void getFacebookUserPhotos(){
		showFBPhotoPicker();
	}

	/**
	 * The picker's reply comes back as FACEBOOK_PIC_REQUEST with a "photoUrl" extra.
	 */
	private void showFBPhotoPicker() {
		Intent intent = new Intent(this,FBPhotoPickerActivity.class);
		startActivityForResult(intent, FACEBOOK_PIC_REQUEST);
	}

	private void showGroupMembersEdition() {
		// Builds group from the form when needed and makes sure the owner is at least present, so
		// the members screen never gets an empty list.
		if(group==null) group=holder();
		if(group.getMembers()==null || group.getMembers().size()==0){
			ArrayList<User> memb = new ArrayList<User>();
			memb.add(group.getOwner());
			group.setMembers(memb);
		}
		Intent intent = new Intent(this, MembersListActivity.class);
		// The list returned under EDIT_MEMBERS replaces these members.
		intent.putExtra("members",group.getMembers());
		startActivityForResult(intent, EDIT_MEMBERS);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	private void relogin(){
		// The outcome is handled by the Constants.RELOGIN case in onActivityResult.
		Intent i = new Intent(this, ReLoginActivity.class);
		startActivityForResult(i, Constants.RELOGIN);
	}
}
