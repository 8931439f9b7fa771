package yo.widget.clock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import yo.host.Host;
import yo.lib.model.repository.Options;
import yo.widget.WidgetInfo;
import yo.widget.WidgetInfos;

/**
 * The clock widgets' AppWidgetProvider. It keeps one running ClockWidgetController per widget id,
 * hands it the widget's options and the intents addressed to it, and stops it when the widget goes.
 */
public class ClockWidgetProvider extends AppWidgetProvider {
	/** The small clock widget (type 6): the same provider, placed with its own provider info. */
	public static class Small extends ClockWidgetProvider {
	}

	/** Android makes a provider object per broadcast, so the controllers outlive it. */
	private static final SparseArray<ClockWidgetController> controllers = new SparseArray<>();

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		WidgetInfos infos = Host.geti().getModel().getWidgetInfos();
		for (int id : ids) {
			ClockWidgetController controller = controllers.get(id);
			if (controller != null) {
				controller.update();
				continue;
			}
			WidgetInfo info = infos.findById(id);
			if (info == null) {
				info = infos.add(new WidgetInfo(id, this instanceof Small ? 6 : 1));
				Options.getWrite().invalidate();
			}
			controller = new ClockWidgetController(context.getApplicationContext(), info);
			controllers.put(id, controller);
			controller.start();
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
		ClockWidgetController controller = controllers.get(id);
		if (controller != null) controller.onOptionsChanged(options);
	}

	/** Intents that name one widget, such as the small widget's day and hour taps, go to its controller. */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		ClockWidgetController controller = controllers.get(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		if (controller != null) controller.handleIntent(intent);
	}

	@Override
	public void onDeleted(Context context, int[] ids) {
		WidgetInfos infos = Host.geti().getModel().getWidgetInfos();
		for (int id : ids) {
			ClockWidgetController controller = controllers.get(id);
			if (controller != null) controller.stop();
			controllers.remove(id);
			infos.remove(id);
		}
		Options.getWrite().invalidate();
	}

	@Override
	public void onDisabled(Context context) {
		for (int i = 0; i < controllers.size(); i++) {
			controllers.valueAt(i).stop();
		}
		controllers.clear();
	}
}
