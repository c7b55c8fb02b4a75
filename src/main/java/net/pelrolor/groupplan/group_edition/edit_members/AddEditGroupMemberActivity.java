/*
 * Runs the member form in one of three ways, chosen in onCreate from the intent: add, edit, or
 * view only. The gender field and the two sex icons are kept in step through setGender. Save
 * validates the fields in a fixed order and returns the member as JSON. Delete returns only the
 * list position. The up button finishes with no result, so the caller gets RESULT_CANCELED.
 */
package net.pelrolor.groupplan.group_edition.edit_members;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form of one group member: name, sex and age.
 * intentMode 15 adds a member by hand. intentMode 16 edits the member given in extra "user", at
 * list index "position"; given as JSON in "intentData" instead, the member is only shown.
 * Saving returns RESULT_SAVED with "memberJson" {"name","sex","age"} and "position"; deleting
 * returns RESULT_DELETED with "position".
 */
public class AddEditGroupMemberActivity extends CustomActivity {

    public static final int MODE_ADD = 15;
    public static final int MODE_EDIT = 16;
    /**
     * 24 and 25 differ from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell save
     * and delete apart from leaving with back or up.
     */
    public static final int RESULT_SAVED = 24;
    public static final int RESULT_DELETED = 25;

    private EditText nameEdt, ageEdt;
    private TextView maleTxt, femaleTxt;
    /** 1 female, 2 male, 0 not chosen yet. */
    private int gender = 0;
    /**
     * Set only in edit mode. In add mode a saved result carries -1.
     */
    private int position = -1;
    /**
     * Holds the first failed check's message, or "" when all checks pass.
     */
    private String errorMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_member);

        nameEdt = (EditText) findViewById(R.id.memberNameEdt);
        ageEdt = (EditText) findViewById(R.id.memberAgeEdt);
        maleTxt = (TextView) findViewById(R.id.memberMaleTx);
        femaleTxt = (TextView) findViewById(R.id.memberFemaleTx);
        // Must come after both TextViews are found, because setGender draws on them. With 0, both
        // icons start unselected.
        setGender(0);

        setTouchNClick(R.id.memberMaleTx);
        setTouchNClick(R.id.memberFemaleTx);
        setTouchNClick(R.id.btnSaveMember);
        setTouchNClick(R.id.btnDeleteMember);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra means add mode. Any value other than 16 is also treated as add.
        int intentMode = getIntent().getIntExtra("intentMode", MODE_ADD);
        if (intentMode == MODE_EDIT) {
            String intentData = getIntent().getStringExtra("intentData");
            // The presence of "intentData" picks view-only mode. In that mode position stays -1.
            if (intentData != null) {
                // A member of a group profile: shown, not edited.
                getSupportActionBar().setTitle(R.string.member_view_title);
                showUser(new Gson().fromJson(intentData, User.class));
                // Disabled fields and hidden buttons mean onClick never receives a save or delete
                // in this mode.
                nameEdt.setEnabled(false);
                ageEdt.setEnabled(false);
                maleTxt.setEnabled(false);
                femaleTxt.setEnabled(false);
                findViewById(R.id.btnSaveMember).setVisibility(View.GONE);
                findViewById(R.id.btnDeleteMember).setVisibility(View.GONE);
            } else {
                getSupportActionBar().setTitle(R.string.member_edit_title);
                position = getIntent().getIntExtra("position", -1);
                // getSerializableExtra returns null when "user" is absent, and showUser then
                // leaves the form empty.
                showUser((User) getIntent().getSerializableExtra("user"));
            }
        } else {
            getSupportActionBar().setTitle(R.string.member_add_title);
            // A new member has nothing to delete.
            findViewById(R.id.btnDeleteMember).setVisibility(View.GONE);
        }
    }

    private void showUser(User user) {
        if (user == null) {
            return;
        }
        String name = user.getName() == null ? "" : user.getName();
        // Names come back from the server URL-encoded.
        try {
            // decode turns "+" into a space and %XX sequences into characters. For example,
            // "Ana+Lopez" becomes "Ana Lopez". A malformed % sequence throws
            // IllegalArgumentException, and the name is then shown undecoded.
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        nameEdt.setText(name);
        // An age of 0 or below counts as none, so the field stays empty.
        if (user.getAge() > 0) {
            ageEdt.setText(String.valueOf(user.getAge()));
        }
        // Values other than MALE or FEMALE leave both icons unselected. The field still keeps the
        // value, and only 0 fails the save check.
        setGender(user.getGender());
    }

    private void setGender(int value) {
        gender = value;
        // The second argument puts the icon above the text. The selected icon is drawn only for
        // the matching sex.
        maleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
                gender == User.MALE ? R.drawable.male_set : R.drawable.male_unset, 0, 0);
        femaleTxt.setCompoundDrawablesWithIntrinsicBounds(0,
                gender == User.FEMALE ? R.drawable.female_set : R.drawable.female_unset, 0, 0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.memberMaleTx:
                setGender(User.MALE);
                break;
            case R.id.memberFemaleTx:
                setGender(User.FEMALE);
                break;
            case R.id.btnSaveMember:
                // The keyboard is hidden before any error alert appears.
                AppController.hideSoftKeyboard(this);
                saveMember();
                break;
            case R.id.btnDeleteMember:
                // Reached only in edit mode, because the button is hidden in the other two modes.
                Intent deleteData = new Intent();
                deleteData.putExtra("position", position);
                setResult(RESULT_DELETED, deleteData);
                finish();
                break;
            default:
                break;
        }
    }

    private void saveMember() {
        String name = nameEdt.getText().toString().trim();
        int age = 0;
        try {
            // Blank, non-numeric or out-of-int-range text throws NumberFormatException. The age
            // becomes 0, which the age check rejects.
            age = Integer.parseInt(ageEdt.getText().toString().trim());
        } catch (NumberFormatException e) {
            age = 0;
        }

        // Checked in the registration form's order: name, sex, then age (18 or more).
        if (TextUtils.isEmpty(name)) {
            errorMsg = getResources().getString(R.string.nameEmptyError);
        } else if (gender == 0) {
            errorMsg = getResources().getString(R.string.genderEmptyError);
        } else if (age < 18) {
            errorMsg = getResources().getString(R.string.error_age);
        } else {
            errorMsg = "";
        }
        if (!errorMsg.isEmpty()) {
            AppController.popErrorMsg(errorMsg, this);
            return;
        }

        JSONObject member = new JSONObject();
        try {
            member.put("name", name);
            // Both values are sent as strings. For example, a male member aged 25 gives "sex":"2"
            // and "age":"25".
            member.put("sex", String.valueOf(gender));
            member.put("age", String.valueOf(age));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent resultData = new Intent();
        // The position goes back with the result, so the caller can replace the edited entry at
        // that index.
        resultData.putExtra("memberJson", member.toString());
        resultData.putExtra("position", position);
        setResult(RESULT_SAVED, resultData);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult returns RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
