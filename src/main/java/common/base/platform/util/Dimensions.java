/*
 * Converts dp to pixels through DisplayUtil, which rounds dp × density.
 */
package common.base.platform.util;

import android.content.Context;

import core.lib.ui.util.DisplayUtil;

public class Dimensions {
    public static int dpToPx(Context context, int dp) {
        return DisplayUtil.dpToPx(context, dp);
    }
}
