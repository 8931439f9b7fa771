/*
 * Finds the alarm with the earliest time among those the alarm query returns and turns it into a
 * short weekday-and-time label. It returns null when the query gives no alarms. The pattern
 * follows the device's 24-hour setting, and from API 18 the platform rearranges the skeleton to
 * suit the default locale.
 */
package yo.widget.clock.layout;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import yo.alarm.lib.data.Alarm;

public class AlarmTextHelper {
    public static String getNextAlarmText(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String[] selectionArgs = new String[1];
        List<Alarm> alarms = Alarm.queryAlarms(resolver, null, selectionArgs);
        if(alarms == null || alarms.isEmpty()) {
            return null;
        }

        Alarm nextAlarm = null;
        for(Alarm alarm : alarms) {
            // Strict before() keeps the first of several alarms that share the same time.
            if(nextAlarm == null || alarm.getAlarmTime().before(nextAlarm.getAlarmTime())) {
                nextAlarm = alarm;
            }
        }
        if(nextAlarm != null) {
            return formatAlarmTime(context, nextAlarm.getAlarmTime().getTimeInMillis());
        }
        return null;
    }

    private static String formatAlarmTime(Context context, long timeInMillis) {
        String dateFormat = null;
        // getBestDateTimePattern exists only from API 18, so older devices use the skeleton
        // exactly as written.
        if(Build.VERSION.SDK_INT < 18) {
            dateFormat = "EE h:mm a";
            if (DateFormat.is24HourFormat(context)) {
                dateFormat = "EE H:mm";
            }
        }
        else if (DateFormat.is24HourFormat(context)) {
            dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm");
        }
        else {
            dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a");
        }

        return DateFormat.format(dateFormat, new Date(timeInMillis)).toString();
    }
}
