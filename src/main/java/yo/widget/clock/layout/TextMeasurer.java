/*
 * Measures the natural width or height of text with one reused TextView at a pixel size.
 * measureWidth uses the current textSize field. measureHeight first stores its size argument in
 * that field, so the size also carries over to later width calls.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TextMeasurer {
    private final TextView textView;
    public int textSize;

    public TextMeasurer(Context context) {
        this.textView = new TextView(context);
        this.textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.textView.setGravity(Gravity.CENTER);
    }

    private TextView measureText(CharSequence text) {
        this.textView.setText(text);
        // The pixel unit keeps textSize as raw pixels rather than scaled sp.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        // measure(0, 0) gives the natural unconstrained size.
        this.textView.measure(0, 0);
        return this.textView;
    }

    public final int measureWidth(CharSequence text) {
        return this.measureText(text).getMeasuredWidth();
    }

    public final int measureHeight(int textSize, CharSequence text) {
        this.textSize = textSize;
        return this.measureText(text).getMeasuredHeight();
    }
}
