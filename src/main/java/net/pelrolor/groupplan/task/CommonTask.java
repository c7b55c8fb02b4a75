/*
 * Runs one REST call against Urls.API_URL per task and turns the reply into a model object or an
 * ErrorObj. The call is chosen by a string indicator given at construction. doInBackground
 * dispatches on parseIndicator to a private handler. Each handler reads its inputs by position
 * from largeParam, builds a path, calls a BasicTask request helper, and then maps the returned
 * status text to a result with substring checks. onPostExecute hands ErrorObj results to the
 * listener's error callback and everything else to its completion callback. Some successful calls
 * also update the Parse installation and send Parse Analytics and Branch events.
 */
package net.pelrolor.groupplan.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.parsing.JSONParser;
import net.pelrolor.groupplan.utils.Urls;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Both constructors pass the listener and context to BasicTask, whose mCompleteListener is read in
 * onPostExecute.
 */
public class CommonTask extends BasicTask {

	/**
	 * Compared case-insensitively in doInBackground, so "LOGIN" and "login" select the same
	 * handler; a value that matches no branch leaves the default error as the result.
	 */
	private String parseIndicator = "";

	/**
	 * largeParam stays null with this constructor, and every handler except getConversations
	 * indexes it, so only the getConvers indicator fits this form.
	 */
	public CommonTask(String lParseIndicator, CompleteListener pCompleteListener, Context pContext) {
		super(pCompleteListener, pContext);
		this.parseIndicator = lParseIndicator;
        
	}
	
	/**
	 * Positional inputs for the selected handler; what each index means differs per handler and is
	 * noted at each one.
	 */
	private String[] largeParam;
	/**
	 * Only the array reference is stored, so the handler sees the array's contents as they are
	 * when the task runs.
	 */
	public CommonTask(String lParseIndicator, String[] params, CompleteListener pCompleteListener, Context pContext) {
		super(pCompleteListener, pContext);
		this.parseIndicator = lParseIndicator;
		this.largeParam = params;
        
	}

	/** Runs the request selected by parseIndicator */
	@Override
	protected Object doInBackground(String... param) {
		// Default result: an indicator matching none of the branches below ends as this error and
		// reaches onRemoteErrorOccur.
		Object obj = new ErrorObj("Your reuest failed");

		// The param varargs are never read; all inputs come from largeParam set in the
		// constructor.
		if (parseIndicator.equalsIgnoreCase("signup")) {

			obj = registration();

		} else if (parseIndicator.equalsIgnoreCase("signupandgroup")) {

			obj = registrationAndGroup();

		} else if (parseIndicator.equalsIgnoreCase("login")) {

			obj = login();

		}else if (parseIndicator.equalsIgnoreCase("login_fb")) {

			obj = facebookLogin();

		}else if (parseIndicator.equalsIgnoreCase("creategroup")) {

			obj = createGroup();

		}else if (parseIndicator.equalsIgnoreCase("updategroup")) {

			obj = updateGroup();

		}else if (parseIndicator.equalsIgnoreCase("uploadgrouphoto")) {

			obj = uploadGroupPic();

		}else if (parseIndicator.equalsIgnoreCase("groupdetails")) {

			obj = groupDetails();

		}else if (parseIndicator.equalsIgnoreCase("groupdetailsfacebook")) {

			obj = groupDetailsFromFB();

		}else if (parseIndicator.equalsIgnoreCase("postgoogleregid")) {

			obj = postGoogleRegId();

		}else if (parseIndicator.equalsIgnoreCase("getConvers")) {

			obj = getConversations();

		}else if (parseIndicator.equalsIgnoreCase("getMessagesConver")) {

			obj = getMessagesOfConver();

		}else if (parseIndicator.equalsIgnoreCase("sendMessageToConver")) {

			obj = sendMessageToConver();

		}else if (parseIndicator.equalsIgnoreCase("getConverToGroup")) {

			obj = getConversationToGroup();

		}else if (parseIndicator.equalsIgnoreCase("getConverWithId")) {

			obj = getConversationWithId();

		}else if (parseIndicator.equalsIgnoreCase("postBlockGroup")) {

			obj = postBlockGroup();

		}else if (parseIndicator.equalsIgnoreCase("postRequestGroup")) {

			obj = postRequestGroup();

		}else if (parseIndicator.equalsIgnoreCase("acceptRequest")) {

			obj = postAcceptRequest();

		}

        return obj;
	}


