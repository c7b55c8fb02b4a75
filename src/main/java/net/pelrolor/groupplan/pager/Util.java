/*
 * Converts dp to pixels using the display's density, truncating any fraction toward zero.
 */
package net.pelrolor.groupplan.pager;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {
	public static int dpToPx(Resources r, int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
}
