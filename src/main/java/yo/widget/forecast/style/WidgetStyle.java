package yo.widget.forecast.style;

import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

/** How a widget looks: its text colour and whether it shows its buttons. */
public class WidgetStyle {
	public int textColor;
	public boolean hasButtons;

	public static WidgetStyle create(WidgetSettings settings, WidgetInfo widget) {
		WidgetStyle style = new WidgetStyle();
		style.textColor = settings.iconColor;
		style.hasButtons = widget.hasButtons();
		return style;
	}
}
