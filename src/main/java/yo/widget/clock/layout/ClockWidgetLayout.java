/*
 * Sizes the text of the small clock widget from the width, height and flags set on its public
 * fields before layout is called. layout measures the date line height first. It subtracts that
 * height and the paddings from the widget height to get the row height, fits the time into half
 * the usable width, and fits the date into the space left beside it. The resulting placements and
 * paddings are written into the view. When height is zero or negative, fixed resource sizes are
 * used instead of fitting.
 */
package yo.widget.clock.layout;

import android.content.Context;

import core.lib.ui.util.DisplayUtil;

import yo.app.R;
import yo.widget.clock.view.SmallClockWidgetView;

public final class ClockWidgetLayout {
    private final Context context;
    public int width;
    public int height;
    public boolean hasButton;
    public boolean big;
    private final TextMeasurer measurer;

    public ClockWidgetLayout(Context context) {
        this.context = context;
        this.measurer = new TextMeasurer(context);
    }

    public final void layout(SmallClockWidgetView view) {
        TextSizeFitter fitter = new TextSizeFitter(this.context);
        int dateSize = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_date_size);
        if (this.big) {
            dateSize = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_big_date_size);
        }
        // The sample has a capital, a descender and a digit, so the measured height covers a full
        // line at the date size.
        int dateHeight = this.measurer.measureHeight(dateSize, "Ap9");

        view.setTitlePlacement(new TextPlacement(dateSize));

        view.setSubtitlePlacement(new TextPlacement(dateSize));
        int twoDp = DisplayUtil.dpToPx(this.context, 2);

        int iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_icon_size);
        if (this.height > 0) {
            int maxTextWidth = this.hasButton
                    ? this.width - this.context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width)
                    : this.width;
            maxTextWidth -= this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_horizontal_padding);
            // The time text takes half of the remaining width; e.g. a width of 400 px with a 64 px
            // button and 16 px of padding leaves 320, so 160 px.
            maxTextWidth = maxTextWidth / 2;
            int maxTextHeight = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_icon_size);
            if (this.big) {
                maxTextHeight = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_big_icon_size);
            }
            int paddingTop = DisplayUtil.dpToPx(this.context, 2);
            int paddingBottom = DisplayUtil.dpToPx(this.context, 4);
            int heightForIcon = this.height - paddingTop - paddingBottom - dateHeight;
            // In the small layout, if the row would fall below the minimum icon size, the paddings
            // are given back to the row and set to zero.
            if (!this.big && heightForIcon < this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_icon_size)) {
                heightForIcon += paddingTop + paddingBottom;
                paddingTop = 0;
                paddingBottom = 0;
            }
            view.setPaddingTop(paddingTop);
            view.setPaddingBottom(paddingBottom);
            // The big layout caps the row at the big icon size and centres it by splitting the
            // leftover height between the two paddings; e.g. 100 px available with an 80 px cap
            // adds 10 px to each.
            if (!this.big || heightForIcon <= maxTextHeight) {
                maxTextHeight = heightForIcon;
            }
            else {
                int diff = (heightForIcon-maxTextHeight) / 2;
                view.setPaddingTop(view.getPaddingTop() + diff);
                view.setPaddingBottom(view.getPaddingBottom() + diff);
            }
            // The sample sizes the text for the widest four-digit time, with a two-letter suffix
            // added when the view shows AM/PM.
            TextPlacement textPlacement = fitter.fit(maxTextWidth, maxTextHeight, view.isAmPm() ? "99:99ам" : "99:99", DisplayUtil.dpToPx(this.context, 4));
            view.setTimePlacement(textPlacement);

            // The date width is what remains after a square as wide as the row is tall, a 12 dp
            // gap and the content margin; its height is 70% of the row.
            TextPlacement datePlacement = fitter.fit(
                    maxTextWidth - maxTextHeight - DisplayUtil.dpToPx(this.context, 12) - this.context.getResources().getDimensionPixelSize(R.dimen.base_content_margin),
                    Math.round(maxTextHeight * 0.7f),
                    view.getDateText(),
                    twoDp);
            // This margin matches the 12 dp gap subtracted from the date width above.
            datePlacement.margin = DisplayUtil.dpToPx(this.context, 12);
            view.setDatePlacement(datePlacement);
        }
        else {
            TextPlacement datePlacement = new TextPlacement(iconSize);
            datePlacement.margin = twoDp;
            view.setDatePlacement(datePlacement);
            view.setTimePlacement(new TextPlacement(iconSize));
        }
    }
}
