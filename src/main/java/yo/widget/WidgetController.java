package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Arrays;

import common.base.Logger;

import yo.activity.IntentFactory;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.moment.MomentModel;

/**
 * Base of a home-screen widget's controller: the widget's info, its location and that location's
 * moment (env), the start/stop life cycle, and the RemoteViews helpers the widgets share.
 */
public abstract class WidgetController {
	/** Pending intents get distinct request codes, so equal intents don't replace each other. */
	public static int requestCounter;
	private static final String[] SKIES = {"clear", "partlyCloudy", "cloudy", "rain", "snow", "thunder", "fog"};

	protected final Context context;
	protected final WidgetInfo widget;
	protected Env env;
	protected boolean paused;
	protected int widgetType;
	private final String name;
	private boolean running;

	public WidgetController(Context context, WidgetInfo widget, String name) {
		this.context = context;
		this.widget = widget;
		this.name = name;
		widgetType = widget.type;
		env = new Env();
		env.momentModel.setLocationId(env.getLocation().getResolvedId());
		env.momentModel.apply();
	}

	public void start() {
		if (running) return;
		Logger.info(name, "start(), id=" + getWidgetId());
		running = true;
		doStart();
	}

	/** Releases what start() took; a stopped controller is not started again. */
	public void stop() {
		if (!running) return;
		Logger.info(name, "stop(), id=" + getWidgetId());
		running = false;
		doStop();
		env.momentModel.dispose();
	}

	public boolean isRunning() {
		return running;
	}

	/** Redraws the widget; a controller that is not running draws nothing. */
	public void update() {
		if (running) doUpdateRemoteViews();
	}

	/** Reads the widget's location again, after it changed. */
	public void reload() {
		env.momentModel.setLocationId(env.getLocation().getResolvedId());
		env.momentModel.apply();
		update();
	}

	public void onOptionsChanged(Bundle options) {
	}

	public void handleIntent(Intent intent) {
	}

	public abstract RemoteViews createView();

	protected abstract void doStart();

	protected abstract void doStop();

	protected abstract void doUpdateRemoteViews();

	public Bundle getAppWidgetOptions() {
		return AppWidgetManager.getInstance(context).getAppWidgetOptions(getWidgetId());
	}

	public WidgetSize getSizeOverride() {
		return widget.sizeOverride;
	}

	public WidgetSettings getSettings() {
		return Host.geti().getModel().getWidgetInfos().settings;
	}

	public Env getModel() {
		return env;
	}

	public int getWidgetId() {
		return widget.id;
	}

	public Context getContext() {
		return context;
	}

	public int nextRequestCode() {
		return ++requestCounter;
	}

	public Intent createIntent(Class clazz) {
		return new Intent(context, clazz).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
	}

	/** Opens the app at the widget's location. */
	public PendingIntent createOpenAppIntent() {
		Intent intent = IntentFactory.createMainIntent(context);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
		intent.putExtra("locationId", env.getLocation().getId());
		return PendingIntent.getActivity(context, nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getClickIntent() {
		return createOpenAppIntent();
	}

	protected void updateBackground(RemoteViews view, int id) {
		view.setImageViewResource(id, R.drawable.widget_background);
	}

	/** Texts and icons take the settings' one foreground colour. */
	protected void applyTextColor(RemoteViews view, int id) {
		view.setTextColor(id, getSettings().iconColor);
	}

	protected void setText(RemoteViews view, int id, CharSequence text) {
		view.setTextViewText(id, text);
	}

	/** The icon's level tells the sky of the current weather; 0 is no weather. */
	protected void updateWeatherIcon(RemoteViews view, int id) {
		view.setImageViewResource(id, R.drawable.weather_icon);
		view.setInt(id, "setImageLevel", Arrays.asList(SKIES).indexOf(env.momentModel.weather.sky) + 1);
	}

	/** The location and weather texts that every clock layout has. */
	protected void updateCommonViews(RemoteViews view) {
		for (int id : new int[] {R.id.location_name, R.id.location_name_below, R.id.temperature, R.id.wind}) {
			applyTextColor(view, id);
		}
	}

	protected void updateButtons(RemoteViews view) {
		applyTextColor(view, R.id.btn_configuration);
	}

	/** What the widget shows: its info, its location and that location's moment. */
	public class Env {
		private final MomentModel momentModel = new MomentModel();

		public Location getLocation() {
			return new Location(widget.locationId);
		}

		public MomentModel getMomentModel() {
			return momentModel;
		}

		public WidgetInfo getWidget() {
			return widget;
		}
	}

	/** A widget's location id as kept ("#home" for home), and resolved to a location. */
	public static class Location {
		private final String id;

		Location(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getResolvedId() {
			return Host.geti().getModel().getLocationManager().resolveId(id);
		}
	}
}
