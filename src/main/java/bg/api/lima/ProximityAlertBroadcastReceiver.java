package bg.api.lima;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import bg.api.lima.services.ProximityAlertNotificationIntentService;

/**
 * Broadcast receiver that hands proximity alerts over to
 * {@link ProximityAlertNotificationIntentService}.
 *
 */
public class ProximityAlertBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
    	// Create the component name of the class and the proximity intent service class, and starts the proximity alert service
    	ComponentName comp = new ComponentName(context.getPackageName(), ProximityAlertNotificationIntentService.class.getName());
    	// The received intent is redirected to the service, so its extras travel along;
    	// startWakefulService holds a wake lock until completeWakefulIntent is called for it.
    	startWakefulService(context, (intent.setComponent(comp)));
    	setResultCode(Activity.RESULT_OK);
	}
}
