package yo.widget;

import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.mp.settings.general.time.format.TimeFormatSettings;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.Timer;

import yo.app.R;
import yo.widget.util.ViewHelper;

/**
 * The clock below API 17, where a clock view can't take a time zone: writes the location's time,
 * AM/PM and date as text, and redraws the widget every minute.
 */
public class LegacyClockView {
	private final WidgetController controller;
	private final Timer timer = new Timer(60000);
	private boolean wide;
	private int width;
	private int height;

	public LegacyClockView(WidgetController controller) {
		this.controller = controller;
		timer.setOnTick(controller::update);
	}

	public void start() {
		timer.start();
	}

	public void dispose() {
		timer.dispose();
	}

	public void setWide(boolean wide) {
		this.wide = wide;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void apply(RemoteViews view) {
		long time = controller.getModel().getMomentModel().moment.getLocalTime();
		boolean amPm = TimeUtil.isAmPm(TimeFormatSettings.get(), time);
		view.setTextViewText(R.id.clock, format(amPm ? "h:mm" : "H:mm", time));
		view.setTextViewText(R.id.ampm, format("a", time));
		ViewHelper.setVisible(view, R.id.ampm, amPm);
		view.setTextViewText(R.id.date, format("EEE d MMM", time));
		// The digits take half the height when wide, else a third, and at most a quarter of the width.
		if (height > 0 && width > 0) {
			view.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_PX, Math.min(height / (wide ? 2 : 3), width / 4));
		}
	}

	/** The local time is the location's wall clock, so it is formatted as UTC. */
	private static String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}
