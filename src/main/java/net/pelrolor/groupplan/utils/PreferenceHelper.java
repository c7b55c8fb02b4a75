/*
 * Stores small bits of app state in one private SharedPreferences file: two integers, plus a list
 * of Conversation objects saved as a Gson JSON string. Each put writes with commit, which blocks
 * until the value is stored.
 */
package net.pelrolor.groupplan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.pelrolor.groupplan.model.Conversation;

public class PreferenceHelper {
    private SharedPreferences app_prefs;


    public PreferenceHelper(Context c) {
        app_prefs = c.getSharedPreferences("prefernce_groupme", Context.MODE_PRIVATE);
    }

    public void putLastGroupId(int last) {
        Editor edit = app_prefs.edit();
        edit.putInt("last_group_id", last);

        edit.commit();
    }

    public int getLastGroupId() {
        // Returns 0 when no id has been stored yet, so a stored 0 cannot be told apart from an
        // unset value.
        return app_prefs.getInt("last_group_id",0);
    }


    public void putLastSize(int last) {
        Editor edit = app_prefs.edit();
        edit.putInt("last_size", last);

        edit.commit();
    }

    public int getLastSize() {
        return app_prefs.getInt("last_size",0);
    }
    

    public void putConversations(ArrayList<Conversation> conversations) {

        Gson gson = new Gson();

        Editor edit = app_prefs.edit();
        edit.putString("conversations", gson.toJson(conversations));
        edit.commit();
    }


    public ArrayList<Conversation> getConversations() {
        Gson gson = new Gson();

        // An absent key yields the empty string, which skips parsing and returns an empty list.
        String json = app_prefs.getString("conversations", "");

        ArrayList<Conversation> conversations = new ArrayList<>();

        if (!json.isEmpty())
            conversations = gson.fromJson(json,
                new TypeToken<List<Conversation>>() {
                }.getType());

        return conversations;
    }

}
