package bg.api.lima;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import bg.api.lima.services.AccidentDetectionService;

/**
 * Broadcast receiver that launches the application when an accident is triggered ({@link #ACTION})
 * and keeps the battery level and screen state in static fields of {@link AccidentDetectionService}.
 *
 */
public class AccidentBroadcastReceiver extends WakefulBroadcastReceiver {

	final static String ACTION = "bg.api.lima.action.TRIGGER_ACCIDENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (action.equals(ACTION)) {
			// The launch intent is looked up by this package name, so it opens the package's
			// launcher activity.
			Intent i = context.getPackageManager().getLaunchIntentForPackage("bg.api.lima");
			// NEW_TASK is required because the start comes from the application context rather
			// than an activity; CLEAR_TOP with SINGLE_TOP reuses a running instance instead of
			// stacking another.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.putExtra("trigger_accident", 1);
			context.getApplicationContext().startActivity(i);

		}

		// passively obtain the battery level and whether the screen is ON/OFF and put them in
		// static fields.
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// Stored as a fraction of the scale, not a percentage: level 45 of scale 100 gives
			// 0.45.
			float percentage = ((float) rawlevel / (float) scale);
			AccidentDetectionService.setBatteryPercentage(percentage);
		}

		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			AccidentDetectionService.SCREEN_ON = 1;
		}

		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			AccidentDetectionService.SCREEN_ON = 0;
		}
	}
}
