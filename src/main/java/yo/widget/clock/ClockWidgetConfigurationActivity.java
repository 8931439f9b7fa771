/*
 * Edits the bold-text setting that all widgets share, not a setting of this one widget. The widget
 * id only goes back in the result.
 */
package yo.widget.clock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.repository.Options;
import yo.widget.WidgetSettings;

/** The clock widget's configuration screen: bold text. */
public class ClockWidgetConfigurationActivity extends Activity {
	private int widgetId;
	private CheckBox boldText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_widget_configuration);
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		boldText = findViewById(R.id.bold_text);
		// Shows the current shared value, whichever widget opened the screen.
		boldText.setChecked(getSettings().boldText);
		findViewById(R.id.save).setOnClickListener(v -> save());
	}

	private WidgetSettings getSettings() {
		return Host.geti().getModel().getWidgetInfos().settings;
	}

	/** Options keeps the choice from its next save on; the widgets redraw on the change. */
	private void save() {
		// This changes every clock widget at once, because the settings object is shared.
		getSettings().boldText = boldText.isChecked();
		Options.getWrite().invalidate();
		Host.geti().notifyChange();
		// Returning RESULT_OK with the id lets the launcher finish placing the widget.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}
}
