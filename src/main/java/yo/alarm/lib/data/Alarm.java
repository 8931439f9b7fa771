package yo.alarm.lib.data;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import yo.alarm.lib.data.provider.Alarms;

/** An alarm of the alarm provider: the hour and minute it rings at each day, and whether it is on. */
public class Alarm {
	public int hour;
	public int minutes;
	public boolean enabled;

	/**
	 * The enabled alarms that also match selection (null for all; its arguments are then unused),
	 * or null when the provider gives no cursor.
	 */
	public static List<Alarm> queryAlarms(ContentResolver resolver, String selection, String[] selectionArgs) {
		String where = Alarms.ENABLED + " = 1" + (selection == null ? "" : " AND (" + selection + ")");
		Cursor cursor = resolver.query(Alarms.CONTENT_URI, null, where, selection == null ? null : selectionArgs, null);
		if (cursor == null) return null;
		List<Alarm> alarms = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				Alarm alarm = new Alarm();
				alarm.hour = cursor.getInt(cursor.getColumnIndexOrThrow(Alarms.HOUR));
				alarm.minutes = cursor.getInt(cursor.getColumnIndexOrThrow(Alarms.MINUTES));
				alarm.enabled = cursor.getInt(cursor.getColumnIndexOrThrow(Alarms.ENABLED)) != 0;
				alarms.add(alarm);
			}
		} finally {
			cursor.close();
		}
		return alarms;
	}

	/** The next time it rings: today at its time if that is still ahead, else tomorrow. */
	public Calendar getAlarmTime() {
		Calendar now = Calendar.getInstance();
		Calendar time = (Calendar) now.clone();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minutes);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		if (!time.after(now)) {
			time.add(Calendar.DAY_OF_YEAR, 1);
		}
		return time;
	}
}
