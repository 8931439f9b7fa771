package yo.host.settings;

import org.json.JSONObject;

import base.common.json.JsonHelper;

import rs.lib.mp.event.Signal;

import yo.host.MomentEvent;
import yo.lib.model.repository.Options;

/**
 * The forecast widgets' settings: a theme per widget id, kept in Options. onChange carries the
 * moment of a day or hour that a widget selected.
 */
public class ForecastSettings {
	public final Signal<MomentEvent> onChange = new Signal<>();

	/** 0 is the dark theme, 1 the light one. */
	public int getTheme(int widgetId) {
		JSONObject themes = JsonHelper.getObject(Options.getRead().getJson(), "forecastSettings/theme");
		return themes == null ? 0 : themes.optInt(String.valueOf(widgetId));
	}

	public void setTheme(int widgetId, int theme) {
		Options options = Options.getWrite();
		JSONObject node = JsonHelper.getChild(options.getJson(), "forecastSettings", true);
		JsonHelper.put(JsonHelper.getChild(node, "theme", true), String.valueOf(widgetId), theme);
		options.invalidate();
	}
}
