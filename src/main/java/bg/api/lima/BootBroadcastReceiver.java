/*
 * Re-arms the log-management and update alarms whenever this receiver runs, handing the system
 * AlarmManager to the alarm helpers.
 */
package bg.api.lima;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver {

	final static String ACTION = "android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's action is not checked here, so every broadcast delivered to this receiver
		// schedules both alarms.
		android.app.AlarmManager alarmMgr = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		bg.api.lima.utils.AlarmUtils.setLogManagementAlarm(context, alarmMgr);
		bg.api.lima.utils.AlarmUtils.setUpdateAlarm(context, alarmMgr);
	}
}
