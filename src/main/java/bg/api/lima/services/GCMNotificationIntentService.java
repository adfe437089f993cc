package bg.api.lima.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import bg.api.lima.GcmBroadcastReceiver;
import bg.api.lima.R;
import bg.api.lima.activities.Loading;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Turns each incoming GCM intent into at most one notification. Intents are handled one at a time
 * on the IntentService worker thread.
 */
public class GCMNotificationIntentService extends IntentService {

    // Sets an ID for the notification, so it can be updated
    public static final int notifyID = 9001;

    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Extras must be non-null here. An intent with empty extras posts nothing, but the wake
        // lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new message types,
             * just ignore any message types you're not interested in, or that you don't recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), extras);
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), extras);
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification("Message Received from Google GCM Server:\n\n" + extras.get("message"), extras);
            }

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Put the GCM message into a notification and post it.
     */
    private void sendNotification(String msg_, Bundle extras) {
        // Only payloads carrying "object_id" produce a notification; all others are dropped
        // without notice. The value must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        if (extras.containsKey("object_id")) {
            // Create the explicit Intent
            Intent resultIntent = new Intent(this, Loading.class);
            // Loading reads the id as an int under "ticket_id", not under "object_id".
            resultIntent.putExtra("ticket_id", Integer.parseInt(extras.getString("object_id")));

            // A PendingIntent will be fired when the notification is clicked. The FLAG_ONE_SHOT flag
            // means that the PendingIntent can be used only once; FLAG_UPDATE_CURRENT gives it this
            // message's ticket instead of the one of an earlier notification
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Returns a NotificationManager instance
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationTitle = "";
            // "object_type" must be present. Any value other than "ticket" leaves the title empty.
            if (extras.getString("object_type").equals("ticket")) {
                notificationTitle = getString(R.string.ticket_notification_title);
            }
            // The body text comes from the raw "message" extra, so the collapsed and expanded
            // views show the same text.
            String msg = extras.getString("message");

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg);
            bigTextStyle.setBigContentTitle(notificationTitle);

            Uri alarm_uri = Uri.parse("android.resource://bg.api.lima/" + R.raw.accident);
            // Every post reuses notifyID, so a new message replaces the one shown before instead
            // of stacking.
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                    .setStyle(bigTextStyle)
                    .setSound(alarm_uri)
                    .setContentTitle(notificationTitle)
                    .setContentText(msg)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lima_launcher))
                    .setSmallIcon(R.mipmap.ic_tickets_w);

            mNotifyBuilder.setContentIntent(resultPendingIntent);
            // Tapping removes the notification along with firing the one-shot intent.
            mNotifyBuilder.setAutoCancel(true);

            // Builds the notification and issues it.
            mNotificationManager.notify(notifyID, mNotifyBuilder.build());

        }
    }

}
