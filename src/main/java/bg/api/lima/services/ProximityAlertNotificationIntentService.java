/*
 * Turns a proximity alert raised by LocationManager into an app-wide broadcast. It handles only
 * entries into the region, and only while the LIMA_PREFS switch allows them. The intent's action
 * then decides whether a ticket alert or a road status alert is sent on BROADCAST_ACTION. Each
 * broadcast carries the title, radius and summary text copied from the incoming extras, plus an
 * id, and receivers tell the two kinds apart by which flag extra is set to 1. The wake lock taken
 * by ProximityAlertBroadcastReceiver is released at the end on every path.
 */
package bg.api.lima.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;

import bg.api.lima.ProximityAlertBroadcastReceiver;

import java.util.ArrayList;

public class ProximityAlertNotificationIntentService extends IntentService {

    // Sets an ID for the notification, so it can be updated
    public static final int notifyID = 901901;
    /**
     * Action of the outgoing broadcasts; receivers must register for it to get ticket and road
     * alerts.
     */
    public static final String BROADCAST_ACTION = "bg.api.lima.action.PROXIMITY_ALERT_BROADCAST";
    private static ArrayList<Integer> roadsNotified = new ArrayList<Integer>();

    public ProximityAlertNotificationIntentService() {
        super("ProximityAlertNotificationIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Leaving the region, or an intent without this extra, reads as false and sends nothing.
        Boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);

        if (entering) {
            SharedPreferences SP = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
            // A missing key counts as enabled, as the monitoring screen's toggle shows it.
            if (SP.getBoolean("proxmity_notifications_enabled", true)) {
                // An action other than the two alert actions falls through, and nothing is sent.
                if (intent.getAction().equals("bg.api.lima.action.PROXIMITY_ALERT")) {
                    // Each text defaults to an empty string, so the broadcast always carries all
                    // three keys even when the alert was set up without them.
                    String notificationTitle = "";
                    String notificationRadius = "";
                    String msg = "";
                    if (extras.containsKey("notification_title")) {
                        notificationTitle = extras.getString("notification_title");
                    }
                    if (extras.containsKey("notification_radius")) {
                        notificationRadius = extras.getString("notification_radius");
                    }
                    if (extras.containsKey("notification_summary")) {
                        msg = extras.getString("notification_summary");
                    }

                    // broadcast the ticket alert
                    Intent broadCastIntent = new Intent(BROADCAST_ACTION);
                    broadCastIntent.putExtra("ticket_alert", 1);
                    // Bundle.getInt returns 0 when ticket_id is absent, so receivers then see 0
                    // rather than a missing extra.
                    broadCastIntent.putExtra("ticket_id", extras.getInt("ticket_id"));
                    broadCastIntent.putExtra("notification_title", notificationTitle);
                    broadCastIntent.putExtra("notification_radius", notificationRadius);
                    broadCastIntent.putExtra("notification_summary", msg);
                    sendBroadcast(broadCastIntent);
                } else if (intent.getAction().equals("bg.api.lima.action.PROXIMITY_ROAD_ALERT")) {
                    String notificationTitle = "";
                    String notificationRadius = "";
                    String msg = "";
                    if (extras.containsKey("notification_title")) {
                        notificationTitle = extras.getString("notification_title");
                    }
                    if (extras.containsKey("notification_radius")) {
                        notificationRadius = extras.getString("notification_radius");
                    }
                    if (extras.containsKey("notification_summary")) {
                        msg = extras.getString("notification_summary");
                    }

                    Intent broadCastIntent = new Intent(BROADCAST_ACTION);
                    // Road alerts set road_status_alert instead of ticket_alert and pass the
                    // road's object_id in place of ticket_id.
                    broadCastIntent.putExtra("road_status_alert", 1);
                    broadCastIntent.putExtra("object_id", extras.getInt("object_id"));
                    broadCastIntent.putExtra("notification_title", notificationTitle);
                    broadCastIntent.putExtra("notification_radius", notificationRadius);
                    broadCastIntent.putExtra("notification_summary", msg);
                    sendBroadcast(broadCastIntent);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ProximityAlertBroadcastReceiver.completeWakefulIntent(intent);
    }

}
