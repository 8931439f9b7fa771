/*
 * Lets the user choose the small clock widget's theme. The choice is stored per widget id in
 * ForecastSettings as 0 for dark or 1 for light. Saving notifies the host and returns RESULT_OK
 * with the widget id.
 */
package yo.widget.clock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.ForecastSettings;

/** The small clock widget's configuration screen: its theme, dark or light. */
public class ClockSmallWidgetConfigurationActivity extends Activity {
	private int widgetId;
	private RadioGroup theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_small_widget_configuration);
		// When launched without the extra, the id is INVALID_APPWIDGET_ID.
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		theme = findViewById(R.id.theme);
		// Any stored value other than 1 shows as dark.
		theme.check(getSettings().getTheme(widgetId) == 1 ? R.id.theme_light : R.id.theme_dark);
		findViewById(R.id.save).setOnClickListener(v -> save());
	}

	private ForecastSettings getSettings() {
		return Host.geti().getForecastSettings();
	}

	private void save() {
		getSettings().setTheme(widgetId, theme.getCheckedRadioButtonId() == R.id.theme_light ? 1 : 0);
		Host.geti().notifyChange();
		// The result names the widget, as the launcher's configuration step expects.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}
}
