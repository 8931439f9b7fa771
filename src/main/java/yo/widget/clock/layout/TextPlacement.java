/*
 * Pixel text size with offsets and a margin for positioning one text element.
 */
package yo.widget.clock.layout;

public final class TextPlacement {
    public int textSize;
    public int offsetX;
    public int margin;
    public int offsetY;

    public TextPlacement() {}

    public TextPlacement(int textSize) {
        this.textSize = textSize;
    }
}
