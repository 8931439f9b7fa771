/*
 * Robolectric tests of what the clock widgets' layout rests on. They cover TextSizeFitter's size
 * search and glyph placement, ClockWidgetModel's date pattern, location row and date size by
 * widget size, AlarmTextHelper's choice of the next alarm, and ClockWidgetLayout's padding of a
 * small clock view. Widget sizes are given in dp and converted with DisplayUtil, while the fitter
 * is checked in raw pixels against Paint's text bounds. TestApp is reset after each test.
 */
package yo.widget.clock.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.lib.ui.util.DisplayUtil;
import yo.alarm.lib.data.provider.Alarms;
import yo.app.R;
import yo.host.TestApp;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.clock.view.SmallClockWidgetView;

/** The rules the clock widgets' layout rests on. */
@RunWith(RobolectricTestRunner.class)
public class ClockLayoutRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		TestApp.reset();
	}

	private int dp(int value) {
		return DisplayUtil.dpToPx(context, value);
	}

	/**
	 * These are the tight bounds of the glyphs at a pixel size. top is negative, the distance from
	 * the baseline up to the highest glyph.
	 */
	private static Rect bounds(int textSize, String text) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	@Test
	public void fitterGivesTheLargestSizeThatFitsAndPlacesTheGlyphsAtThePadding() {
		TextSizeFitter fitter = new TextSizeFitter(context);
		// A width of 0 sets no width limit here. A height of 100 less 10 padding at top and bottom
		// leaves 80 pixels for the glyphs.
		TextPlacement free = fitter.fit(0, 100, "99:99", 10);
		assertTrue(bounds(free.textSize, "99:99").height() <= 80);
		// The size found is the largest to within 2 pixels, since two more would pass 80.
		assertTrue(bounds(free.textSize + 2, "99:99").height() > 80);
		TextView view = new TextView(context);
		view.setTextSize(0, free.textSize);
		view.setText("99:99");
		view.measure(0, 0);
		// Baseline plus bounds.top is where the glyph tops land in the TextView, and adding
		// offsetX brings them to exactly the 10-pixel padding.
		assertEquals(10, view.getBaseline() + bounds(free.textSize, "99:99").top + free.offsetX);

		// At half of 50, the start size, the glyphs fill the 20 pixels left exactly.
		TextPlacement exact = fitter.fit(0, 50, "99:99", 15);
		// The view keeps its "99:99" text, so only the size changes before it is measured again.
		view.setTextSize(0, exact.textSize);
		view.measure(0, 0);
		assertEquals(15, view.getBaseline() + bounds(exact.textSize, "99:99").top + exact.offsetX);

		// A 60-pixel width limit forces a smaller size than the height alone allows, and the
		// measured view must then fit in 60.
		TextPlacement narrow = fitter.fit(60, 100, "99:99", 10);
		assertTrue(narrow.textSize < free.textSize);
		view.setTextSize(0, narrow.textSize);
		view.measure(0, 0);
		assertTrue(view.getMeasuredWidth() <= 60);
	}

	@Test
	public void fitterRejectsPaddingOfTheHeightAndNoHeight() {
		TextSizeFitter fitter = new TextSizeFitter(context);
		// Padding of 10 on each side of a 10-pixel height leaves no room, and a 0 height is
		// refused even with padding -1; both throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> fitter.fit(0, 10, "9", 10));
		assertThrows(IllegalStateException.class, () -> fitter.fit(0, 0, "9", -1));
	}

	@Test
	public void modelShortensTheDateWhenItDoesNotFitAndWidensAt145dp() {
		// The moment is pointed at the location id and applied so the model has a zone to report
		// as timeZoneText.
		MomentModel moment = new MomentModel();
		moment.setLocationId("gn:2640729");
		moment.apply();
		ClockWidgetModel model = new ClockWidgetModel();
		model.setMoment(moment);
		model.setAlarmText("Oxford");
		// At 1000 by 100 dp the pattern keeps the full weekday, EEEE. At 150 dp wide it drops it,
		// the location stays on the clock's row and the date takes the small text size.
		model.setSize(dp(1000), dp(100));
		ClockInfo roomy = model.buildInfo();
		model.setSize(dp(150), dp(100));
		ClockInfo narrow = model.buildInfo();
		assertTrue(roomy.datePattern.contains("EEEE"));
		assertFalse(narrow.datePattern.contains("EEEE"));
		assertFalse(narrow.locationBelow);
		assertEquals(context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size), narrow.dateTextSize);

		// At 145 dp tall the location moves below and the date switches to the big text size;
		// ClockWidgetTest uses 150 dp for the same row.
		model.setSize(dp(1000), dp(145));
		ClockInfo wide = model.buildInfo();
		assertTrue(wide.locationBelow);
		assertEquals(context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size), wide.dateTextSize);
		assertEquals("GMT+01:00", wide.timeZoneText);
	}

	/**
	 * This stores an alarm at the hour and minute of now plus the offset. Seconds are dropped, and
	 * an offset past midnight gives the next day's time.
	 */
	private void addAlarm(int minutesFromNow, boolean enabled) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutesFromNow);
		ContentValues values = new ContentValues();
		values.put(Alarms.HOUR, time.get(Calendar.HOUR_OF_DAY));
		values.put(Alarms.MINUTES, time.get(Calendar.MINUTE));
		values.put(Alarms.ENABLED, enabled ? 1 : 0);
		context.getContentResolver().insert(Alarms.CONTENT_URI, values);
	}

	@Test
	public void alarmTextIsTheEarliestEnabledAlarmOrNone() {
		// No alarms gives null, and a disabled alarm 30 minutes ahead still gives null.
		assertNull(AlarmTextHelper.getNextAlarmText(context));
		addAlarm(30, false);
		assertNull(AlarmTextHelper.getNextAlarmText(context));
		// Alarms at +120 then +60 minutes change the text to the earlier one, and a +180 added
		// after leaves it unchanged, so the text follows the earliest enabled alarm rather than
		// the last inserted.
		addAlarm(120, true);
		String later = AlarmTextHelper.getNextAlarmText(context);
		addAlarm(60, true);
		String earliest = AlarmTextHelper.getNextAlarmText(context);
		assertNotEquals(later, earliest);
		addAlarm(180, true);
		assertEquals(earliest, AlarmTextHelper.getNextAlarmText(context));
	}

	@Test
	public void smallLayoutDropsPaddingWhenShortAndBigLayoutSplitsTheExtraHeight() {
		SmallClockWidgetView view = new SmallClockWidgetView(context);
		// dateText is set directly so the layout has a date to size.
		view.dateText = "Mon 5 May";
		ClockWidgetLayout layout = new ClockWidgetLayout(context);
		// At 300 by 80 dp the small layout pads 2 dp on top and 4 dp below; at 30 dp tall both
		// paddings drop to 0.
		layout.width = dp(300);
		layout.height = dp(80);
		layout.layout(view);
		assertEquals(dp(2), view.getPaddingTop());
		assertEquals(dp(4), view.getPaddingBottom());

		layout.height = dp(30);
		layout.layout(view);
		assertEquals(0, view.getPaddingTop());
		assertEquals(0, view.getPaddingBottom());

		// The big layout at 40 dp still pads 2 and 4 dp. At 200 dp it adds the same extra to top
		// and bottom, so each padding minus its base is equal.
		layout.big = true;
		layout.height = dp(40);
		layout.layout(view);
		assertEquals(dp(2), view.getPaddingTop());
		assertEquals(dp(4), view.getPaddingBottom());

		layout.height = dp(200);
		layout.layout(view);
		assertTrue(view.getPaddingTop() > dp(2));
		assertEquals(view.getPaddingTop() - dp(2), view.getPaddingBottom() - dp(4));
	}
}
