/*
 * Turns server JSON text into the app's model objects using two libraries. Users and groups are
 * read with org.json through getkeyValue_Str, and conversations and messages are mapped by Gson
 * reflection. getJSONFromUrl also performs a blocking HTTP GET and returns the response's "groups"
 * array. getUserData and getGroupData write into AppController as they go, saving the user, ids,
 * group prefs, the current group and its picture. When a field fails, they return a partly filled
 * object instead of throwing.
 */
package net.pelrolor.groupplan.parsing;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.model.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * These are static, so every instance shares them. getJSONFromUrl clears jarray before it
     * parses, so a response that fails to parse returns null.
     */
    static InputStream iStream = null;
    static JSONArray jarray = null;
    static String json = "";

    // constructor
    public JSONParser(){

    }

    // get the "groups" array from the json at the url
    // by making an HTTP GET request
    public JSONArray getJSONFromUrl(String url) {

        // Making HTTP request

        StringBuilder builder = new StringBuilder();
        // The request blocks until the server answers, so callers such as ParseWS run it off the
        // UI thread, where Android refuses network access.
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only a 200 response is read. Any other status, or an IOException, leaves the builder
            // empty, and parsing the empty string below throws JSONException, so null is returned.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                Log.e("==>", "Failed to download file");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        jarray = null;
        try {
            Log.i("Builder", builder.toString());
            JSONObject jObj = new JSONObject(builder.toString());
            // getJSONArray throws when the body is an object with no "groups" array; that is
            // caught too and leaves null.
            jarray = jObj.getJSONArray("groups");
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data "+ e.toString());
        }

        return jarray;



    }

    /**
     * Expects one user object with id, name, sex, age, web-view fields and a "groups" array.
     * Numeric fields go through parseLong or parseInt, and a missing key reads as "", so one
     * absent or non-numeric value throws NumberFormatException and the catch returns the user as
     * filled so far. Example: a missing "age" leaves id, name and gender set, groups unset, and
     * nothing saved to AppController.
     */
    public User getUserData(String json){
        User user = null;
        JSONObject jo;

        try{
            jo = new JSONObject(json);
            user = new User();
            user.setId(Long.parseLong(getkeyValue_Str(jo, "id")));
            try {
                // URLDecoder reverses the URL encoding, turning "+" into a space and %-escapes
                // back into characters.
                user.setName(URLDecoder.decode(getkeyValue_Str(jo, "name"), "UTF-8"));
                if(getkeyValue_Str(jo, "profile_pic") != null){
                    user.setProfilePic(URLDecoder.decode(getkeyValue_Str(jo, "profile_pic"), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            user.setGender(Integer.parseInt(getkeyValue_Str(jo, "sex")));
            user.setAge(Integer.parseInt(getkeyValue_Str(jo, "age")));
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key
            // reads as false.
            user.setShow_web_view(Boolean.parseBoolean(getkeyValue_Str(jo, "show_web_view")));
            user.setCan_close_web_view(Boolean.parseBoolean(getkeyValue_Str(jo, "can_close_web_view")));
            try {
                user.setWeb_view_url(URLDecoder.decode(getkeyValue_Str(jo, "web_view_url"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ArrayList<Group> groups = new ArrayList<Group>();

            //get all groups
            JSONArray groupArr = jo.getJSONArray("groups");
            if (groupArr.length()>0){
                for (int i=0; i<groupArr.length(); i++){
                    JSONObject joGroup = groupArr.getJSONObject(i);
                    Group group = new Group();

                    group.setId(Integer.parseInt(getkeyValue_Str(joGroup, "id")));

                    try {
                        group.setName(URLDecoder.decode(getkeyValue_Str(joGroup, "name"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    // Stored as received, without URL-decoding, unlike the name.
                    group.setProfile_picture(getkeyValue_Str(joGroup, "profile_picture"));

                    ArrayList<User> requesters = new ArrayList<User>();
                    // Each group must carry "my_friend_requests"; without it getJSONArray throws
                    // and the whole user parse stops.
                    JSONArray requestsArr = joGroup.getJSONArray("my_friend_requests");
                    if(requestsArr != null){
                        if (requestsArr.length()>0){
                            for (int j=0; j<requestsArr.length(); j++){
                                JSONObject joMember = requestsArr.getJSONObject(j);
                                User userRequester = new User();
                                try {
                                    String s = URLDecoder.decode(getkeyValue_Str(joMember, "name"), "UTF-8");
                                    userRequester.setName(s);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                userRequester.setId(Long.parseLong(getkeyValue_Str(joMember, "id")));
                                if(getkeyValue_Str(joMember, "linked_fb_id") != null){
                                    userRequester.setLinked_fb_id(getkeyValue_Str(joMember, "linked_fb_id"));
                                }
                                userRequester.setRole(Integer.parseInt(getkeyValue_Str(joMember, "role")));
                                userRequester.setGender(Integer.parseInt(getkeyValue_Str(joMember, "sex")));
                                userRequester.setAge(Integer.parseInt(getkeyValue_Str(joMember, "age")));
                                userRequester.setProfilePic(getkeyValue_Str(joMember, "profile_pic"));
                                requesters.add(userRequester);
                            }
                        }
                    }
                    group.setMy_friend_requests(requesters);
                    groups.add(group);

                    // Passes the id through parseInt, so "007" is saved as "7"; this runs once per
                    // group in array order.
                    AppController.saveUserPrefsGroup(Integer.parseInt(getkeyValue_Str(joGroup, "id"))+"");
                }
            }
            user.setGroups(groups);

            // Save user data
            AppController.saveUser(user);

            AppController.saveUserId(String.valueOf(user.getId()));

        }catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Expects an object with a "conversations" array. Gson maps each element onto Conversation
     * fields whose names match the JSON keys exactly, such as group_from and creation_date. Keys
     * with no matching field are ignored, and unmatched fields keep their defaults. Malformed JSON
     * throws from parse and is not caught here.
     */
    public List<Conversation> getConversations(String json) {
    	
    	Gson gson = new Gson();
    	
    	JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(json).getAsJsonObject();
        obj.get("conversations").toString();
    	
    	List<Conversation> conversations = new ArrayList<Conversation>();
    	JsonArray conversationsarray = obj.getAsJsonArray("conversations");

    	for (int i = 0; i < conversationsarray.size(); i++) {
        	JsonElement cjson = conversationsarray.get(i);
        	Conversation c = gson.fromJson(cjson, new TypeToken<Conversation>(){}.getType());
			conversations.add(c);
		}
    	
    	return conversations;
    }

    /**
     * Expects an object with a "messages" array and returns the messages in array order.
     */
    public List<Message> getMessagesOfConversation(String json){
		
		Gson gson = new Gson();
		
		new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssz").create();
		
		JsonParser parser = new JsonParser();
		JsonObject obj = parser.parse(json).getAsJsonObject();

        List<Message> messages = new ArrayList<Message>();
		
		JsonArray msgsarray = obj.getAsJsonArray("messages");
        Message m;
		for (int i = 0; i < msgsarray.size(); i++) {
	    	JsonElement cjson = msgsarray.get(i);
	    	// Uses the plain Gson instance, so Message fields are mapped by name with Gson's
	    	// default date handling.
	    	m = gson.fromJson(cjson, new TypeToken<Message>(){}.getType());
	    	messages.add(m);
		}


        return messages;
		
    }
    
    /**
     * Expects the message nested under a "message" key, as in {"message": {...}}.
     */
    public Message getMessage(String json) {
    	Gson gson = new Gson();
    	JsonParser parser = new JsonParser();
        JsonElement jsonMessage = parser.parse(json).getAsJsonObject().getAsJsonObject("message");

        Message m = gson.fromJson(jsonMessage, new TypeToken<Message>(){}.getType());
		
		return m;
	}
    
    /**
     * Follows the same failure rule as getUserData. A non-numeric id, group_type, latitude,
     * longitude, num_members or member field stops the parse, the group is returned as filled so
     * far, and setGroup at the end is skipped.
     */
    public Group getGroupData(String json){
        Group group = null;
        JSONObject jo;

        try{
            jo = new JSONObject(json);
            group = new Group();
            group.setId(Integer.parseInt(getkeyValue_Str(jo, "id")));
            try {
                group.setName(URLDecoder.decode(getkeyValue_Str(jo, "name"), "UTF-8"));
                // A missing description or city becomes "" rather than null.
                group.setDescription(URLDecoder.decode(getkeyValue_Str(jo, "description"), "UTF-8"));
                group.setCity(URLDecoder.decode(getkeyValue_Str(jo, "city"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            group.setGroup_type(Integer.parseInt(getkeyValue_Str(jo, "group_type")));
            group.setLatitude(Float.parseFloat(getkeyValue_Str(jo, "latitude")));
            group.setLongitude(Float.parseFloat(getkeyValue_Str(jo, "longitude")));
            group.setNum_members(Integer.parseInt(getkeyValue_Str(jo, "num_members")));
            // A missing picture is stored as "", which is not null, so Group.getProfile_picture
            // will not fall back to the owner's picture or the default.
            group.setProfile_picture(getkeyValue_Str(jo, "profile_picture"));
            
            // When the parsed group is the user's own, the cached picture for it is refreshed too;
            // the ids are compared as strings.
            if(AppController.getUserGroupId().equalsIgnoreCase(group.getId()+"")){
            	AppController.setUserGroupProfilePic(group.getProfile_picture());
            }

            ArrayList<User> members = new ArrayList<User>();
            //get all members
            JSONArray membersjArr = jo.getJSONArray("members");
            if (membersjArr.length()>0){
                for (int i=0; i<membersjArr.length(); i++){
                    JSONObject joMember = membersjArr.getJSONObject(i);
                    User user = new User();
                    try {
                        String s = URLDecoder.decode(getkeyValue_Str(joMember, "name"), "UTF-8");
						user.setName(s);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                    if(getkeyValue_Str(joMember, "linked_fb_id") != null){
                        user.setLinked_fb_id(getkeyValue_Str(joMember, "linked_fb_id"));
                    }
                    user.setId(Long.parseLong(getkeyValue_Str(joMember, "id")));
                    user.setRole(Integer.parseInt(getkeyValue_Str(joMember, "role")));
                    user.setGender(Integer.parseInt(getkeyValue_Str(joMember, "sex")));
                    user.setAge(Integer.parseInt(getkeyValue_Str(joMember, "age")));
                    user.setProfilePic(getkeyValue_Str(joMember, "profile_pic"));
                    members.add(user);
                }
            }
            group.setMembers(members);

            ArrayList<User> requesters = new ArrayList<User>();
            JSONArray requestsArr = jo.getJSONArray("my_friend_requests");
            if(requestsArr != null){
	            if (requestsArr.length()>0){
	                for (int i=0; i<requestsArr.length(); i++){
	                    JSONObject joMember = requestsArr.getJSONObject(i);
	                    User user = new User();
	                    try {
	                        String s = URLDecoder.decode(getkeyValue_Str(joMember, "name"), "UTF-8");
							user.setName(s);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	                    user.setId(Long.parseLong(getkeyValue_Str(joMember, "id")));
	                    if(getkeyValue_Str(joMember, "linked_fb_id") != null){
                            user.setLinked_fb_id(getkeyValue_Str(joMember, "linked_fb_id"));
	                    }
	                    user.setRole(Integer.parseInt(getkeyValue_Str(joMember, "role")));
	                    user.setGender(Integer.parseInt(getkeyValue_Str(joMember, "sex")));
	                    user.setAge(Integer.parseInt(getkeyValue_Str(joMember, "age")));
	                    user.setProfilePic(getkeyValue_Str(joMember, "profile_pic"));
	                    requesters.add(user);
	                }
	            }
            }
            group.setMy_friend_requests(requesters);

            // Only the owner's name, sex and age are read, so its id and picture keep their
            // defaults; a missing "owner" object throws JSONException.
            JSONObject ownerObj = jo.getJSONObject("owner");
            User user = new User();
			try {
				user.setName(URLDecoder.decode(getkeyValue_Str(ownerObj, "name"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            user.setGender(Integer.parseInt(getkeyValue_Str(ownerObj, "sex")));
            user.setAge(Integer.parseInt(getkeyValue_Str(ownerObj, "age")));
            group.setOwner(user);

            // Reached only when every field above has parsed, so a failed parse never replaces
            // AppController's group.
            AppController.getInstance().setGroup(group);
        }catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("Parser", "Received group: "+json);
        return group;
    }


    /**
     * Returns the value as a string, or "" when the key is absent or getString throws. The result
     * is never null, and numeric parsing of "" throws NumberFormatException for the callers to
     * catch.
     */
    private String getkeyValue_Str(JSONObject jo, String tag){
        String key_value="";
        if(jo.has(tag)){
            try {
                key_value=jo.getString(tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return key_value;
    }
    
	/**
	 * Expects the conversation nested under a "conversation" key and maps it with the same
	 * field-name rules as getConversations.
	 */
	public Conversation getConversation(String json) {
    	
		Gson gson = new Gson();
    	JsonParser parser = new JsonParser();
        JsonElement jsonConv = parser.parse(json).getAsJsonObject().getAsJsonObject("conversation");

        Conversation conv = gson.fromJson(jsonConv, new TypeToken<Conversation>(){}.getType());
		
	    return conv;
	}

}
