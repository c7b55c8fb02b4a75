/*
 * Changes one setting of NumberPicker at construction, leaving range and values to the layout or
 * its owner.
 */
package net.pelrolor.groupplan.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.NumberPicker;

/**
 * The group size picker of the registration form, inflated from XML. The value is chosen only by
 * scrolling or tapping: its text field takes no focus, so no keyboard opens over the form.
 */
public class ExtendedNumberPicker extends NumberPicker {

    /**
     * The only constructor, so the picker can be inflated but not built from a Context alone.
     */
    public ExtendedNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
}
