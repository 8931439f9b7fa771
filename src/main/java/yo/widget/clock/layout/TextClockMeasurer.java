/*
 * Measures the natural width of a TextClock showing the current time in a given pattern, zone and
 * pixel size. Callers set the public fields and then call measureWidth, which applies them and
 * measures with unspecified specs.
 */
package yo.widget.clock.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextClock;

public class TextClockMeasurer {
    private final TextClock textClock;
    public String timeZone;
    public String format;
    public int textSize;

    @TargetApi(17)
    public TextClockMeasurer(Context context) {
        this.textClock = new TextClock(context);
        this.textClock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @TargetApi(17)
    public int measureWidth() {
        // Using the same pattern for both modes makes the width independent of the 24-hour
        // setting.
        this.textClock.setFormat12Hour(this.format);
        this.textClock.setFormat24Hour(this.format);
        this.textClock.setTimeZone(this.timeZone);
        this.textClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        this.textClock.measure(0, 0);
        return this.textClock.getMeasuredWidth();
    }
}
