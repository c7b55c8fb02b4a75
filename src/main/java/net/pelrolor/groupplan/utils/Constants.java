/*
 * Collects the shared constants of the app: Facebook Graph field and permission strings, the site
 * domain, integer codes for intent extras and request codes, string keys that tell requests apart,
 * and event names. Everything is static and final, so other classes read these values directly,
 * and nothing here holds state or runs logic.
 */
package net.pelrolor.groupplan.utils;

import java.util.Arrays;
import java.util.List;

public class Constants {
                            
    public static final String FB_FIELDS_PARAM = "fields";
    /**
     * Comma-separated profile field list, stored exactly as written, including the spaces after
     * some commas.
     */
    public static final String FB_ME_FIELDS = "id,name,email,gender, birthday,picture,first_name,last_name";
    public static final String[] FACEBOOK_PERMS = {"user_about_me", "user_photos"};
    /**
     * Nested field expansion: each album is requested with its id, name, count and cover photo,
     * and each album's photos with the field list in the parentheses after photos.fields.
     */
    public static final String FB_PHOTO_ALBUM_FIELDS = "albums.fields(id,name,photos.fields(id,icon,picture,source,name,height,width),count,cover_photo)";
    /**
     * Built by concatenation, so it holds the whole album expansion, then a comma, then a second,
     * top-level photos expansion that adds the album field and caps the list with limit(100);
     * changing FB_PHOTO_ALBUM_FIELDS changes this value too.
     */
    public static final String FB_ALL_PHOTO_FIELDS = FB_PHOTO_ALBUM_FIELDS + ",photos.fields(id,icon,picture,source,name,height,width,album).limit(100)";
    public static final String FB_FRIENDS_FIELDS = "id, name , picture,birthday,first_name,last_name,gender";

    
    public static final String URI_FOR_DOMAIN = "groupplan.example";

    /**
     * Values of the groupMode and signupMode extras, then the request codes RELOGIN and
     * INTENT_SHOW_FRIEND_REQUESTS.
     */
    public static final int INTENT_EDIT = 16;
    public static final int INTENT_CREATNEW = 15;
    public static final int INTENT_UPDATE_MESSAGES = 17;
    public static final int INTENT_FACEBOOK_SIGNUP = 11;
    public static final int INTENT_NORMAL_SIGNUP = 12;
	/**
	 * The seven integers here are all different (11, 12, 15, 16, 17, 44, 88), so a new code should
	 * take an unused number to stay distinguishable.
	 */
	public static final int RELOGIN = 88;
    public static final int INTENT_SHOW_FRIEND_REQUESTS = 44;

    /**
     * Each key string differs from the others, so a value compared against these constants matches
     * at most one of them.
     */
    public static final String KEY_SIGNUP = "signup";
    public static final String KEY_LOGIN = "login";
    public static final String KEY_FB_LOGIN = "login_fb";
    public static final String KEY_SIGNUP_AND_GROUP = "signupandgroup";
    public static final String KEY_CREATEGROUP = "creategroup";
    public static final String KEY_UPDATEGROUP = "updategroup";
    public static final String KEY_GROUPDETAILS = "groupdetails";
    public static final String KEY_GROUPDETAILS_FOM_FB = "groupdetailsfacebook";
    public static final String KEY_POSTGOOGLEREGID = "postgoogleregid";
    public static final String KEY_GROUPBLOCK = "postBlockGroup";
    public static final String KEY_GROUPREQUEST = "postRequestGroup";
    public static final String KEY_UPLOADGROUPHOTO = "uploadgrouphoto";
    public static final String KEY_ACCEPTREQUEST = "acceptRequest";
    public static final String KEY_GET_CONVERSATION_WITH_ID = "getConverWithId";
    public static final String KEY_SEND_MESSAGE = "sendMessageToConver";
    public static final String KEY_GET_CONVERSATION_TO_GROUP = "getConverToGroup";
    public static final String KEY_GET_CONVERSATIONS = "getConvers";
    public static final String KEY_GET_MESSAGES_CONVER = "getMessagesConver";
    
    /**
     * Each event name's value equals its constant name, which keeps the string and the identifier
     * in step when a new event is added.
     */
    public static final String GUEST_CLICK_LOGIN = "GUEST_CLICK_LOGIN";
    public static final String GUEST_INVITED_CLICK_LOGIN = "GUEST_INVITED_CLICK_LOGIN";
    public static final String GUEST_INVITED_OPEN_APP = "GUEST_INVITED_OPEN_APP";

    public static final String USER_CLICK_GROUP_INFO = "USER_CLICK_GROUP_INFO";
    public static final String USER_BLOCK_GROUP = "USER_BLOCK_GROUP";
    public static final String USER_LOGIN = "USER_LOGIN";
    public static final String USER_SEARCH_MORE_GROUPS = "USER_SEARCH_MORE_GROUPS";
    public static final String USER_SEND_TOKE = "USER_SEND_TOKE";
    public static final String GROUP_ADDED_PICTURE = "GROUP_ADDED_PICTURE";
    public static final String USER_REGISTERED = "USER_REGISTERED";
    public static final String USER_REACH_GROUP_LIST_END = "USER_REACH_GROUP_LIST_END";
    public static final String USER_ENTERED_GROUP = "USER_ENTERED_GROUP";
    public static final String GROUP_UPDATED = "GROUP_UPDATED";
    public static final String GROUP_REGISTERED = "GROUP_REGISTERED";
    public static final String USER_SEND_MESSAGE = "USER_SEND_MESSAGE";
    public static final String GROUP_INVITE_FACEBOOK_FRIEND = "GROUP_INVITE_FACEBOOK_FRIEND";
    public static final String GROUP_ADD_FACEBOOK_FRIEND = "GROUP_ADD_FACEBOOK_FRIEND";


    /**
     * Arrays.asList gives a fixed-size list, so elements can be replaced but adding or removing
     * throws UnsupportedOperationException; it is a separate list from FACEBOOK_PERMS and shares
     * only user_photos with it.
     */
    public static final List<String> permissionNeeds = Arrays.asList("public_profile", "user_photos", "email",
            "user_birthday", "user_friends");

}
