/*
 * Adds nothing to FrameLayout: its two constructors let code create it and let XML layouts inflate
 * it, and its children are laid out as in any frame.
 */
package net.pelrolor.groupplan.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame a pager page can be wrapped in. The page itself is its first child, which is what the
 * adapters compare with the page object in isViewFromObject.
 */
public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context) {
        super(context);
    }

    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
