/*
 * Models a user with plain getters and setters, plus two derived reads: getGroups creates a
 * missing list, and getWeb_view_url turns a missing url into an empty string. The two constants
 * are the only gender values with their own label. The two constructors serve the parser and code
 * that builds a user by hand.
 */
package net.pelrolor.groupplan.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user as the server sends it: id, name, sex (1 female, 2 male, 0 unknown), age, profile_pic,
 * role, linked_fb_id. Gson maps gender to "sex" and profilePic to "profile_pic"; the other fields
 * keep their names. Login also brings groups and the web view flags.
 */
public class User implements Serializable {

    /**
     * Compared against gender in getGenderString; any other value, 0 included, falls through to
     * "unknown".
     */
    public static final int FEMALE = 1;
    public static final int MALE = 2;

    private long id;
    private String name;
    private String surname1;
    @SerializedName("profile_pic")
    private String profilePic;
    @SerializedName("sex")
    private int gender;
    private int age;
    private int role;
    private String linked_fb_id;
    /**
     * Null after parsing when the server sends no groups; getGroups replaces that null on its
     * first read.
     */
    private ArrayList<Group> groups;
    private boolean show_web_view;
    private boolean can_close_web_view;
    private String web_view_url;

    /**
     * Used when the object is built from JSON; every field keeps its default until filled.
     */
    public User() {
    }

    /**
     * Leaves id, role, groups and the web view fields at their defaults (0, false, null).
     */
    public User(String name, int gender, int age) {
        this.name = name;
        this.gender = gender;
        this.age = age;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname1() {
        return surname1;
    }

    public void setSurname1(String surname1) {
        this.surname1 = surname1;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * The gender as the analytics events name it: "female" for 1, "male" for 2, else "unknown".
     */
    public String getGenderString() {
        if (gender == FEMALE) {
            return "female";
        } else if (gender == MALE) {
            return "male";
        }
        return "unknown";
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getLinked_fb_id() {
        return linked_fb_id;
    }

    public void setLinked_fb_id(String linked_fb_id) {
        this.linked_fb_id = linked_fb_id;
    }

    /**
     * Never null: a user parsed without groups has an empty list.
     */
    public ArrayList<Group> getGroups() {
        if (groups == null) {
            // The new list is stored, not just returned, so groups added to it stay with this
            // user.
            groups = new ArrayList<Group>();
        }
        return groups;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public boolean isShow_web_view() {
        return show_web_view;
    }

    public void setShow_web_view(boolean show_web_view) {
        this.show_web_view = show_web_view;
    }

    public boolean isCan_close_web_view() {
        return can_close_web_view;
    }

    public void setCan_close_web_view(boolean can_close_web_view) {
        this.can_close_web_view = can_close_web_view;
    }

    /**
     * Never null: "" when the server sent no url.
     */
    public String getWeb_view_url() {
        // Only the getter substitutes: the field itself stays null, so anything reading the field
        // or serializing the object still sees no url.
        return web_view_url == null ? "" : web_view_url;
    }

    public void setWeb_view_url(String web_view_url) {
        this.web_view_url = web_view_url;
    }
}
