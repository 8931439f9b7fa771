package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/** The pending intent of a forecast hour's button at the location; time is that hour (UTC ms). */
public interface TimeIntentFactory {
	PendingIntent create(int viewId, boolean isSelected, LocationInfo location, long time);
}
