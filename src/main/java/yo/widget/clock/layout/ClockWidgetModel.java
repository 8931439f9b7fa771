/*
 * Computes a ClockInfo for the clock widget from the moment, size and alarm text passed in through
 * the setters; setMoment and setSize come before buildInfo. buildInfo sizes the time from the
 * widget height minus the room reserved for the date and alarm rows, then fits the time digits and
 * the AM/PM text. It next measures the date line with a TextClock, together with the alarm text,
 * and switches to a shorter date pattern when that row would not fit the width. The measurers are
 * reused, so their size and format fields are overwritten on each call.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import core.lib.AppHost;
import core.lib.time.TimeZoneUtil;
import core.lib.ui.util.DisplayUtil;

import rs.lib.mp.settings.general.time.format.TimeFormatSettings;
import rs.lib.mp.time.TimeUtil;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;

public class ClockWidgetModel {
    private MomentModel momentModel;
    /**
     * Measured in buildInfo only when the alarm query yields no next alarm.
     */
    private String alarmText;
    private int width;
    private int height;
    private boolean isWide;
    private final Context context;
    private TextSizeFitter timeFitter;
    private TextMeasurer dateMeasurer;
    private TextClockMeasurer textClock;

    public ClockWidgetModel() {
        this.context = AppHost.getInstance().getContext();

        this.timeFitter = new TextSizeFitter(this.context);
        this.dateMeasurer = new TextMeasurer(this.context);
        this.dateMeasurer.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        // TextClock needs API 17, hence the version check before the measurer is created.
        if(Build.VERSION.SDK_INT > 16) {
            this.textClock = new TextClockMeasurer(this.context);
            this.textClock.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            this.textClock.format = this.getFullDatePattern();
        }
    }

    public ClockInfo buildInfo() {
        ClockInfo info = new ClockInfo();
        info.hasAmPm = TimeUtil.isAmPm(TimeFormatSettings.get(), this.momentModel.moment.getLocalTime());
        // Offset in hours: the moment's zone plus the shift converted from minutes; e.g. a zone of
        // 3 with a 30-minute shift gives 3.5.
        info.timeZoneText = TimeZoneUtil.formatOffset(this.momentModel.moment.getTimeZone() + TimeUtil.getShiftMinutes() / 60f);
        info.datePattern = this.getFullDatePattern();

        info.alarmText = AlarmTextHelper.getNextAlarmText(this.context);
        info.hasAlarm = !TextUtils.isEmpty(info.alarmText);

        info.dateTextSize = this.isWide ? this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
                      : this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);

        String digitsText = "99:99";
        if(info.hasAmPm) {
            digitsText += "AM";
        }

        int defaultSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_time_text_size);
        if(this.isWide) {
            defaultSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_time_text_size);
        }

        int margin = DisplayUtil.dpToPx(this.context, 10);

        if(this.height > 0) {
            // computeReservedHeight queries the alarm provider again on every call.
            defaultSize = this.height - computeReservedHeight();
            int wideHeight = DisplayUtil.dpToPx(this.context, 145);
            // Above 145 dp, growth past the wide threshold is cut to a third; e.g. a 145 dp result
            // of 80 px and a full result of 140 px give 80 + 60/3 = 100.
            if(this.height > wideHeight) {
                int smallSize = wideHeight - this.computeReservedHeight();
                defaultSize = smallSize + (defaultSize - smallSize) / 3;
            }
        }
        // fit throws unless defaultSize exceeds the 10 dp margin; a width of zero or less leaves
        // the width unconstrained.
        info.timePlacement = this.timeFitter.fit(this.width, defaultSize, digitsText, margin);

        // The AM/PM text gets a third of the time height and no width limit, so defaultSize must
        // exceed three times 2 dp for fit not to throw.
        int ampmSize = defaultSize/3;
        margin = DisplayUtil.dpToPx(this.context, 2);
        info.amPmPlacement = this.timeFitter.fit(0, ampmSize, "Ap", margin);
        info.amPmPlacement.margin = margin;
        if(info.hasAlarm) {
            info.showAlarm = true;
        }
        // The wide layout has a row of its own for the location name.
        info.locationBelow = this.isWide;

        margin = this.context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        this.textClock.format = info.datePattern;
        this.textClock.textSize = info.dateTextSize;
        this.textClock.timeZone = info.timeZoneText;
        // The natural width of the full date line in the given zone, pattern and size.
        int clockWidth = this.textClock.measureWidth();
        int alarmWidth;
        if(info.hasAlarm) {
            // Adds room as wide as the big date text size, plus a margin, beside the alarm text.
            clockWidth += this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + margin;
            this.dateMeasurer.textSize = info.dateTextSize;
            alarmWidth = this.dateMeasurer.measureWidth(info.alarmText);
        }
        else {
            this.dateMeasurer.textSize = info.dateTextSize;
            alarmWidth = this.dateMeasurer.measureWidth(this.alarmText);
        }

        // Date, alarm text with its gap, and four margins of spacing; e.g. 200 + (80 + 8) + 32 =
        // 320, so the short pattern is used at any width of 320 or less.
        int totalDateWidth = clockWidth + (alarmWidth + margin) + margin * 4;
        if(totalDateWidth >= this.width) {
            // Only the pattern changes; the widths measured above are not recomputed.
            info.datePattern = this.getShortDatePattern();
        }

        return info;
    }

    /**
     * Reserves 65 dp, plus 19 dp when an alarm exists; the wide layout replaces this with 68 dp,
     * plus 21 dp with an alarm.
     */
    private int computeReservedHeight() {
        boolean hasAlarm = !TextUtils.isEmpty(AlarmTextHelper.getNextAlarmText(this.context));
        int reserved = DisplayUtil.dpToPx(this.context, 65);
        if(hasAlarm) {
            reserved += DisplayUtil.dpToPx(this.context, 19);
        }
        if (this.isWide) {
            reserved = DisplayUtil.dpToPx(this.context, 68);
            if(hasAlarm) {
                reserved += DisplayUtil.dpToPx(this.context, 21);
            }
        }
        return reserved;
    }

    private String getFullDatePattern() {
        StringBuilder b = new StringBuilder();
        if(Build.VERSION.SDK_INT < 18) {
            b.append("EEEE dd MMM");
        }
        else {
            b.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));
        }
        return b.toString();
    }

    private String getShortDatePattern() {
        StringBuilder b = new StringBuilder();
        if (Build.VERSION.SDK_INT < 18) {
            b.append("EE dd MMM");
        }
        else {
            b.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
        }
        return b.toString();
    }

    public void setAlarmText(String alarmText) {
        this.alarmText = alarmText;
    }

    public void setMoment(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public void setSize(int width, int height) {
        // Wide means at least 145 dp tall, the same threshold buildInfo uses to cut time growth.
        this.isWide = height >= DisplayUtil.dpToPx(this.context, 145);
        this.width = width;
        this.height = height;
    }
}
