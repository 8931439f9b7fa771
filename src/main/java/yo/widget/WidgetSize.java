package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/** A widget's size range in dp: portrait is min width by max height, landscape max width by min height. */
public class WidgetSize {
	public final int minWidth;
	public final int maxWidth;
	public final int minHeight;
	public final int maxHeight;

	public WidgetSize(int minWidth, int maxWidth, int minHeight, int maxHeight) {
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
	}

	/** From the AppWidgetManager options; a missing value is 0. */
	public WidgetSize(Bundle options) {
		this(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
				options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
	}
}
