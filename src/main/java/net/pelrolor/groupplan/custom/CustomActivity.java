/*
 * Gives every screen the same press feedback and a single click handler. Subclasses call
 * setTouchNClick on a view id and then switch on the view id inside their own onClick override.
 */
package net.pelrolor.groupplan.custom;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the app's screens. Subclasses override onClick for the views they registered with
 * setTouchNClick.
 */
public class CustomActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Dims a view while it is pressed. It never consumes the event, so the click still happens.
     * Shared with CustomFragment.
     */
    public static final View.OnTouchListener TOUCH = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Alpha drops to 0.6 on press and returns to 1 on release or cancel. Moving the finger
            // off the view leaves it dimmed until one of those two events arrives.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.6f);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            // Returning false lets the view's own touch handling run, and that handling is what
            // fires the click.
            return false;
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * Makes this activity the click listener of the view with the given id, and adds TOUCH.
     * Returns the view, or null when the layout has no such id.
     */
    public View setTouchNClick(int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setOnClickListener(this);
            // setOnTouchListener replaces any touch listener the view had before.
            v.setOnTouchListener(TOUCH);
        }
        return v;
    }
}
