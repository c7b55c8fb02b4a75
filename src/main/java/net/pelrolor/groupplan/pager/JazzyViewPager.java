/*
 * Two effects exist: Standard leaves paging to ViewPager, while Stack rewrites the translation and
 * scale of the two pages beside the scroll on every onPageScrolled call and clears them once the
 * scroll settles. The adapter must fill the position map before scrolling, or findViewFromObject
 * returns null and that side is skipped.
 */
package net.pelrolor.groupplan.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that animates its pages while paging. The adapter records each page's object with
 * setObjectForPosition, so the pager can find the views on both sides of a scroll.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard,
        Stack
    }

    /**
     * Scale of the incoming page when the scroll starts; it grows to full size as the scroll ends.
     */
    private static final float MIN_SCALE = 0.5f;

    private TransitionEffect mEffect = TransitionEffect.Standard;
    private final HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mEffect = effect;
    }

    public void setObjectForPosition(View obj, int position) {
        mObjs.put(position, obj);
    }

    /**
     * Returns the child that shows the object stored for this position (the object itself, or the
     * OutlineContainer around it), or null when there is none.
     */
    public View findViewFromObject(int position) {
        Object o = mObjs.get(position);
        PagerAdapter adapter = getAdapter();
        if (o == null || adapter == null) {
            return null;
        }
        // Scans every child and asks the adapter which one shows the object; the first match wins.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (adapter.isViewFromObject(v, o)) {
                return v;
            }
        }
        return null;
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mEffect == TransitionEffect.Stack) {
            // positionOffset lies in [0, 1); it is above 0 only while a page is partly scrolled,
            // with position naming the page on the left.
            if (positionOffset > 0) {
                animateStack(findViewFromObject(position), findViewFromObject(position + 1),
                        positionOffset, positionOffsetPixels);
            } else {
                // Settled on a page: every page goes back to its plain place and size.
                resetPages();
            }
        }
        // Called after the effect in both modes, so ViewPager still runs its own handling,
        // including its page change listeners.
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * The left page slides away on top, uncovering the right page, which is held in place under
     * it and grows from MIN_SCALE to full size.
     */
    private void animateStack(View left, View right, float positionOffset, int positionOffsetPixels) {
        // Example for width 1000, no margin and 600 pixels scrolled: the page grows to 0.5 + 0.5 ×
        // 0.6 = 0.8 and moves by -1000 + 600 = -400, which puts it at the screen's left edge.
        if (right != null) {
            float scale = MIN_SCALE + (1 - MIN_SCALE) * positionOffset;
            right.setScaleX(scale);
            right.setScaleY(scale);
            // The right page sits one page width plus the margin to the right; this keeps it
            // where the left page started.
            right.setTranslationX(-getWidth() - getPageMargin() + positionOffsetPixels);
        }
        if (left != null) {
            // The page now on the left may have been scaled and moved while it was the right page,
            // so its plain values are set again.
            left.setTranslationX(0);
            left.setScaleX(1);
            left.setScaleY(1);
            // bringToFront moves it to the end of the child list, so it draws over the right page;
            // skipping the call when it is already last avoids a needless relayout.
            if (indexOfChild(left) != getChildCount() - 1) {
                left.bringToFront();
            }
        }
    }

    private void resetPages() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setTranslationX(0);
            v.setScaleX(1);
            v.setScaleY(1);
        }
    }
}
