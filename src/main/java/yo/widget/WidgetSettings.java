package yo.widget;

import android.graphics.Color;

/** Settings all widgets share; they travel in the Options "widgets" node. */
public class WidgetSettings {
	public boolean boldText;
	/** The foreground colour of texts and icons. */
	public int iconColor = Color.WHITE;
	private final WidgetInfos infos;

	WidgetSettings(WidgetInfos infos) {
		this.infos = infos;
	}

	public WidgetInfo getWidget(int id) {
		return infos.findById(id);
	}
}
