/*
 * Base fragment that registers views with itself as click listener and with the shared touch
 * listener from CustomActivity. It can also put an inline image in front of a Button's label. It
 * stores and reads a theme code in the app's default shared preferences. Subclasses override
 * onClick to handle the views they register. saveAppTheme and getAppTheme use the same key, and
 * getAppTheme returns THEME_RED when no theme has been saved.
 */
package net.pelrolor.groupplan.custom;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CustomFragment extends Fragment implements View.OnClickListener {
	

	 /**
	  * Preference key for the theme code, used by both saveAppTheme and getAppTheme.
	  */
	 private static final String THEME = "appTheme";
	
	
	 /**
	  * Theme codes written by saveAppTheme; THEME_RED is what getAppTheme returns before any save.
	  */
	 public static final int THEME_WHITE = 1;
	 public static final int THEME_GRAY = 2;
	 public static final int THEME_RED = 3;
	 
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onClick(View v) {

    }

    /**
     * Makes this fragment the view's click listener, so clicks reach onClick, and attaches
     * CustomActivity's shared touch listener; returns the same view.
     */
    public  View setTouchNClick(View v){

    	v.setOnClickListener( this);
    	v.setOnTouchListener(CustomActivity.TOUCH);
    	return v;
    }
    public  View setTouchClickNImage(View v, int imageID){
        return setTouchClickNImage(v, imageID, false);
    }
    /**
     * Prepends two spaces to the label and puts the image over the first one (span 0 to 1), so the
     * second space separates icon from text. alignBottom picks bottom alignment instead of baseline.
     */
    public  View setTouchClickNImage(View v, int imageID, boolean alignBottom){

    	// The cast throws ClassCastException if v is not a Button.
    	Button btn = ((Button) v);
    	Spannable buttonLabel = new SpannableString("  "+btn.getText());
    	if(alignBottom) {
            buttonLabel.setSpan(new ImageSpan(getActivity(), imageID, ImageSpan.ALIGN_BOTTOM),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            buttonLabel.setSpan(new ImageSpan(getActivity(), imageID, ImageSpan.ALIGN_BASELINE),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    	btn.setText(buttonLabel);
    	btn.setOnClickListener( this);
    	btn.setOnTouchListener(CustomActivity.TOUCH);
    	return btn;
    	
    }

	
	
    /**
     * getActivity() supplies the context, so call this only while the fragment is attached;
     * commit() writes synchronously.
     */
    protected void saveAppTheme(int theme) {
    	PreferenceManager.getDefaultSharedPreferences(getActivity())
		.edit().putInt(THEME, theme).commit();
		
	}
    protected int getAppTheme() {
    	return PreferenceManager.getDefaultSharedPreferences(getActivity())
    			.getInt(THEME, THEME_RED);
    }
}
