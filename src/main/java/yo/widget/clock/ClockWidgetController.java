/*
 * Builds and pushes RemoteViews for a clock widget that shows time, date, location name, current
 * weather and an alarm line. Widgets of type 6 are handed to a SmallWidgetRenderer, which the
 * constructor sets up with intent factories and which gets fresh theme, style and run state before
 * each render. Other types use ClockWidgetModel on API 17 and up, and LegacyClockView and
 * LegacyWeatherView below that. doStart registers moment, forecast-settings, host-settings,
 * screen-on and alarm-provider listeners, and doStop removes the same ones, so the two calls must
 * stay paired. Size changes pass through updateSize into the views and layout builder before
 * update redraws.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.core.weather.model.current.CurrentWeather;
import app.core.weather.model.current.WeatherFormatter;

import common.base.Logger;
import common.base.Threads;
import common.base.platform.util.Dimensions;
import common.base.platform.util.IntentUtil;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeUtil;
import rs.lib.util.ObjectUtil;

import yo.activity.IntentFactory;
import yo.alarm.lib.data.provider.Alarms;
import yo.app.R;
import yo.host.Host;
import yo.host.MomentEvent;
import yo.host.settings.ForecastSettings;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.LegacyClockView;
import yo.widget.LegacyWeatherView;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;
import yo.widget.WidgetSize;
import yo.widget.clock.layout.ClockInfo;
import yo.widget.clock.layout.ClockWidgetModel;
import yo.widget.clock.layout.TextPlacement;
import yo.widget.forecast.DayIntentFactory;
import yo.widget.forecast.TimeIntentFactory;
import yo.widget.forecast.style.WidgetStyle;
import yo.widget.util.ViewHelper;

public class ClockWidgetController extends WidgetController {
	/**
	 * Created in doStart only below API 17 and disposed in doStop; it is set and cleared together
	 * with weatherView, so a non-null clockView means weatherView is set too.
	 */
	private LegacyClockView clockView;
	private LegacyWeatherView weatherView;
	/**
	 * Alarms provider cursor, open between doStart and doStop, that carries alarmObserver.
	 */
	private Cursor alarmCursor;
	/**
	 * Pixel size of non-small widgets, set by updateSize and passed to the legacy view and layout
	 * builder.
	 */
	private int heightPx;
	private int widthPx;
	private SmallWidgetRenderer smallWidgetRenderer;
	/**
	 * True when the height is at least 145dp in pixels; it selects the 145 layouts and is passed
	 * to the legacy views.
	 */
	private boolean isWide;

	/**
	 * Any change to this widget's own moment model triggers a redraw, unless the controller is
	 * paused.
	 */
	private EventListener momentListener = e -> {
		if (Logger.isDebug) Logger.debug("ClockWidgetController.onMomentModelChange()");
		if (paused) return;
		update();
	};

	/**
	 * When the event's location matches this widget's location by id or by resolved id, the event
	 * moment is copied into the local model and applied; update runs either way.
	 */
	private EventListener momentChangeListener = e -> {
		MomentEvent event = (MomentEvent) e;
		if (ObjectUtil.equal(env.getLocation().getId(), event.locationId)
				|| ObjectUtil.equal(env.getLocation().getResolvedId(), event.locationId)) {
			MomentModel momentModel = env.getMomentModel();
			momentModel.moment.assign(event.moment);
			momentModel.invalidateAll();
			momentModel.apply();
		}

		update();
	};
	/**
	 * A settings change can alter the size override or style, so size is recomputed before the
	 * redraw.
	 */
	private final Host.ChangeListener settingsListener = value -> {
		updateSize(getAppWidgetOptions());
		update();
	};
	private final ClockWidgetModel layoutBuilder;
	
	public ClockWidgetController(Context context, WidgetInfo widget) {
		super(context, widget, "ClockWidgetController");

		// Type 6 is the small clock widget, drawn by its own renderer
		if (widget.type == 6) {
            smallWidgetRenderer = new SmallWidgetRenderer(env.getMomentModel());
            smallWidgetRenderer.setStyle(WidgetStyle.create(getSettings(), widget));
            smallWidgetRenderer.getIntents().setOpenAppIntentFactory(() -> createOpenAppIntent());
            smallWidgetRenderer.getIntents().setConfigurationIntentFactory(() -> createConfigurationIntent());

            // A selected day opens the main activity; other days broadcast an update to
            // ClockWidgetProvider with the day letter view id as item id.
            DayIntentFactory dayButtonFactory = (weekDayLetterViewId, isSelected, dayModel, day) -> {
                Intent intent = createUpdateIntent(isSelected, weekDayLetterViewId);
                putMomentExtras(intent, day);
                return createPendingIntent(intent, isSelected, nextRequestCode());
            };

            // Hour buttons send item id -1 in the broadcast case and carry the location id plus
            // the hour's date-time.
            TimeIntentFactory hourButtonFactory = (hourLetterViewId, isSelected, hour, day) -> {
                Intent intent = createUpdateIntent(isSelected, -1);
                putForecastExtras(intent, hour, day);
                return createPendingIntent(intent, isSelected, nextRequestCode());
            };

            smallWidgetRenderer.setDayIntentFactory(dayButtonFactory);
            smallWidgetRenderer.setTimeIntentFactory(hourButtonFactory);
        }

		// Must exist before updateSize runs, because updateSize calls layoutBuilder.setSize for
		// non-small widgets.
		layoutBuilder = new ClockWidgetModel();
		// getAppWidgetOptions exists from API 16; below that the pixel size stays 0 until
		// onOptionsChanged supplies options.
		if (Build.VERSION.SDK_INT >= 16) {
			this.updateSize(this.getAppWidgetOptions());
		}
	}

	private PendingIntent createConfigurationIntent() {
        // Increments the shared static counter so this PendingIntent gets a request code distinct
        // from earlier ones made through this counter.
        int requestCode = ++WidgetController.requestCounter;
        Class clazz = ClockWidgetConfigurationActivity.class;
        if (env.getWidget().type == 6) {
            clazz = ClockSmallWidgetConfigurationActivity.class;
        }
        Intent intent = createIntent(clazz);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews buildSmallWidgetViews() {
        ForecastSettings forecastSettings = Host.getInstance().getForecastSettings();
        // Theme falls back to 0 when there are no forecast settings; style, paused and running
        // state are pushed on every build because they can change between renders.
        int theme = forecastSettings != null ? forecastSettings.getTheme(env.getWidget().id) : 0;
        smallWidgetRenderer.setTheme(theme);
        smallWidgetRenderer.setStyle(WidgetStyle.create(getSettings(), widget));
        smallWidgetRenderer.setPaused(paused);
        smallWidgetRenderer.setRunning(isRunning());
        return smallWidgetRenderer.createViews();
    }

    /**
     * With isActivity true this builds the main activity intent with action "open"; otherwise it
     * builds a widget-update broadcast whose extra_target_id 3 routes it back through handleIntent
     * to the small renderer.
     */
    private Intent createUpdateIntent(boolean isActivity, int itemId) {
        Intent intent;
        if (isActivity) {
            intent = IntentFactory.createMainIntent(context);
            intent.setAction("open");
        }
        else {
            intent = new Intent(getContext(), ClockWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("extra_target_id", 3);
            intent.putExtra("extra_item_id", itemId);
        }
        return intent;
    }

    /**
     * isActivity should match the value given to createUpdateIntent, so that activity intents get
     * an activity PendingIntent and broadcasts a broadcast one.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
        if (isActivity) {
            return PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	/**
	 * Below API 17 the legacy views draw the clock instead of the ClockWidgetModel path.
	 */
	private boolean isLegacyApi() {
		return Build.VERSION.SDK_INT < 17;
	}
	
	/**
	 * A wide size overrides the base choice; for example, isWide with boldText gives
	 * clock_widget_layout_145_bold.
	 */
	private int getLayoutId() {
		int layoutId = R.layout.clock_widget_layout;
		WidgetSettings settings = getSettings();
		if (settings.boldText) {
			layoutId = R.layout.clock_widget_layout_bold;
		}
		
		if (isWide) {
			layoutId = R.layout.clock_widget_layout_145;
			if (settings.boldText) {
				layoutId = R.layout.clock_widget_layout_145_bold;
			}
		}
		
		return layoutId;
	}

	/**
	 * Date is the given day formatted by TimeUtil, sent with the widget and location ids.
	 */
	private void putMomentExtras(Intent intent, long day) {
		intent.putExtra("appWidgetId", env.getWidget().id);
		intent.putExtra("locationId", env.getLocation().getId());
		intent.putExtra("date", TimeUtil.formatDate(day));
	}

	private void updateSize(Bundle options) {
		WidgetSize sizeInfo = new WidgetSize(options);
		// A size override replaces the options the widget reported.
		if (this.getSizeOverride() != null) {
			sizeInfo = this.getSizeOverride();
		}
		
		boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Portrait takes the minimum width and maximum height, landscape the maximum width and
		// minimum height.
		int widthDp = portrait ? sizeInfo.minWidth : sizeInfo.maxWidth;
		int heightDp = portrait ? sizeInfo.maxHeight : sizeInfo.minHeight;
		int width = Dimensions.dpToPx(context, widthDp);
		int height = Dimensions.dpToPx(context, heightDp);

		// The small widget keeps its size inside its renderer and leaves the pixel fields, wide
		// flag and layout builder untouched.
		if (widgetType == 6)
		{
			smallWidgetRenderer.setSize(width, height, portrait);
			return;
		}
		heightPx = height;
		widthPx = width;
		// For example, at a density of 2, 145dp is 290px, so a 300px height counts as wide.
		isWide = heightPx >= Dimensions.dpToPx(context, 145);
		if (weatherView != null) {
			weatherView.setWide(isWide);
		}
		
		if (clockView != null) {
			clockView.setWide(isWide);
			clockView.setHeight(heightPx);
			clockView.setWidth(widthPx);
		}
		
		layoutBuilder.setSize(widthPx, heightPx);
	}

	@Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		
		updateSize(options);
		if (env.getWidget().type == 6) 
		{
			// The small widget's style is rebuilt from widget info looked up again by id.
			smallWidgetRenderer.setStyle(WidgetStyle.create(getSettings(), this.getSettings().getWidget(getWidgetId())));
		}
		this.update();
	}
	
	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		if (env == null) return;

		// Intents are ignored before start or after stop.
		if (!isRunning()) return;

		// Day and hour button broadcasts carry target id 3 and go to the small renderer.
		if (intent.hasExtra("extra_target_id")
                && intent.getIntExtra("extra_target_id", -1) == 3)
        {
            smallWidgetRenderer.handleIntent(intent);
			return;
		}

		// Any other intent reloads only when it carries a locationId string.
		if (intent.getExtras().getString("locationId") == null) return;

		this.reload();
	}
	
	@Override
	public RemoteViews createView() {
		RemoteViews view;
		// Location info is looked up by resolved id; a missing entry yields null, and
		// doUpdateRemoteViews then pushes nothing.
		String locationId = env.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.getInstance().requireInfo(locationId);
		if (info == null) {
			Logger.warning("WidgetController.createView(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}
		String cityName = info.getName();
		WidgetInfo widget = env.getWidget();

		if (widget.type == 6)
		{
			// The small widget returns here, after the location check but before any clock layout
			// is inflated.
			return buildSmallWidgetViews();
		}
		
		int layoutId = getLayoutId();
		view = new RemoteViews(context.getPackageName(), layoutId);
		updateBackground(view, R.id.widget_background);
		
		MomentModel momentModel = getModel().getMomentModel();
		// Default location slot; on API 17 and up the clock layout can move it below.
		int bottomId = R.id.location_name;
		if (isLegacyApi()) {
			// The legacy views exist only after doStart, so before then the clock area keeps its
			// inflated state.
			if (clockView != null) {
				clockView.apply(view);
				weatherView.apply(view);
			}
		}
		else {
			layoutBuilder.setMoment(momentModel);
			layoutBuilder.setAlarmText(cityName);
			ClockInfo clockLayout = layoutBuilder.buildInfo();

			ViewHelper.setVisible(view, R.id.ampm, clockLayout.hasAmPm);
			// The clock, am/pm and date views receive the layout's time zone text and date pattern
			// through reflective RemoteViews setters.
			view.setString(R.id.ampm, "setTimeZone", clockLayout.timeZoneText);
			applyTextColor(view, R.id.ampm);

			view.setString(R.id.clock, "setTimeZone", clockLayout.timeZoneText);
			applyTextColor(view, R.id.clock);

			TextPlacement clockPlacement = clockLayout.timePlacement;
			if (clockPlacement != null)
			{
				view.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_PX, clockPlacement.textSize);
				view.setViewPadding(R.id.clock, clockPlacement.margin, clockPlacement.offsetX, 0, clockPlacement.offsetY);
			}

			TextPlacement ampmPlacement = clockLayout.amPmPlacement;
			if (ampmPlacement != null)
			{
				view.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_PX, ampmPlacement.textSize);
				view.setViewPadding(R.id.ampm, ampmPlacement.margin, ampmPlacement.offsetX, 0, ampmPlacement.offsetY);
			}

			view.setCharSequence(R.id.date, "setFormat24Hour", clockLayout.datePattern);
			view.setCharSequence(R.id.date, "setFormat12Hour", clockLayout.datePattern);
			view.setString(R.id.date, "setTimeZone", clockLayout.timeZoneText);
			applyTextColor(view, R.id.date);

			// Only one of the two location slots is shown: the other is hidden here, and the
			// chosen one is made visible after the branch.
			bottomId = clockLayout.locationBelow ? R.id.location_name_below : R.id.location_name;
			int hiddenBottomId = clockLayout.locationBelow ? R.id.location_name : R.id.location_name_below;
			ViewHelper.setVisible(view, hiddenBottomId, false);
			
			ViewHelper.setVisible(view, R.id.alarm_container, clockLayout.showAlarm);
			
			if (clockLayout != null && clockLayout.showAlarm) {
				setText(view, R.id.alarm_time, clockLayout.alarmText);
				ViewHelper.setTint(view, R.id.alarm_icon, this.getSettings().iconColor);
				// Tapping the alarm line opens the alarms intent from IntentUtil.
				view.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(context, 0, IntentUtil.createAlarmsIntent(), 0));
			}
		}
		ViewHelper.setVisible(view, bottomId, true);

		setText(view, bottomId, cityName);
		CurrentWeather weather = momentModel.weather;
		String temperature = WeatherFormatter.formatTemperature(weather, false, false);
		// A "?" temperature marks missing weather; the icon is then hidden and the wind text
		// becomes "?".
		boolean vis = !"?".equals(temperature);
		setText(view, R.id.temperature, temperature);

		updateWeatherIcon(view, R.id.weather_icon);
		ViewHelper.setVisible(view, R.id.weather_icon, vis);
		String windSpeed = WeatherFormatter.formatWindSpeed(weather);
		String windDirection = WeatherFormatter.formatWindDirection(weather);
		String wind;
		
		// The direction is appended after a space only when it is non-empty; otherwise the speed
		// stands alone.
		if (!TextUtils.isEmpty(windDirection)) {
			wind = windSpeed + " " + windDirection;
		}
		else {
			wind = windSpeed;
		}
		
		setText(view, R.id.wind, vis ? wind : "?");

		if (widget != null) {
			view.setViewVisibility(R.id.buttons_container, widget.hasButtons() ? View.VISIBLE : View.GONE);
		}
		
		updateCommonViews(view);
		return view;
	}

	@Override
	protected void doStop() {
		// Removes each registration that doStart made, then drops the legacy views and closes the
		// alarm cursor.
		this.context.unregisterReceiver(this.screenOnReceiver);
		this.env.getMomentModel().onChange.remove(this.momentListener);
		Host.getInstance().getForecastSettings().onChange.removeListener(this.momentChangeListener);
		Host.getInstance().removeListener(this.settingsListener);
		if (clockView != null) {
			clockView.dispose();
			clockView = null;
			weatherView.dispose();
			weatherView = null;
		}

		if (alarmCursor != null) {
			alarmCursor.unregisterContentObserver(alarmObserver);
			alarmCursor.close();
			alarmCursor = null;
		}
		
		alarmObserver = null;
	}

	@Override
	protected void doStart() {
		// Draws once before any listeners are attached.
		this.update();
		this.env.getMomentModel().onChange.add(this.momentListener);
		Host.getInstance().getForecastSettings().onChange.add(this.momentChangeListener);
		Host.getInstance().addListener(this.settingsListener);
		
		if (this.isLegacyApi()) {
			this.clockView = new LegacyClockView(this);
			this.weatherView = new LegacyWeatherView(this);
			clockView.start();
			weatherView.start();
			weatherView.setWide(isWide);
		}

		IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
		context.registerReceiver(this.screenOnReceiver, intentFilter);

		ContentResolver resolver = context.getContentResolver();
		// The query can return null; then the observer is still created but never registered.
		alarmCursor = resolver.query(Alarms.CONTENT_URI, null, null, null, null);
		
		// Runs on the main thread handler; any change to the alarm provider rebuilds and pushes
		// views directly, bypassing the paused check in momentListener.
		alarmObserver = new ContentObserver(Threads.getMain().getHandler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				Logger.info("ClockWidgetController", "onAlarmsUpdated");
				ClockWidgetController.this.doUpdateRemoteViews();
			}
		};
		
		if (alarmCursor != null) {
			alarmCursor.registerContentObserver(alarmObserver);
		}
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	@Override
	protected void doUpdateRemoteViews() {
		if (Logger.isDebug) Logger.debug("ClockWidgetController.doUpdateRemoteViews(), id=" + this.getWidgetId());
		// A null view, caused by missing location info, leaves the widget unchanged.
		RemoteViews remoteViews = this.createView();
		if (remoteViews == null) return;

		WidgetInfo widget = getSettings().getWidget(getWidgetId());
		// The small widget is pushed as built, without the click handlers below, since its
		// renderer supplies its own intents.
		if (widget.type == 6)
		{
			AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), remoteViews);
			return;
		}

		remoteViews.setOnClickPendingIntent(R.id.root, getClickIntent());
		Intent intent;
        // API 19 and up opens the alarm list; older versions fall back to the set-alarm action.
        if (Build.VERSION.SDK_INT >= 19) {
			intent = new Intent("android.intent.action.SHOW_ALARMS");
		} else {
			intent = new Intent("android.intent.action.SET_ALARM");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		remoteViews.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, intent, 0));

		Intent calendarIntent = new Intent("android.intent.action.VIEW");
		calendarIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
		// The date click handler is attached only when the calendar component resolves on the
		// device.
		if (IntentUtil.isResolvable(context, calendarIntent)) {
			remoteViews.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, calendarIntent, 0));
		}

		remoteViews.setOnClickPendingIntent(R.id.btn_configuration, createConfigurationIntent());
		updateButtons(remoteViews);
		AppWidgetManager.getInstance(context).updateAppWidget(this.getWidgetId(), remoteViews);
	}

	/**
	 * Redraws on screen-on so the widget reflects changes made while the screen was off.
	 */
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
				ClockWidgetController.this.update();
			}
		}
	};
	private ContentObserver alarmObserver;

	/**
	 * The location id always comes from the widget's own location; time is added only for a
	 * non-zero day.
	 */
	protected void putForecastExtras(Intent intent, LocationInfo location, long day) {
        location.getId();
		intent.putExtra("locationId", env.getLocation().getId());
        if(day != 0L) {
            intent.putExtra("time", TimeUtil.formatDateTime(day));
        }
        intent.putExtra("appWidgetId", env.getWidget().id);
    }

}
