package yo.widget.clock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.core.weather.model.current.WeatherFormatter;

import core.lib.AppHost;
import core.lib.time.TimeZoneUtil;
import core.lib.ui.util.DisplayUtil;

import rs.lib.mp.settings.general.time.format.TimeFormatSettings;
import rs.lib.mp.time.TimeUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.MomentEvent;
import yo.lib.model.location.moment.Moment;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.clock.layout.ClockWidgetLayout;
import yo.widget.clock.view.SmallClockWidgetView;
import yo.widget.forecast.DayIntentFactory;
import yo.widget.forecast.TimeIntentFactory;
import yo.widget.forecast.style.WidgetStyle;

/**
 * Draws the small clock widget (type 6): a SmallClockWidgetView laid out by ClockWidgetLayout, a
 * row of day buttons from today on, and a row of hour buttons of the selected day. Days and hours
 * are those of the device's time zone, as in the buttons' intents. A tapped button comes back to
 * handleIntent, which selects its day or hour through ForecastSettings.onChange.
 */
public class SmallWidgetRenderer {
	private static final int[] DAY_IDS = {R.id.day_0, R.id.day_1, R.id.day_2, R.id.day_3};
	private static final int[] HOUR_IDS = {R.id.hour_0, R.id.hour_1, R.id.hour_2, R.id.hour_3};
	private static final long HOUR = 3600000L;
	static final int SELECTED_COLOR = 0xFFFFC107;
	private final Context context = AppHost.getInstance().getContext();
	private final MomentModel momentModel;
	private final Intents intents = new Intents();
	private WidgetStyle style;
	private DayIntentFactory dayIntentFactory;
	private TimeIntentFactory timeIntentFactory;
	private int theme;
	private boolean paused;
	private boolean running;
	private int width;
	private int height;

	public SmallWidgetRenderer(MomentModel momentModel) {
		this.momentModel = momentModel;
	}

	public Intents getIntents() {
		return intents;
	}

	public void setStyle(WidgetStyle style) {
		this.style = style;
	}

	/** 0 is dark, 1 is light. */
	public void setTheme(int theme) {
		this.theme = theme;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** The buttons get their pending intents only while the controller runs to handle them. */
	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setSize(int width, int height, boolean portrait) {
		this.width = width;
		this.height = height;
	}

	public void setDayIntentFactory(DayIntentFactory factory) {
		dayIntentFactory = factory;
	}

	public void setTimeIntentFactory(TimeIntentFactory factory) {
		timeIntentFactory = factory;
	}

	public RemoteViews createViews() {
		Moment moment = momentModel.moment;
		LocationInfo location = LocationInfoCollection.getInstance().requireInfo(momentModel.getLocationId());
		boolean light = theme == 1;
		int color = light ? Color.BLACK : style.textColor;
		SmallClockWidgetView view = new SmallClockWidgetView(context);
		view.title = location.getName();
		view.subtitle = WeatherFormatter.formatTemperature(momentModel.weather, false, true);
		view.dateText = DateFormat.format("EEE d MMM", moment.getTime()).toString();
		view.timeZone = TimeZoneUtil.formatOffset(moment.getTimeZone());
		view.amPm = TimeUtil.isAmPm(TimeFormatSettings.get(), moment.getLocalTime());
		view.textColor = color;
		view.backgroundResource = light ? R.drawable.widget_background_light : R.drawable.widget_background;
		ClockWidgetLayout layout = new ClockWidgetLayout(context);
		// The layout sizes the clock row: the whole width, as the button sits in the title row, and
		// the height that the title row and the two button rows leave.
		ViewGroup rows = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.small_clock_widget_layout, null);
		rows.findViewById(R.id.btn_configuration).setVisibility(style.hasButtons ? View.VISIBLE : View.GONE);
		rows.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		layout.width = width;
		layout.height = height - rows.getChildAt(0).getMeasuredHeight() - rows.getChildAt(2).getMeasuredHeight() - rows.getChildAt(3).getMeasuredHeight();
		layout.hasButton = false;
		layout.big = height >= DisplayUtil.dpToPx(context, 145);
		try {
			layout.layout(view);
		} catch (IllegalStateException e) {
			// No text size fits the clock row: the layout's fixed sizes, its path for no height.
			layout.height = 0;
			layout.layout(view);
		}

		RemoteViews views = view.createRemoteViews();
		views.setOnClickPendingIntent(R.id.root, intents.openApp.create());
		views.setViewVisibility(R.id.btn_configuration, style.hasButtons ? View.VISIBLE : View.GONE);
		views.setTextColor(R.id.btn_configuration, color);
		if (style.hasButtons) {
			views.setOnClickPendingIntent(R.id.btn_configuration, intents.configuration.create());
		}
		String selectedDay = TimeUtil.formatDate(moment.getTime());
		long now = TimeUtil.now();
		for (int i = 0; i < DAY_IDS.length; i++) {
			long day = now + i * 24 * HOUR;
			boolean selected = TimeUtil.formatDate(day).equals(selectedDay);
			views.setTextViewText(DAY_IDS[i], DateFormat.format("EEE", day));
			views.setTextColor(DAY_IDS[i], selected ? SELECTED_COLOR : color);
			if (running) {
				views.setOnClickPendingIntent(DAY_IDS[i], dayIntentFactory.create(DAY_IDS[i], selected, momentModel, day));
			}
		}
		// A live moment selects no hour.
		String selectedTime = moment.isLive() ? null : TimeUtil.formatDateTime(moment.getTime());
		long dayStart = parse("yyyy-MM-dd", selectedDay);
		for (int i = 0; i < HOUR_IDS.length; i++) {
			long hour = dayStart + i * 6 * HOUR;
			boolean selected = TimeUtil.formatDateTime(hour).equals(selectedTime);
			views.setTextViewText(HOUR_IDS[i], DateFormat.format("HH:mm", hour));
			views.setTextColor(HOUR_IDS[i], selected ? SELECTED_COLOR : color);
			if (running) {
				views.setOnClickPendingIntent(HOUR_IDS[i], timeIntentFactory.create(HOUR_IDS[i], selected, location, hour));
			}
		}
		return views;
	}

	/**
	 * A tapped day or hour button: selects the hour of its "time" extra, or noon of its "date", for
	 * the location of its "locationId".
	 */
	public void handleIntent(Intent intent) {
		String time = intent.getStringExtra("time");
		Moment moment = new Moment();
		moment.assign(momentModel.moment);
		moment.setTime(time != null ? parse("yyyy-MM-dd'T'HH:mm", time) : parse("yyyy-MM-dd", intent.getStringExtra("date")) + 12 * HOUR);
		Host.geti().getForecastSettings().onChange.dispatch(new MomentEvent(intent.getStringExtra("locationId"), moment));
	}

	/** Reads what TimeUtil formats: the device's time zone. */
	private static long parse(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public interface PendingIntentFactory {
		PendingIntent create();
	}

	/** The pending intents of the open-app and configuration taps. */
	public static class Intents {
		private PendingIntentFactory openApp;
		private PendingIntentFactory configuration;

		public void setOpenAppIntentFactory(PendingIntentFactory factory) {
			openApp = factory;
		}

		public void setConfigurationIntentFactory(PendingIntentFactory factory) {
			configuration = factory;
		}
	}
}
