/*
 * Small helpers that change a widget's remote views by calling view methods on them by name.
 */
package yo.widget.util;

import android.view.View;
import android.widget.RemoteViews;

public class ViewHelper {
	public static void setVisible(RemoteViews view, int id, boolean visible) {
		// Hidden views use GONE, so they free their space.
		view.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
	}

	/** Tints an ImageView. */
	public static void setTint(RemoteViews view, int id, int color) {
		view.setInt(id, "setColorFilter", color);
	}
}
