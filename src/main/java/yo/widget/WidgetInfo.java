package yo.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import base.common.json.JsonHelper;

/** One placed widget: its id, type (6 is the small clock), location and what it keeps per widget. */
public class WidgetInfo {
	public final int id;
	public final int type;
	/** "#home" follows the home location. */
	public String locationId = "#home";
	public boolean buttons = true;
	/** When set, used instead of the size the launcher reports. */
	public WidgetSize sizeOverride;

	public WidgetInfo(int id, int type) {
		this.id = id;
		this.type = type;
	}

	public boolean hasButtons() {
		return buttons;
	}

	static WidgetInfo readJson(JSONObject json) {
		WidgetInfo info = new WidgetInfo(json.optInt("id"), json.optInt("type"));
		info.locationId = json.optString("locationId", info.locationId);
		info.buttons = json.optBoolean("buttons", true);
		JSONArray size = json.optJSONArray("sizeOverride");
		if (size != null) {
			info.sizeOverride = new WidgetSize(size.optInt(0), size.optInt(1), size.optInt(2), size.optInt(3));
		}
		return info;
	}

	JSONObject writeJson() {
		JSONObject json = new JSONObject();
		JsonHelper.put(json, "id", id);
		JsonHelper.put(json, "type", type);
		JsonHelper.put(json, "locationId", locationId);
		JsonHelper.put(json, "buttons", buttons);
		if (sizeOverride != null) {
			WidgetSize s = sizeOverride;
			JsonHelper.put(json, "sizeOverride", new JSONArray().put(s.minWidth).put(s.maxWidth).put(s.minHeight).put(s.maxHeight));
		}
		return json;
	}
}
