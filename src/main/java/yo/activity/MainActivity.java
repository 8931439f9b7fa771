package yo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import yo.app.R;

/**
 * Stand-in for the app's main screen, which this build does not hold: the launcher entry that the
 * widgets open. It shows the app's name.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.app_name);
		setContentView(text);
	}
}
