/*
 * Finds the largest pixel text size whose glyph bounds fit within a height less the padding on
 * each side, then shrinks it to fit a width. It returns that size together with offsets that
 * cancel the TextView's extra space around the glyphs. The search starts at half the height and
 * moves one pixel at a time using Paint bounds. It then checks the TextView measurement and
 * shrinks further while the height or width still exceeds its limit. One TextView is reused across
 * calls.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TextSizeFitter {
    private final TextView textView;
    public int maxWidth;
    public int height;
    public int padding;
    public String text;

    public TextSizeFitter(Context context) {
        this.textView = new TextView(context);
        this.textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.text = "";
    }

    /**
     * Throws IllegalStateException when height is not above padding or is not positive; a maxWidth
     * of zero or less skips the width limit.
     */
    public final TextPlacement fit(int maxWidth, int height, String text, int padding) {
        this.maxWidth = maxWidth;
        this.height = height;
        this.text = text;
        this.padding = padding;

        return this.fitText();
    }

    private final TextPlacement fitText() {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        if (!(this.height > this.padding)) {
            String message = "Padding " + this.padding + " is greater than height " + this.height;
            throw new IllegalStateException(message);
        }
        if (!(this.height > 0)) {
            String message = "Height holds incorrect value " + this.height;
            throw new IllegalStateException(message);
        }
        // Start at half the height; e.g. a height of 100 with a padding of 4 starts at 50 and
        // allows glyphs up to 92 px.
        int textSize = this.height / 2;
        int doublePadding = this.padding * 2;
        paint.setTextSize(textSize);
        paint.getTextBounds(this.text, 0, this.text.length(), bounds);
        Rect oldBounds = new Rect();
        int fittingSize;
        // Step the paint size until the glyph bounds reach the available height
        if (bounds.height() <= Math.max(this.height - doublePadding, 0)) {
            fittingSize = textSize;
            // fittingSize and oldBounds trail one step behind, so they keep the last
            // size that fits, the start size included. Empty text never grows, so it runs until
            // the 100000 guard throws.
            while (bounds.height() <= Math.max(this.height - doublePadding, 0)) {
                oldBounds.set(bounds);
                int nextSize = textSize + 1;
                paint.setTextSize(nextSize);
                paint.getTextBounds(this.text, 0, this.text.length(), bounds);
                if (!(textSize < 100000)) {
                    throw new IllegalStateException("Check failed.");
                }
                fittingSize = textSize;
                textSize = nextSize;
            }
        } else {
            // fittingSize ends one pixel above the first size whose bounds fit, and oldBounds
            // holds the bounds at fittingSize; the TextView passes below shrink further when
            // needed.
            int currentSize = textSize;
            while (bounds.height() > Math.max(this.height - doublePadding, 0)) {
                oldBounds.set(bounds);
                int nextSize = currentSize - 1;
                paint.setTextSize(nextSize);
                paint.getTextBounds(this.text, 0, this.text.length(), bounds);
                if (!(currentSize > 0)) {
                    throw new IllegalStateException("Check failed.");
                }
                textSize = currentSize;
                currentSize = nextSize;
            }
            fittingSize = textSize;
        }

        // measure(0, 0) uses unspecified specs, giving the natural size.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittingSize);
        this.textView.setText(this.text);
        this.textView.measure(0, 0);
        // Space the TextView keeps above and below the drawn glyphs
        int offsetX = this.textView.getBaseline() + oldBounds.top;
        int offsetY = this.textView.getMeasuredHeight() - (this.textView.getBaseline() + oldBounds.bottom);
        // Measured height minus the space above and below equals the Paint bounds height at this
        // size.
        int glyphHeight = this.textView.getMeasuredHeight() - offsetX - offsetY;
        // Shrinks one pixel at a time, refreshing the bounds and both offsets for each size.
        while (glyphHeight > this.height - doublePadding) {
            fittingSize--;
            float size = fittingSize;
            paint.setTextSize(size);
            paint.getTextBounds(this.text, 0, this.text.length(), oldBounds);
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            this.textView.measure(0, 0);
            offsetX = this.textView.getBaseline() + oldBounds.top;
            offsetY = this.textView.getMeasuredHeight() - (this.textView.getBaseline() + oldBounds.bottom);
            glyphHeight = this.textView.getMeasuredHeight() - offsetX - offsetY - doublePadding;
            if (!(fittingSize > 0)) {
                throw new IllegalStateException("Check failed.");
            }
        }

        int measuredWidth = this.textView.getMeasuredWidth();
        if (this.maxWidth > 0) {
            // Shrinks until the TextView's natural width fits, keeping the offsets in step with
            // the final size.
            while (measuredWidth > this.maxWidth) {
                fittingSize--;
                float size = fittingSize;
                paint.setTextSize(size);
                paint.getTextBounds(this.text, 0, this.text.length(), oldBounds);
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                this.textView.measure(0, 0);
                offsetX = this.textView.getBaseline() + oldBounds.top;
                offsetY = this.textView.getMeasuredHeight() - (this.textView.getBaseline() + oldBounds.bottom);
                measuredWidth = this.textView.getMeasuredWidth();
                if (!(fittingSize > 0)) {
                    throw new IllegalStateException("Check failed.");
                }
            }
        }

        TextPlacement placement = new TextPlacement();
        // Negated offsets plus padding shift the view so the glyphs sit padding pixels from the
        // edge; e.g. 12 px of space above the glyphs with 4 px of padding gives -8.
        placement.offsetX = -offsetX + this.padding;
        placement.textSize = fittingSize;
        placement.offsetY = -offsetY + this.padding;
        return placement;
    }
}
