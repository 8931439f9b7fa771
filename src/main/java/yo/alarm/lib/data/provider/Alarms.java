/*
 * Names the alarm provider's content URI and columns, which Alarm.queryAlarms uses to select
 * enabled alarms and read each row's hour, minutes and enabled flag.
 */
package yo.alarm.lib.data.provider;

import android.net.Uri;

/** The alarm provider's address and columns. */
public final class Alarms {
	public static final String AUTHORITY = "yo.app.alarms";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");
	public static final String TABLE = "alarm";
	public static final String HOUR = "hour";
	public static final String MINUTES = "minutes";
	public static final String ENABLED = "enabled";
}
