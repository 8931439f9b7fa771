/*
 * Robolectric tests that place the clock widgets through the shadow AppWidgetManager and read the
 * views their RemoteViews produce. They check what the widgets show, where taps lead, and how
 * resizing and the configuration screens change them. A test places a widget with place, which
 * returns its id, and reads it through view, which calls TestApp.idle() first. After any change
 * (an alarm insert, a click, a resize or a save) the test reads the view again instead of reusing
 * the old one. tearDown disables the provider and resets TestApp after each test.
 */
package yo.widget.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.weather.model.current.CurrentWeather;
import app.core.weather.model.current.WeatherFormatter;
import core.lib.mp.model.weather.WeatherManager;
import yo.activity.MainActivity;
import yo.alarm.lib.data.provider.Alarms;
import yo.app.R;
import yo.host.Host;
import yo.host.TestApp;
import yo.lib.model.repository.Options;
import yo.widget.clock.layout.AlarmTextHelper;

/** The clock widgets placed through their provider, as a launcher places them (jobs 7, 8 and 9). */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	@After
	public void tearDown() {
		// This runs even after a test has called onDisabled itself, as
		// clockStoppedAndStartedAgainFollowsTheSettings does, so a second onDisabled call must be
		// accepted.
		new ClockWidgetProvider().onDisabled(app);
		TestApp.reset();
	}

	/**
	 * Robolectric's createWidget inflates the given layout for a new widget id of the provider and
	 * calls the provider's onUpdate with it, so the widget has been updated once when the id comes
	 * back.
	 */
	private int place(Class<? extends AppWidgetProvider> provider, int layout) {
		return shadowOf(manager).createWidget(provider, layout);
	}

	/**
	 * TestApp.idle() runs first so that pending work from the provider or from a change is done
	 * before the view is taken.
	 */
	private View view(int id) {
		TestApp.idle();
		return shadowOf(manager).getViewFor(id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int color(View view, int id) {
		return ((TextView) view.findViewById(id)).getCurrentTextColor();
	}

	private static int visibility(View view, int id) {
		return view.findViewById(id).getVisibility();
	}

	/** Sizes the widget as a launcher does, in dp, which is pixels at the default density. */
	private void resize(int id, int width, int height) {
		// Each axis gets the same min and max, so the widget sees one fixed size: resize(id, 300,
		// 150) gives 300 by 150 for both min and max.
		Bundle options = new Bundle();
		for (String key : new String[] {AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH}) {
			options.putInt(key, width);
		}
		for (String key : new String[] {AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT}) {
			options.putInt(key, height);
		}
		// The tests then expect the widget to be redrawn for the new size once view idles.
		manager.updateAppWidgetOptions(id, options);
	}

	/**
	 * Clicking fires the click intent the widget set on that view. getNextStartedActivity gives
	 * null when nothing was started and removes the intent it returns, so each tap sees only its
	 * own activity.
	 */
	private Intent tap(View view, int id) {
		view.findViewById(id).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void clockShowsTheLocationsTimeWeatherAndAlarm() {
		// The weather is stored for the location id before the widget is placed, so the first
		// render can show it.
		CurrentWeather weather = new CurrentWeather();
		weather.temperature = 12;
		weather.windSpeed = 3;
		weather.windDirection = 90;
		weather.sky = "rain";
		WeatherManager.geti().setCurrent("gn:2640729", weather);
		int id = place(ClockWidgetProvider.class, R.layout.clock_widget_layout);
		View view = view(id);
		// At the size the widget is placed with, the name sits in location_name and the row below
		// is gone.
		assertEquals("GMT+01:00", ((TextClock) view.findViewById(R.id.clock)).getTimeZone());
		assertEquals("Oxford", text(view, R.id.location_name));
		assertEquals(View.GONE, visibility(view, R.id.location_name_below));
		assertEquals(WeatherFormatter.formatTemperature(weather, false, false), text(view, R.id.temperature));
		// A wind direction of 90 is expected to appear as E after the formatted speed, and the
		// temperature as WeatherFormatter writes it with both flags false.
		assertEquals(WeatherFormatter.formatWindSpeed(weather) + " E", text(view, R.id.wind));
		// The sky "rain" is expected to set the icon drawable's level to 4.
		assertEquals(4, ((ImageView) view.findViewById(R.id.weather_icon)).getDrawable().getLevel());
		// With no alarm stored yet, the whole alarm row is hidden.
		assertEquals(View.GONE, visibility(view, R.id.alarm_container));

		// A new alarm redraws the widget with it.
		Calendar time = Calendar.getInstance();
		// Two hours ahead keeps the alarm in the future; only hour and minute are stored, so near
		// midnight it falls on the next day.
		time.add(Calendar.HOUR_OF_DAY, 2);
		ContentValues alarm = new ContentValues();
		alarm.put(Alarms.HOUR, time.get(Calendar.HOUR_OF_DAY));
		alarm.put(Alarms.MINUTES, time.get(Calendar.MINUTE));
		alarm.put(Alarms.ENABLED, 1);
		// Inserting through the content resolver, without calling the provider, must be enough for
		// the redrawn widget to show the alarm.
		app.getContentResolver().insert(Alarms.CONTENT_URI, alarm);
		view = view(id);
		assertEquals(View.VISIBLE, visibility(view, R.id.alarm_container));
		// The check compares with AlarmTextHelper's own text, so it does not depend on the time
		// format.
		assertEquals(AlarmTextHelper.getNextAlarmText(app), text(view, R.id.alarm_time));

		// The whole widget opens MainActivity and the time opens the alarm list; each tap takes
		// one started intent.
		assertEquals(MainActivity.class.getName(), tap(view, R.id.root).getComponent().getClassName());
		assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(view, R.id.time).getAction());

		// 150 dp tall: the wide layout puts the location on a row of its own.
		resize(id, 300, 150);
		// 150 dp is past the 145 dp height at which ClockLayoutRulesTest sees locationBelow turn
		// true, so the name moves to location_name_below.
		view = view(id);
		assertEquals("Oxford", text(view, R.id.location_name_below));
		assertEquals(View.GONE, visibility(view, R.id.location_name));
	}

	@Test
	public void smallWidgetSelectsATappedDay() {
		// The Small provider registers the widget in the host model with type 6.
		int id = place(ClockWidgetProvider.Small.class, R.layout.small_clock_widget_layout);
		assertEquals(6, Host.geti().getModel().getWidgetInfos().findById(id).type);
		View view = view(id);
		assertEquals("Oxford", text(view, R.id.title));
		// Live: today is selected, no hour is.
		assertEquals(SmallWidgetRenderer.SELECTED_COLOR, color(view, R.id.day_0));
		assertNotEquals(SmallWidgetRenderer.SELECTED_COLOR, color(view, R.id.hour_2));

		// The click goes to the view read before. Its effect shows only in the view read again
		// after idling, where day_2 takes the selection from day_0.
		view.findViewById(R.id.day_2).performClick();
		view = view(id);
		assertEquals(SmallWidgetRenderer.SELECTED_COLOR, color(view, R.id.day_2));
		assertNotEquals(SmallWidgetRenderer.SELECTED_COLOR, color(view, R.id.day_0));
		// The day is selected at noon.
		assertEquals(SmallWidgetRenderer.SELECTED_COLOR, color(view, R.id.hour_2));
	}

	@Test
	public void dateOpensTheCalendarOnlyWhenOneAnswers() throws Exception {
		int id = place(ClockWidgetProvider.class, R.layout.clock_widget_layout);
		// With no activity registered in the package manager, tapping the date starts nothing, so
		// tap returns null.
		assertNull(tap(view(id), R.id.date));
		ComponentName calendar = new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity");
		// This registers an activity answering ACTION_VIEW, which the date tap is then expected to
		// open.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendar);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, new IntentFilter(Intent.ACTION_VIEW));
		// The widget is updated again so its date picks up the activity just registered; the view
		// drawn earlier has no target for it.
		new ClockWidgetProvider().onUpdate(app, manager, new int[] {id});
		assertEquals(calendar, tap(view(id), R.id.date).getComponent());
	}

	@Test
	public void smallWidgetButtonsShowInsideIt() {
		int widget = place(ClockWidgetProvider.Small.class, R.layout.small_clock_widget_layout);
		// These sizes are in dp, which resize's comment equates with pixels here, so the measure
		// specs and the 130-pixel bound below use the same numbers.
		resize(widget, 200, 130);
		ViewGroup view = (ViewGroup) view(widget);
		// Measuring and laying out the root at exactly the widget's size gives every button real
		// bounds to check.
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(130, MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 130);
		for (int id : new int[] {R.id.day_0, R.id.day_1, R.id.day_2, R.id.day_3, R.id.hour_0, R.id.hour_1, R.id.hour_2, R.id.hour_3}) {
			View button = view.findViewById(id);
			Rect bounds = new Rect();
			button.getDrawingRect(bounds);
			// This moves the button's rect into the root's coordinates so its bottom can be
			// compared with the 130-pixel height.
			view.offsetDescendantRectToMyCoords(button, bounds);
			// Every day and hour button must be at least 8 pixels tall and end inside the widget;
			// the message prints the bounds that failed.
			assertTrue(bounds.toShortString(), bounds.height() >= 8 && bounds.bottom <= 130);
		}
	}

	@Test
	public void smallWidgetDrawsWhereNoDateSizeFits() {
		int id = place(ClockWidgetProvider.Small.class, R.layout.small_clock_widget_layout);
		resize(id, 170, 170);
		// At 170 by 170 the small widget must still render: the clock carries the location's zone
		// and the date text is not empty.
		View view = view(id);
		assertEquals("GMT+01:00", ((TextClock) view.findViewById(R.id.clock)).getTimeZone());
		assertTrue(text(view, R.id.date).length() > 0);
	}

	/**
	 * This checks that the configuration button opens the expected activity class. It then builds
	 * that activity from the same intent, so it sees what the widget put in it, and takes it
	 * through setup.
	 */
	private <T extends Activity> T openConfiguration(int id, Class<T> type) {
		Intent intent = tap(view(id), R.id.btn_configuration);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Save must finish the activity with RESULT_OK and hand back the widget id as
	 * EXTRA_APPWIDGET_ID; the default -1 makes a missing extra fail.
	 */
	private void save(Activity activity, int id) {
		activity.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clockConfigurationSetsBoldText() throws Exception {
		int id = place(ClockWidgetProvider.class, R.layout.clock_widget_layout);
		Activity activity = openConfiguration(id, ClockWidgetConfigurationActivity.class);
		((CheckBox) activity.findViewById(R.id.bold_text)).setChecked(true);
		save(activity, id);
		// The setting must reach both the redrawn clock's typeface and the stored options under
		// widgets.boldText.
		assertTrue(((TextView) view(id).findViewById(R.id.clock)).getTypeface().isBold());
		assertTrue(Options.getRead().getJson().getJSONObject("widgets").getBoolean("boldText"));
	}

	@Test
	public void clockStoppedAndStartedAgainFollowsTheSettings() throws Exception {
		int id = place(ClockWidgetProvider.class, R.layout.clock_widget_layout);
		// With the provider disabled, a controller is built by hand for the widget's info and
		// started, stopped and started again; the bold setting saved after that must still reach
		// the redrawn clock.
		new ClockWidgetProvider().onDisabled(app);
		ClockWidgetController controller = new ClockWidgetController(app, Host.geti().getModel().getWidgetInfos().findById(id));
		controller.start();
		controller.stop();
		controller.start();
		Activity activity = openConfiguration(id, ClockWidgetConfigurationActivity.class);
		((CheckBox) activity.findViewById(R.id.bold_text)).setChecked(true);
		save(activity, id);
		assertTrue(((TextView) view(id).findViewById(R.id.clock)).getTypeface().isBold());
		controller.stop();
	}

	@Test
	public void smallConfigurationSetsTheTheme() {
		int id = place(ClockWidgetProvider.Small.class, R.layout.small_clock_widget_layout);
		Activity activity = openConfiguration(id, ClockSmallWidgetConfigurationActivity.class);
		((RadioButton) activity.findViewById(R.id.theme_light)).setChecked(true);
		save(activity, id);
		// Choosing the light theme is expected to draw the title in black and to store theme 1 for
		// this widget id in the forecast settings.
		assertEquals(Color.BLACK, color(view(id), R.id.title));
		assertEquals(1, Host.geti().getForecastSettings().getTheme(id));
	}
}
