/*
 * Holds a group's profile, location, members, owner and pending friend requests, filled by the
 * parser's getGroupData and getUserData. Two getters derive a value instead of returning the raw
 * field. The picture falls back to the owner's picture or a default and is then cached, and the
 * member count prefers the members list. getAllmembersJSON turns each member into one JSON object
 * string.
 */
package net.pelrolor.groupplan.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import net.pelrolor.groupplan.utils.Urls;

public class Group implements Serializable{
    public static final int FEMALE_GROUP = 1;
    public static final int MALE_GROUP = 2;
    public static final int MIXED_GROUP = 3;
    private int id;
    private String name;
    private String description;
    private int group_type;
    private float latitude;
    private float longitude;
    private ArrayList<User> members;
    private User owner;
    private String profile_picture;
    private String city;
    private Calendar creationDate;
    private int num_members;
    private ArrayList<User> my_friend_requests;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String groupName) {
        this.name = groupName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String groupInfo) {
        this.description = groupInfo;
    }

    public int getGroup_type() {
        return group_type;
    }

    public void setGroup_type(int group_type) {
        this.group_type = group_type;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public ArrayList<User> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<User> members) {
        this.members = members;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    /**
     * Fills the field only while it is null and keeps that value afterwards, so an owner set later
     * does not change it. An empty string from the parser counts as set and gets no fallback. If
     * the owner's picture is null, the field stays null and the lookup repeats on the next call.
     */
    public String getProfile_picture() {
        if(profile_picture == null){
            if(getOwner() != null){
                profile_picture = getOwner().getProfilePic();
            }else {
                profile_picture = Urls.DEFAULT_GROUP_PIC;
            }
        }
        return profile_picture;
    }

    public void setProfile_picture(String profilePicUrl) {
        this.profile_picture = profilePicUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Calendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Calendar creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Example: after setNum_members(12) with a three-member list this returns 3; the stored 12
     * comes back only when there is no list.
     */
    public int getNum_members() {
        return members != null ? members.size() : num_members;
    }

    public void setNum_members(int num_members) {
        this.num_members = num_members;
    }

    public ArrayList<User> getMy_friend_requests() {
        return my_friend_requests;
    }

    public void setMy_friend_requests(ArrayList<User> my_friend_requests) {
        this.my_friend_requests = my_friend_requests;
    }

    /**
     * Builds one string per member by concatenation, and getMembers must not be null. The name is
     * URL-encoded, so "Ana Maria" becomes "Ana+Maria", which URLDecoder in the parser turns back.
     * Sex and age go in as bare numbers. Role and id go in as quoted strings, and only when above
     * 0. The picture and linked id go in unencoded.
     */
    public ArrayList<String> getAllmembersJSON() {
        ArrayList<String> allmembers = new ArrayList<String>();
        for (User user: getMembers()) {
            String userJson = "";
            try {
                userJson = "{\"name\":\"" + URLEncoder.encode(user.getName(), "UTF-8")
                    + "\",\"sex\":" + user.getGender() + ",\"age\":" + user.getAge();
                if(user.getProfilePic() != null && !user.getProfilePic().equals(null)){
                    userJson += ",\"profile_pic\":\"" + user.getProfilePic() + "\"";
                }
                if(user.getLinked_fb_id() != null && !user.getLinked_fb_id().equals(null)){
                    userJson += ",\"linked_fb_id\":\"" + user.getLinked_fb_id() + "\"";
                }
                if(user.getRole() > 0){
                    userJson += ",\"role\":\"" + user.getRole() + "\"";
                }
                if(user.getId() > 0){
                    userJson += ",\"id\":\"" + user.getId() + "\"";
                }
                userJson += "}";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            allmembers.add(userJson);
            if(getOwner() != null && !user.getName().equalsIgnoreCase(getOwner().getName())){
            }
        }
        return allmembers;
    }
}
