/*
 * Holds one chat message as Gson reads and writes it. The date text is turned into the row format
 * by trying the server formats in order and falling back to the raw text. Equality and hashing
 * both use only the id, so the two always agree.
 */
package net.pelrolor.groupplan.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A chat message between two groups. Id 0 means the server has not given it an id yet. Two
 * messages are equal when their ids are. ChatFragment posts only the @Expose fields: message, type
 * and date_sent.
 */
public class Message implements Serializable {

    public static final int MESSAGE = 1;
    /**
     * Values for type. 1 is a text message and 2 is a poke.
     */
    public static final int POKE = 2;

    /** The format rows show, the one ChatFragment gives the messages it creates. */
    private static final String ROW_FORMAT = "dd-MM-yyyy kk:mm";
    /** Server date formats, tried in turn. */
    private static final String[] SERVER_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};

    private long id;
    @Expose
    private String message;
    @Expose
    private int type;
    @Expose
    private String date_sent;
    private User user_from;
    private Conversation conversation;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate_sent() {
        return date_sent;
    }

    public void setDate_sent(String date_sent) {
        this.date_sent = date_sent;
    }

    public User getUser_from() {
        return user_from;
    }

    public void setUser_from(User user_from) {
        this.user_from = user_from;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    /**
     * date_sent as "dd-MM-yyyy kk:mm". A server date is converted; text in no known format, such
     * as a date already in the row format, is returned as it is.
     */
    public String getFormattedDate() {
        // A null date shows as empty text.
        if (date_sent == null) {
            return "";
        }
        for (String format : SERVER_FORMATS) {
            // A new SimpleDateFormat is made each time, because instances keep parse state and are
            // not safe to share between threads.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // A strict parser rejects impossible values, so month 13 fails instead of rolling into
            // the next year.
            parser.setLenient(false);
            try {
                // parse needs only the start of the text to match. The zoned format is tried
                // first, because the plain "T" format would also match a zoned date and ignore its
                // offset. In the output, kk counts hours from 1 to 24, so 00:30 is shown as 24:30.
                Date date = parser.parse(date_sent);
                return new SimpleDateFormat(ROW_FORMAT, Locale.US).format(date);
            } catch (ParseException e) {
                // try the next format
            }
        }
        // Text matching no server format, such as a date already in the row format, is returned
        // unchanged.
        return date_sent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        // Only ids are compared, so two messages that both still have id 0 are equal.
        return id == ((Message) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32, the same way Long.hashCode does, so
        // equal ids always give equal hashes.
        return (int) (id ^ (id >>> 32));
    }
}
