/*
 * Holds the small clock widget's texts, colours, paddings and per-text placements as plain fields
 * and setters, then turns them into one RemoteViews in createRemoteViews. All four placement
 * setters must be called before createRemoteViews, because place reads each placement's fields
 * without a null check and would throw NullPointerException.
 */
package yo.widget.clock.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.clock.layout.TextPlacement;

/**
 * The small clock widget's content: title, subtitle, time and date, placed by ClockWidgetLayout.
 * createRemoteViews draws it.
 */
public class SmallClockWidgetView {
	private final Context context;
	public String title;
	public String subtitle;
	public String dateText;
	/** A zone id that TextClock takes, e.g. GMT+01:00. */
	public String timeZone;
	public boolean amPm;
	public int textColor;
	public int backgroundResource;
	private TextPlacement titlePlacement;
	private TextPlacement subtitlePlacement;
	private TextPlacement timePlacement;
	private TextPlacement datePlacement;
	private int paddingTop;
	private int paddingBottom;

	public SmallClockWidgetView(Context context) {
		this.context = context;
	}

	public boolean isAmPm() {
		return amPm;
	}

	public String getDateText() {
		return dateText;
	}

	public int getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public int getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setTitlePlacement(TextPlacement placement) {
		titlePlacement = placement;
	}

	public void setSubtitlePlacement(TextPlacement placement) {
		subtitlePlacement = placement;
	}

	public void setTimePlacement(TextPlacement placement) {
		timePlacement = placement;
	}

	public void setDatePlacement(TextPlacement placement) {
		datePlacement = placement;
	}

	public RemoteViews createRemoteViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.small_clock_widget_layout);
		// The horizontal padding dimension is split between left and right, so a 16 px dimension
		// gives 8 px a side; an odd size loses a pixel to integer division, so 15 gives 7.
		int side = context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_horizontal_padding) / 2;
		views.setInt(R.id.root, "setBackgroundResource", backgroundResource);
		views.setViewPadding(R.id.root, side, paddingTop, side, paddingBottom);
		views.setTextViewText(R.id.title, title);
		place(views, R.id.title, titlePlacement);
		views.setTextViewText(R.id.subtitle, subtitle);
		place(views, R.id.subtitle, subtitlePlacement);
		views.setTextViewText(R.id.date, dateText);
		place(views, R.id.date, datePlacement);
		// The same pattern goes to both the 12- and 24-hour formats, so the device's 24-hour
		// setting does not change what is shown. For example, 14:05 reads 2:05PM in an English
		// locale with amPm set, and 14:05 without it.
		String format = amPm ? "h:mma" : "H:mm";
		views.setCharSequence(R.id.clock, "setFormat12Hour", format);
		views.setCharSequence(R.id.clock, "setFormat24Hour", format);
		views.setString(R.id.clock, "setTimeZone", timeZone);
		place(views, R.id.clock, timePlacement);
		return views;
	}

	/** Padding left, top and bottom are the placement's margin, offsetX and offsetY. */
	private void place(RemoteViews views, int id, TextPlacement placement) {
		// textColor is read here for every text, so it must be set before createRemoteViews. The
		// size is in raw pixels, so it is not scaled by the user's font setting.
		views.setTextColor(id, textColor);
		views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_PX, placement.textSize);
		views.setViewPadding(id, placement.margin, placement.offsetX, 0, placement.offsetY);
	}
}
