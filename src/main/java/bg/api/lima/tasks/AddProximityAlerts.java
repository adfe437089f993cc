/*
 * Registers proximity alerts with the system location service for the road statuses and public
 * tickets held in the shared singleton, working off the UI thread as an AsyncTask. The constructor
 * reads two flags from the "LIMA_PREFS" preferences once; only the sound flag is passed on, copied
 * into each alert intent. doInBackground handles road statuses first and then tickets, skipping
 * either list when it is null. Each item with a danger level above zero gets a broadcast
 * PendingIntent keyed by its id, and any alert already registered with that intent is removed
 * before new points are added, so running the task again refreshes alerts instead of stacking
 * them.
 */
package bg.api.lima.tasks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AddProximityAlerts extends AsyncTask<Void, Void, Void> {

    private LocationManager locationManager;
    private Context mContext;
    private SharedPreferences settings;
    private boolean proximityAlertEnabled;
    /**
     * Defaults to true when the preference has never been saved.
     */
    private boolean notificationSoundEnabled;


    /**
     * Preferences are read only here, so a change made after construction is not seen by this task
     * instance.
     */
    public AddProximityAlerts(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        settings = mContext.getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);

        proximityAlertEnabled = false;
        if (settings.contains("proxmity_notifications_enabled")) {
            proximityAlertEnabled = settings.getBoolean("proxmity_notifications_enabled", proximityAlertEnabled);
        }

        notificationSoundEnabled = true;
        if (settings.contains("notifications_sound_enabled")) {
            notificationSoundEnabled = settings.getBoolean("notifications_sound_enabled", notificationSoundEnabled);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        ArrayList<RoadStatus> roadStatusArrayList = Singleton.getInstance().getRoadsStatusList();
        if (roadStatusArrayList != null) {
            addRoadStatusProximityAlerts(roadStatusArrayList);
        }

        ArrayList<Ticket> ticketArrayList = Singleton.getInstance().getPublicTickets();
        if (ticketArrayList != null) {
            addProximityAlerts(ticketArrayList);
        }

        return null;
    }

    /**
     * One PendingIntent is shared by every alert point of a road, and points are spaced at least
     * one radius apart along its decoded coordinates. With radius 1000 m and points 0, 400, 900
     * and 1200 m along a straight road, the point at 0 is placed, 400 and 900 are skipped, and
     * 1200 is placed, with later distances measured from 1200.
     */
    private void addRoadStatusProximityAlerts(ArrayList<RoadStatus> roadStatusArrayList) {

        int roadStatusAlertsAdded = 0;
        LatLng previousLatLng = null;
        float distance[] = new float[1];


        for (RoadStatus rs : roadStatusArrayList) {
            if (rs.getDanger_level() > 0) {
                // Each road's first point is placed, so every road has an alert.
                previousLatLng = null;
                // Falls back to 1000 metres when the road has no notification radius.
                float radius = (rs.getNotificationRadius() != null ? rs.getNotificationRadius() : 1000);
                Intent i = new Intent("bg.api.lima.action.PROXIMITY_ROAD_ALERT");
                i.putExtra("object_id", rs.getId());
                i.putExtra("notification_title", rs.getStatusText() + " - " + rs.getNotification_title());
                i.putExtra("notification_summary", rs.getSummary());
                i.putExtra("notification_radius", "~ " + rs.getNotificationRadius());
                i.putExtra("notification_sound_enabled", notificationSoundEnabled);
                // The road id is the request code, and FLAG_UPDATE_CURRENT refreshes the extras;
                // removing the alert for this intent clears every point registered earlier for the
                // road, since all its points share it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, rs.getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
                locationManager.removeProximityAlert(pendingIntent);

                for (List<LatLng> latLngList : rs.getDecodedCoordinates()) {

                    for (LatLng latLng : latLngList) {
                        // Spacing is measured from the last placed point, which carries across
                        // the road's coordinate lists, so only the road's first point is placed
                        // unconditionally.
                        if (previousLatLng == null) {
                            previousLatLng = latLng;
                            // An expiration of -1 keeps the alert registered until it is removed.
                            locationManager.addProximityAlert(latLng.latitude, latLng.longitude, radius, -1, pendingIntent);
                            roadStatusAlertsAdded++;
                        }
                        // This branch also runs for a point just placed above, where the distance
                        // is 0, below any positive radius, so no second alert is added for it.
                        if (previousLatLng != null) {
                            double startLat = previousLatLng.latitude;
                            double startLong = previousLatLng.longitude;
                            double endLat = latLng.latitude;
                            double endLong = latLng.longitude;

                            // distanceBetween writes the distance in metres into distance[0]; the
                            // one-element array is reused for every pair.
                            Location.distanceBetween(startLat, startLong, endLat, endLong, distance);


                            // a new alert point is placed only once the last one is at least a radius away
                            if (distance[0] >= radius) {
                                previousLatLng = latLng;
                                locationManager.addProximityAlert(previousLatLng.latitude, previousLatLng.longitude, radius, -1, pendingIntent);
                                roadStatusAlertsAdded++;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Each dangerous ticket gets a single alert at its own point, with the same 1000 metre
     * fallback radius used for roads.
     */
    private void addProximityAlerts(ArrayList<Ticket> ticketsList) {

        int ticketAlertsAdded = 0;
        for (Ticket ticketObject : ticketsList) {
            if (ticketObject.getDanger_level() > 0) {
                double ticketLat = ticketObject.getPoint_lat();
                double ticketLng = ticketObject.getPoint_lng();
                float radius = 1000;
                if(ticketObject.getNotificationRadius() != null){
                    radius = ticketObject.getNotificationRadius();
                }
                Intent i = new Intent("bg.api.lima.action.PROXIMITY_ALERT");
                i.putExtra("ticket_id", ticketObject.getId());
                i.putExtra("notification_title", ticketObject.getNotification_title());
                i.putExtra("notification_radius", "~ " + ticketObject.getNotificationRadius() );
                i.putExtra("notification_summary", ticketObject.getSummary());
                i.putExtra("notification_sound_enabled", notificationSoundEnabled);
                // Tickets use a different action from roads, so a ticket and a road with the same
                // id get distinct PendingIntents and do not replace each other's alerts.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ticketObject.getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
                locationManager.removeProximityAlert(pendingIntent);
                locationManager.addProximityAlert(ticketLat,ticketLng, radius, -1, pendingIntent);

                ticketAlertsAdded++;
            }
        }
    }
}