	/** Update Event based on the onCompleteListener */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// With no listener the result is dropped without notice.
		if (mCompleteListener != null) {

            // Only ErrorObj counts as failure; Boolean true, User, Group, arrays, strings and the
            // parsed objects all go to onRemoteCallComplete.
            if (result instanceof ErrorObj) {
                mCompleteListener.onRemoteErrorOccur(result);
            } else {

                mCompleteListener.onRemoteCallComplete(result);
            }
		}
	}

	
	/**
	 * Posts largeParam[0] as a JSON body to register and returns true on 200 or 201. The status
	 * checks are substring tests on the returned text and run in order, so the first code found
	 * decides the branch.
	 */
	private Object registration() {
		Object resultObject;

		String jsonParam = largeParam[0];
		String urlMethod = "register";
		String http_post_request = Urls.API_URL + urlMethod;
		String resp = getResponceByJsonParam(http_post_request, jsonParam);

		System.out.println("register >> " + resp);


		// TextUtils.isEmpty also covers null, so a missing reply gets the same generic error as an
		// unmatched status.
		if (!TextUtils.isEmpty(resp)) {

			if (resp.contains("200") || resp.contains("201") ) {

                resultObject = true;

			}else if (resp.contains("400")){
				resultObject = new ErrorObj("form has errors");
			} else if (resp.contains("409")){
				resultObject = new ErrorObj("already exists");
			}else{
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}
	/**
	 * Inputs: [0] JSON body, [1] member count, [2] latitude, [3] longitude, [4] id of an inviting
	 * group, which may be null or empty. Results map exactly as in registration.
	 */
	private Object registrationAndGroup() {
		Object resultObject;

		String jsonParam = largeParam[0];
		// All three numbers are parsed before the branch below, so they must be parseable even
		// when an inviting group id is given; a NumberFormatException is not caught in this
		// method.
		int num_members = Integer.parseInt(largeParam[1]);
		double lat = Double.parseDouble(largeParam[2]);
		double longi = Double.parseDouble(largeParam[3]);
		String invitingGroup = largeParam[4];

		String urlMethod;

		// A non-empty group id takes precedence and drops the count and coordinates; otherwise 4
		// members at 52.5 and 13.4 give register?num_members=4&lat=52.5&long=13.4.
		if(invitingGroup!=null && !invitingGroup.equals("")){
			urlMethod = "register?group_id=" + invitingGroup;
		}else{
			urlMethod = "register?num_members="+num_members + "&lat=" + lat + "&long=" + longi;
		}

		String http_post_request = Urls.API_URL + urlMethod;
		String resp = getResponceByJsonParam(http_post_request, jsonParam);

		System.out.println("register >> " + urlMethod + resp);


		if (!TextUtils.isEmpty(resp)) {

			if (resp.contains("200") || resp.contains("201") ) {

				resultObject = true;

			}else if (resp.contains("400")){
				resultObject = new ErrorObj("form has errors");
			} else if (resp.contains("409")){
				resultObject = new ErrorObj("already exists");
			}else{
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}


	/**
	 * Sends largeParam[0] as email and largeParam[1] as password in a multipart form. The helper
	 * returns a pair: index 0 is the status text tested below, and index 1 is the body that
	 * JSONParser turns into the User result on 200.
	 */
	private Object login() {
		Object resultObject;

		MultipartEntityBuilder multipartEntity;

		multipartEntity = MultipartEntityBuilder.create();

		multipartEntity.addPart("email", new StringBody(largeParam[0], ContentType.TEXT_PLAIN));
		multipartEntity.addPart("password", new StringBody(largeParam[1], ContentType.TEXT_PLAIN));

		String urlMethod = "login";
		String http_post_request = Urls.API_URL + urlMethod;
		String[] resp = getResponceByMultipart(http_post_request, multipartEntity);
		
		System.out.println("login >> " + resp[0]);


		if (!TextUtils.isEmpty(resp[0])) {

			if (resp[0].contains("200")) {

                JSONParser jParser = new JSONParser();
                User user = jParser.getUserData(resp[1]);

                resultObject = user;

			}else if (resp[0].contains("400")){
				resultObject = new ErrorObj("Params missing");
			}else if (resp[0].contains("401")){
				resultObject = new ErrorObj("Login failed");
			}else if (resp[0].contains("404")){
				resultObject = new ErrorObj("User not found");
			}else if (resp[0].contains("401") || resp[0].contains("403")){
				resultObject = new ErrorObj("Unauthorized");
			}else{
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}
	/**
	 * Inputs: [0] Facebook uid and [1] access token. The method adds a fixed app_version and the
	 * current coordinates from AppController, which string concatenation turns into text, so 52.5
	 * is sent as "52.5".
	 */
	private Object facebookLogin() {
		Object resultObject;

		MultipartEntityBuilder multipartEntity;

		multipartEntity = MultipartEntityBuilder.create();

		multipartEntity.addPart("facebook_uid", new StringBody(largeParam[0], ContentType.TEXT_PLAIN));
		multipartEntity.addPart("facebook_access_token", new StringBody(largeParam[1], ContentType.TEXT_PLAIN));
		multipartEntity.addPart("app_version", new StringBody("124", ContentType.TEXT_PLAIN));
		multipartEntity.addPart("lat", new StringBody(""+AppController.getInstance().getLatitude(), ContentType.TEXT_PLAIN));
		multipartEntity.addPart("long", new StringBody(""+AppController.getInstance().getLongitude(), ContentType.TEXT_PLAIN));

        System.out.println("lat long >> " + AppController.getInstance().getLatitude() + " " + AppController.getInstance().getLongitude());

		String urlMethod = "loginFacebook";
		String http_post_request = Urls.API_URL + urlMethod;
		String[] resp = getResponceByMultipart(http_post_request, multipartEntity);
		
		System.out.println("fb login >> " + resp[0]);


		if (!TextUtils.isEmpty(resp[0])) {

			if (resp[0].contains("200")) {

				JSONParser jParser = new JSONParser();
				User user = jParser.getUserData(resp[1]);

				resultObject = user;

				// Login events are sent only after a 200, using the parsed user, and before the
				// result is returned; plain login sends none.
				sendLoginEvents(user);

			}else if (resp[0].contains("400")){
				resultObject = new ErrorObj("Params missing");
			}else if (resp[0].contains("401")){
				resultObject = new ErrorObj("Login failed");
			}else if (resp[0].contains("401") || resp[0].contains("403")){
				resultObject = new ErrorObj("Unauthorized");
			}else if (resp[0].contains("404")){
				resultObject = new ErrorObj("User not found");
			}else{
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}

	/**
	 * Reports USER_LOGIN to Parse Analytics with age, gender, name and user id as strings, then
	 * sets the Branch identity to the user id and records the same action with Branch.
	 */
	private void sendLoginEvents(User loggedUser){


		Map<String, String> eventData = new HashMap<String, String>();
		eventData.put("age", String.valueOf(loggedUser.getAge()));
		eventData.put("gender", loggedUser.getGenderString());
		eventData.put("name", loggedUser.getName());
		eventData.put("user_id", String.valueOf(loggedUser.getId()));

		ParseAnalytics.trackEventInBackground("USER_LOGIN", eventData);

		Branch.getInstance().setIdentity(String.valueOf(loggedUser.getId()));
		Branch.getInstance().userCompletedAction("USER_LOGIN");
	}

	/**
	 * POSTs largeParam[0] as JSON to groups through createNewGroup. Unlike the other handlers,
	 * success returns the whole response array, so the listener gets both the status text at index
	 * 0 and the body at index 1.
	 */
	private Object createGroup() {
		Object resultObject;

		String jsonParam = largeParam[0];
		String urlMethod = "groups";
		String http_post_request = Urls.API_URL + urlMethod;
		String[] resp = createNewGroup(http_post_request, jsonParam);

		System.out.println("createGroup >> " + resp[0]);


		if (!TextUtils.isEmpty(resp[0])) {

			if (resp[0].contains("201") || resp[0].contains("200") ) {

				resultObject = resp;

			}else if (resp[0].contains("401") || resp[0].contains("403")){
				resultObject = new ErrorObj("Unauthorized");
			}else if (resp[0].contains("400")){
				resultObject = new ErrorObj("form has errors");
			} else if (resp[0].contains("409")){
				resultObject = new ErrorObj("already has a group");
			}else {
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}

	/**
	 * Inputs: [0] JSON body and [1] group id. The id is URL-encoded into groups/{id}, and the body
	 * is sent with the PUT helper. Only 204 counts as success, which gives true and fires the
	 * update events.
	 */
	private Object updateGroup() {
		Object resultObject;

		try {
			String jsonParam = largeParam[0];
			// encode with a charset name declares UnsupportedEncodingException, which is why the
			// catch at the end of the method exists; it maps to the generic error.
			String groupId =  URLEncoder.encode(largeParam[1], "UTF-8");

			String urlMethod = "groups/"+groupId;
			String http_post_request = Urls.API_URL + urlMethod;
			String resp = getResponceByJsonParamPutMethod(http_post_request, jsonParam);

			System.out.println("updateGroup >> " + resp);


			if (!TextUtils.isEmpty(resp)) {

				if (resp.contains("204")) {

					resultObject = true;

					sendUpdateGroupEvents();


				}else if (resp.contains("404")){
					resultObject = new ErrorObj("Group not found");
				}else if (resp.contains("400")){
					resultObject = new ErrorObj("form has errors");
				}else if (resp.contains("401") || resp.contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * Marks the Parse installation with updatedGroup and saves it in the background, then reports
	 * GROUP_UPDATED to Parse Analytics and Branch. The group data comes from
	 * AppController.getUserGroup, not from the request, and its id and city are read without a
	 * null check, so a stored group must exist when a 204 arrives.
	 */
	private void sendUpdateGroupEvents(){
		final Group updatedGroup = AppController.getUserGroup();

		// A failure while setting the flag is only logged, so the save and the analytics below
		// still run.
		try {
			ParseInstallation.getCurrentInstallation().put("updatedGroup", true);
		} catch (Exception e) {
			Log.e("com.parse.push", "Parse error", e);
		}
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// The callback logs whether or not e is null and has no effect on the task's
				// result, which updateGroup returns without waiting for the save.
				Log.e("com.parse.push", "profile saving done", e);
			}
		});

		Map<String, String> groupEvent = new HashMap<String, String>();
		groupEvent.put("groupId", String.valueOf(updatedGroup.getId()));
		groupEvent.put("city", updatedGroup.getCity());
		// country is added only when known, while city is put as returned, since HashMap accepts
		// null values.
		if(AppController.getUserCountry()!=null) {
			groupEvent.put("country", AppController.getUserCountry());
		}

		ParseAnalytics.trackEventInBackground("GROUP_UPDATED", groupEvent);

		Branch.getInstance().userCompletedAction("GROUP_UPDATED");


	}

	/**
	 * Inputs: [0] registration id, sent as reg_id, and [1] user id, placed as given in
	 * users/{id}/googleid. Only 200 gives true.
	 */
	private Object postGoogleRegId() {
		Object resultObject;

		String userId = largeParam[1];

		MultipartEntityBuilder multipartEntity;

		multipartEntity = MultipartEntityBuilder.create();

		multipartEntity.addPart("reg_id", new StringBody(largeParam[0], ContentType.TEXT_PLAIN));

		String urlMethod = "users/"+userId+"/googleid";
		String http_post_request = Urls.API_URL + urlMethod;
		String[] resp = postMultipart(http_post_request, multipartEntity);

		System.out.println("post google reg id>> " + resp[0]);


		if (!TextUtils.isEmpty(resp[0])) {

			if (resp[0].contains("200")) {
				resultObject = true;

			}else if (resp[0].contains("406")){
				resultObject = new ErrorObj("Not acceptable picture");
			}else if (resp[0].contains("400")){
				resultObject = new ErrorObj("Bad request");
			}else if (resp[0].contains("401")){
				resultObject = new ErrorObj("Unauthorized");
			}else{
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}
	/**
	 * Inputs: [0] accept value and [1] user id for users/{id}/request. The form is posted with the
	 * logged-in multipart helper, and a 200 body is parsed into the Group returned.
	 */
	private Object postAcceptRequest() {
		Object resultObject;

		String userId = largeParam[1];

		MultipartEntityBuilder multipartEntity;

		multipartEntity = MultipartEntityBuilder.create();

		multipartEntity.addPart("accept", new StringBody(largeParam[0], ContentType.TEXT_PLAIN));

		String urlMethod = "users/"+userId+"/request";
		String http_post_request = Urls.API_URL + urlMethod;
		String[] resp = getResponceByMultipartLogged(http_post_request, multipartEntity);

		System.out.println("post google reg id>> " + resp[0]);


		if (!TextUtils.isEmpty(resp[0])) {

			if (resp[0].contains("200")) {

				JSONParser jParser = new JSONParser();
				Group group = jParser.getGroupData(resp[1]);

				resultObject = group;


			}else if (resp[0].contains("406")){
				resultObject = new ErrorObj("Not acceptable picture");
			}else if (resp[0].contains("400")){
				resultObject = new ErrorObj("Bad request");
			}else if (resp[0].contains("401") || resp[0].contains("403")){
				resultObject = new ErrorObj("Unauthorized");
			}else{
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}

	/**
	 * Inputs: [0] local image path, wrapped as a FileBody part named file, and [1] group id for
	 * groups/{id}/picture. On 200 the picture events fire first, and the result is the raw body
	 * string resp[1], not a parsed object.
	 */
	private Object uploadGroupPic() {
		Object resultObject;

		MultipartEntityBuilder multipartEntity;

		multipartEntity = MultipartEntityBuilder.create();

		String imgPath = largeParam[0];
		File imageToUpload = new File(imgPath);
		multipartEntity.addPart("file", new FileBody(imageToUpload));

		String groupId = largeParam[1];

		String urlMethod = "groups/"+groupId+"/picture";
		String http_post_request = Urls.API_URL + urlMethod;
		String[] resp = uploadImage(http_post_request, multipartEntity);

        System.out.println("upload pic >> " + resp[0]);


		if (!TextUtils.isEmpty(resp[0])) {

			if (resp[0].contains("200")) {
				sendGroupPictureEvents(groupId);
				resultObject = resp[1];

			}else if (resp[0].contains("406")){
				resultObject = new ErrorObj("Not acceptable picture");
			}else if (resp[0].contains("400")){
				resultObject = new ErrorObj("Bad request");
			}else if (resp[0].contains("401") || resp[0].contains("403")){
				resultObject = new ErrorObj("Unauthorized");
			}else{
				resultObject = new ErrorObj("Your reuest failed");
			}


		} else {
			resultObject = new ErrorObj("Your reuest failed");
		}
		return resultObject;
	}

	/**
	 * Sets both updatedGroup and updatedPicture on the Parse installation and saves it in the
	 * background. It then reports GROUP_ADDED_PICTURE with the group id to Parse Analytics and
	 * Branch.
	 */
	private void sendGroupPictureEvents(String groupId){
		try {
			ParseInstallation.getCurrentInstallation().put("updatedGroup", true);
			ParseInstallation.getCurrentInstallation().put("updatedPicture", true);
		} catch (Exception e) {
			Log.e("com.parse.push", "Parse error", e);
		}
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				Log.e("com.parse.push", "profile saving done", e);
			}
		});



		Map<String, String> groupEvent = new HashMap<String, String>();
		groupEvent.put("groupId", groupId);

		ParseAnalytics.trackEventInBackground("GROUP_ADDED_PICTURE", groupEvent);

		Branch.getInstance().userCompletedAction("GROUP_ADDED_PICTURE");
	}

	/**
	 * GETs groups/{id}, with largeParam[0] URL-encoded as the id, and parses a 200 body into a
	 * Group.
	 */
	private Object groupDetails() {
		Object resultObject;

		try {
			String gId = URLEncoder.encode(largeParam[0], "UTF-8");

			String urlMethod = "groups/"+gId;
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getResponceSimple(http_post_request);
			System.out.println("group details response: " + resp[0]);

			System.out.println("details >> " + resp[0]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Group gData = jParser.getGroupData(resp[1]);

					resultObject = gData;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Group not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (IOException e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * Looks up the group through a user: largeParam[0] is a user id, encoded into
	 * users/{id}/group, and the status mapping matches groupDetails.
	 */
	private Object groupDetailsFromFB() {
		Object resultObject;

		try {
			String userId = URLEncoder.encode(largeParam[0], "UTF-8");

			String urlMethod = "users/"+userId+"/group";
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getResponceSimple(http_post_request);
			System.out.println("group details from fbresponse: " + resp[0]);

			System.out.println("details >> " + resp[0]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Group gData = jParser.getGroupData(resp[1]);

					resultObject = gData;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Group not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (IOException e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * POSTs an empty JSON string to groups/{id}/request and returns the Group parsed from a 200
	 * body.
	 */
	private Object postRequestGroup() {
		Object resultObject;

		try {
			String gId = URLEncoder.encode(largeParam[0], "UTF-8");



			String urlMethod = "groups/"+gId+"/request";
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getJsonResponceByJsonParam(http_post_request,"");
			System.out.println("group block response: " + resp[0]);

			System.out.println("block >> " + resp[0]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Group group = jParser.getGroupData(resp[1]);

					resultObject = group;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Group not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (Exception e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * Same flow as postRequestGroup, against groups/{id}/block.
	 */
	private Object postBlockGroup() {
		Object resultObject;

		try {
			String gId = URLEncoder.encode(largeParam[0], "UTF-8");



			String urlMethod = "groups/"+gId+"/block";
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getJsonResponceByJsonParam(http_post_request,"");
			System.out.println("group block response: " + resp[0]);

			System.out.println("block >> " + resp[0]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Group group = jParser.getGroupData(resp[1]);

					resultObject = group;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Group not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (Exception e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * Reads nothing from largeParam; it GETs conversations and returns whatever
	 * JSONParser.getConversations builds from a 200 body.
	 */
	private Object getConversations() {
		Object resultObject;

		try {

			String urlMethod = "conversations";
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getResponceSimple(http_post_request);
			System.out.println("get conversations response code: " + resp[0]);

			System.out.println("get conversations response: " + resp[1]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Object conversations = jParser.getConversations(resp[1]);

					resultObject = conversations;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Group not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (IOException e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * largeParam[0] must be a decimal integer: encoding leaves digits unchanged and
	 * Integer.valueOf then parses them, so 42 yields groups/42/conversation. A non-numeric id
	 * throws NumberFormatException, which none of the catches below handle.
	 */
	private Object getConversationToGroup() {
		Object resultObject;

		try {

			int gId = Integer.valueOf(URLEncoder.encode(largeParam[0], "UTF-8"));
			String urlMethod = "groups/"+gId+"/conversation";
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getResponceSimple(http_post_request);
			System.out.println("get conversation to group  response code: " + resp[0]);

			System.out.println("get conversations to group response: " + resp[1]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Object conv = jParser.getConversation(resp[1]);

					resultObject = conv;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Conversation not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (IOException e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * Same integer rule as getConversationToGroup: id 7 gives conversations/7, and a 200 body is
	 * parsed with getConversation.
	 */
	private Object getConversationWithId() {
		Object resultObject;

		try {

			int convId = Integer.valueOf(URLEncoder.encode(largeParam[0], "UTF-8"));
			String urlMethod = "conversations/"+convId;
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getResponceSimple(http_post_request);
			System.out.println("get conversation with id  response code: " + resp[0]);

			System.out.println("get conversations with id response: " + resp[1]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Object conv = jParser.getConversation(resp[1]);

					resultObject = conv;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Conversation not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (IOException e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}


	/**
	 * [0] conversation id and [1] since id must both be integers. For example, 7 and 120 give
	 * conversations/7/messages?since_id=120, and a 200 body goes to getMessagesOfConversation.
	 */
	private Object getMessagesOfConver() {
		Object resultObject;

		try {

			int conversationId = Integer.valueOf(URLEncoder.encode(largeParam[0], "UTF-8"));
			int sinceId = Integer.valueOf(URLEncoder.encode(largeParam[1], "UTF-8"));

			System.out.println("get conversation"+conversationId+ " messages since id: "+sinceId);

			String urlMethod = "conversations/"+conversationId+"/messages";
			String http_post_request = Urls.API_URL + urlMethod + "?since_id=" +sinceId;
			String[] resp = getResponceSimple(http_post_request);
			System.out.println("get conversation messages response code: " + resp[0]);

			System.out.println("get conversations messages response: " + resp[1]);


			if (!TextUtils.isEmpty(resp[0])) {

				if (resp[0].contains("200")) {

					JSONParser jParser = new JSONParser();
					Object conv = jParser.getMessagesOfConversation(resp[1]);

					resultObject = conv;

				}else if (resp[0].contains("404")){
					resultObject = new ErrorObj("Group not found");
				}else if (resp[0].contains("401") || resp[0].contains("403")){
					resultObject = new ErrorObj("Unauthorized");
				}else{
					resultObject = new ErrorObj("Your reuest failed");
				}


			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}
		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		} catch (IOException e) {
			resultObject = new ErrorObj("internet error");
			e.printStackTrace();
		}
		return resultObject;
	}

	/**
	 * Inputs: [0] conversation id, encoded into conversations/{id}/messages, and [1] JSON message
	 * body, posted with the JSON helper that also returns the reply body.
	 */
	private Object sendMessageToConver() {
		Object resultObject = null;

		try {

			String jsonParam = largeParam[1];
			String conversId = URLEncoder.encode(largeParam[0], "UTF-8");

			String urlMethod = "conversations/" + conversId + "/messages";
			String http_post_request = Urls.API_URL + urlMethod;
			String[] resp = getJsonResponceByJsonParam(http_post_request, jsonParam);

			System.out.println("post message >> " + resp[0]);

			String body = resp[1];

			// The body is checked before the status, so a reply with an empty body gets the
			// generic error whatever its status; a 200 or 204 with a body is parsed by getMessage.
			if (!TextUtils.isEmpty(body)) {

				if (resp[0].contains("204") || resp[0].contains("200") ) {

					JSONParser jParser = new JSONParser();
					Object message = jParser.getMessage(body);
					resultObject = message;

				} else if (resp[0].contains("404")) {
					resultObject = new ErrorObj("Group not found");
				} else if (resp[0].contains("400")) {
					resultObject = new ErrorObj("form has errors");
				} else if (resp[0].contains("401") || resp[0].contains("403")) {
					resultObject = new ErrorObj("Unauthorized");
				} else {
					resultObject = new ErrorObj("Your reuest failed");
				}
			} else {
				resultObject = new ErrorObj("Your reuest failed");
			}

		} catch (UnsupportedEncodingException e) {
			resultObject = new ErrorObj("Your reuest failed");
			e.printStackTrace();
		}
		return resultObject;
	}

}
