package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.moment.MomentModel;

/** The pending intent of a forecast day's button; day is a time within that day (UTC ms). */
public interface DayIntentFactory {
	PendingIntent create(int viewId, boolean isSelected, MomentModel dayModel, long day);
}
