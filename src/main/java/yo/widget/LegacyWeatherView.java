package yo.widget;

import android.util.TypedValue;
import android.widget.RemoteViews;

import yo.app.R;

/**
 * The weather texts below API 17: sizes them for the wide layout. The weather itself comes with
 * the moment model's changes, so there is nothing of its own to watch.
 */
public class LegacyWeatherView {
	private final WidgetController controller;
	private boolean wide;

	public LegacyWeatherView(WidgetController controller) {
		this.controller = controller;
	}

	public void start() {
	}

	public void dispose() {
	}

	public void setWide(boolean wide) {
		this.wide = wide;
	}

	public void apply(RemoteViews view) {
		int size = controller.getContext().getResources().getDimensionPixelSize(wide
				? R.dimen.clock_widget_big_view_date_text_size : R.dimen.clock_widget_small_view_date_text_size);
		view.setTextViewTextSize(R.id.temperature, TypedValue.COMPLEX_UNIT_PX, size);
		view.setTextViewTextSize(R.id.wind, TypedValue.COMPLEX_UNIT_PX, size);
	}
}
