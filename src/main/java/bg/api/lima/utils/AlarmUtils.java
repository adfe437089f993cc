/*
 * Schedules two repeating AlarmManager alarms: one broadcasts the update action and the other
 * starts LogManagement. Each builds a PendingIntent that matches the one from any earlier call, so
 * calling again replaces the alarm rather than adding another.
 */
package bg.api.lima.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import bg.api.lima.services.LogManagement;

/**
 * Repeating alarms for content updates and log uploads. Setting one again replaces it.
 */
public class AlarmUtils {

    private static final long UPDATE_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;
    private static final long LOG_MANAGEMENT_INTERVAL = AlarmManager.INTERVAL_HOUR;

    /** Broadcasts bg.api.lima.UPDATE_ALARM every 30 minutes (ConnectivityUpdateReceiver). */
    public static void setUpdateAlarm(Context context, AlarmManager alarmManager) {
        Intent intent = new Intent("bg.api.lima.UPDATE_ALARM").setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent, which makes
        // AlarmManager replace the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME does not wake the device. The first alarm is one interval from now, and
        // inexact repeating lets the system batch it.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + UPDATE_INTERVAL,
                UPDATE_INTERVAL, pendingIntent);
    }

    /** Starts LogManagement every hour; the intent names this package, as LogManagement requires. */
    public static void setLogManagementAlarm(Context context, AlarmManager alarmManager) {
        Intent intent = new Intent(context, LogManagement.class).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + LOG_MANAGEMENT_INTERVAL,
                LOG_MANAGEMENT_INTERVAL, pendingIntent);
    }
}
