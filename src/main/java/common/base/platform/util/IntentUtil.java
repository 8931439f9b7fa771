/*
 * Builds the system alarms intent and checks whether any activity can handle an intent before it
 * is started.
 */
package common.base.platform.util;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

public class IntentUtil {
    public static Intent createAlarmsIntent() {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean isResolvable(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
