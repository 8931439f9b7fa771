/*
 * Holds the placed widgets' WidgetInfo list and the settings they share, and converts both to and
 * from a node with "boldText" and a "widget" array. Lookups by id scan the list.
 */
package yo.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import base.common.json.JsonHelper;

/** The placed widgets and the widget settings: the Options "widgets" node. */
public class WidgetInfos {
	public final WidgetSettings settings = new WidgetSettings(this);
	private final List<WidgetInfo> widgets = new ArrayList<>();

	public List<WidgetInfo> getAll() {
		return widgets;
	}

	public WidgetInfo findById(int id) {
		for (WidgetInfo info : widgets) {
			// If ids repeat, the first match wins.
			if (info.id == id) return info;
		}
		return null;
	}

	public WidgetInfo add(WidgetInfo info) {
		// add does not check for an existing id, so callers look one up first.
		widgets.add(info);
		return info;
	}

	public void remove(int id) {
		// For an unknown id, findById gives null and nothing is removed.
		widgets.remove(findById(id));
	}

	/** A null node gives no widgets and the default settings. */
	public void readJson(JSONObject json) {
		widgets.clear();
		// Only boldText is read, and iconColor keeps its current value.
		settings.boldText = json != null && json.optBoolean("boldText");
		JSONArray array = json == null ? null : json.optJSONArray("widget");
		for (int i = 0; array != null && i < array.length(); i++) {
			widgets.add(WidgetInfo.readJson(array.optJSONObject(i)));
		}
	}

	public void writeJson(JSONObject json) {
		JsonHelper.put(json, "boldText", settings.boldText);
		JSONArray array = new JSONArray();
		for (WidgetInfo info : widgets) {
			array.put(info.writeJson());
		}
		JsonHelper.put(json, "widget", array);
	}
}
