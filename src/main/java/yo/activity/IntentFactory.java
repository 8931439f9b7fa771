package yo.activity;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {
	/** The package's launcher intent: opens the app. */
	public static Intent createMainIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
