/*
 * Bundles the credentials of one sign-in attempt with the user they belong to and a birth date, as
 * plain fields with getters and setters. Nothing here checks that the filled credential fields
 * match type; the unused ones simply stay null.
 */
package net.pelrolor.groupplan.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The sign-in and sign-up data: email and password, or the Facebook id and token, plus the user.
 * type is 1 for Facebook, 2 for email. Login passes it to the registration screens as Gson JSON
 * (extra "fbJSONData"); the register JSON itself is written by hand in those screens.
 */
public class UserProfile implements Serializable {

    private String email;
    /**
     * Kept exactly as given; the class does no hashing or trimming.
     */
    private String plainPassword;
    private String facebookUid;
    private String facebook_access_token;
    private int type;
    /**
     * A full User, so its name, gender and picture travel with the profile when it is serialized.
     */
    private User user;
    /**
     * A point in time; the test that reads it back compares only the year.
     */
    private Date birthDate;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPlainPassword() {
        return plainPassword;
    }

    public void setPlainPassword(String plainPassword) {
        this.plainPassword = plainPassword;
    }

    public String getFacebookUid() {
        return facebookUid;
    }

    public void setFacebookUid(String facebookUid) {
        this.facebookUid = facebookUid;
    }

    public String getFacebook_access_token() {
        return facebook_access_token;
    }

    public void setFacebook_access_token(String facebook_access_token) {
        this.facebook_access_token = facebook_access_token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }
}
