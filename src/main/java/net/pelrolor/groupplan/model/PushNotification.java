/*
 * Carries one push message as four plain values, type, title, message and url, each read and
 * written through its own getter and setter with no checks; until a setter runs, the strings are
 * null and type is 0.
 */
package net.pelrolor.groupplan.model;

import java.io.Serializable;

/**
 * A push in the new format: the JSON held by the "notification" extra. It is passed whole to
 * DialogActivity, so it stays Serializable.
 */
public class PushNotification implements Serializable {

    private int type;
    private String title;
    private String message;
    private String url;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
