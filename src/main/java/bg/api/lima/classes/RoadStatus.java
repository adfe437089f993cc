/*
 * Road status entry with closure flags, weight limits, notification settings and the road's
 * geometry. The full constructor copies the scalar fields and flattens the coordinates and detour
 * JSON objects into lists of encoded polyline strings. getDecodedCoordinates and
 * getDecodedDetourCoordinates later turn each string into LatLng points through
 * DirectionsJSONParser.decodePoly. getAppliesTo picks a string resource from the two closure
 * flags, and the weight getters round to one decimal. Instances sort by title and can be
 * serialized.
 */
package bg.api.lima.classes;

import bg.api.lima.R;
import bg.api.lima.utils.DirectionsJSONParser;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoadStatus implements Comparable, Serializable {


    private int id;
    private String title;
    private String summary;
    private String region;
    private String description;
    private boolean is_closed_for_vehicles;
    private boolean is_closed_for_trucks;
    private String status_text;
    private double weight_from;
    private double weight_to;
    private String timestamp_title;
    private String distance_title;
    private String icon;
    private int timestamp;
    private double distance;
    private String notification_title;
    private Float notification_radius;
    private int danger_level;
    private String coordinates_type;

    private ArrayList<String> coordinates;
    private ArrayList<String> detour;

    /**
     * Sets only the title; coordinates and detour stay null, so hasDetour returns false, while the
     * decode methods need an object built by the full constructor.
     */
    public RoadStatus(String title) {
        this.title = title;
    }

    public RoadStatus(int id, String title, String summary, String status_text, String region, String description,
                      JSONObject coordinates, JSONObject detour, String timestamp_title, String distance_title,
                      String icon, int timestamp, double distance, String notification_title, int danger_level,
                      String coordinates_type, int notification_radius, Boolean is_closed_for_vehicles,
                      Boolean is_closed_for_trucks, double weight_from, double weight_to) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.region = region;
        this.description = description;
        this.is_closed_for_vehicles = is_closed_for_vehicles;
        this.is_closed_for_trucks = is_closed_for_trucks;
        this.status_text = status_text;
        this.weight_from = weight_from;
        this.weight_to = weight_to;
        // A JSONException is printed and construction goes on, so the list keeps whatever was
        // added before the failure.
        try {
            this.setCoordinates(coordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.setDetour(detour);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.timestamp_title = timestamp_title;
        this.distance_title = distance_title;
        this.icon = icon;
        this.timestamp = timestamp;
        this.distance = distance;
        this.notification_title = notification_title;
        // The int radius is boxed as a Float, so 500 becomes 500.0.
        this.notification_radius = Float.valueOf(notification_radius);
        this.danger_level = danger_level;
        this.coordinates_type = coordinates_type;
    }

    /**
     * Keeps only values that are strings, one per key, in the order the JSONObject's keys iterator
     * returns them. Numbers, nested objects, arrays and JSON null are skipped. A null argument
     * leaves an empty list, never null.
     */
    private void setCoordinates(JSONObject coordinates) throws JSONException {
        this.coordinates = new ArrayList<>();

        if (coordinates != null) {
            Iterator<?> keys = coordinates.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                if (coordinates.get(key) instanceof String) {
                    String polyline = coordinates.getString(key);
                    this.coordinates.add(polyline);
                }
            }
        }
    }

    /**
     * Same rule as setCoordinates, applied to the detour object.
     */
    private void setDetour(JSONObject detour) throws JSONException {
        this.detour = new ArrayList<>();

        if (detour != null) {
            Iterator<?> keys = detour.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                if (detour.get(key) instanceof String) {
                    String polyline = detour.getString(key);
                    this.detour.add(polyline);
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getCoordinates_type() {
        return coordinates_type;
    }

    public Float getNotificationRadius() {
        return notification_radius.floatValue();
    }

    public String getNotification_title() {
        return notification_title;
    }

    public int getDanger_level() {
        return danger_level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public String getRegion() {
        return region;
    }


    /**
     * Returns a string resource id. Both flags give applies_to_all_vehicles, only vehicles gives
     * applies_to_vehicles, and only trucks gives applies_to_trucks. With neither flag set it
     * returns 0, which is not a resource id, so callers must check for 0 before resolving it.
     */
    public int getAppliesTo() {

        int stringResource=0;

        if (this.is_closed_for_vehicles() && this.is_closed_for_trucks()) {
            stringResource = R.string.applies_to_all_vehicles;
        } else if (this.is_closed_for_vehicles()) {
            stringResource = R.string.applies_to_vehicles;
        } else if (this.is_closed_for_trucks()) {
            stringResource=R.string.applies_to_trucks;
        }
        return stringResource;
    }

    public String getDescription() {
        return description;
    }

    /**
     * BigDecimal.valueOf starts from the double's canonical decimal text and then rounds half-up
     * to one place: 3.45 becomes 3.5 and 12.04 becomes 12.0.
     */
    public BigDecimal getWeight_from() {
        return BigDecimal.valueOf(weight_from).setScale(1, BigDecimal.ROUND_HALF_UP); // Rounds the value to 1st decimal after point
    }

    public BigDecimal getWeight_to() {
        return BigDecimal.valueOf(weight_to).setScale(1, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Builds one inner list per stored polyline, in the same order; an empty coordinates list
     * gives an empty result.
     */
    public List<List<LatLng>> getDecodedCoordinates() {
        List<List<LatLng>> decodedCoordinates = new ArrayList<>();

        for (String polyline: coordinates) {
            List<LatLng> poly = DirectionsJSONParser.decodePoly(polyline);
            decodedCoordinates.add(poly);
        }

        return decodedCoordinates;
    }

    public List<List<LatLng>> getDecodedDetourCoordinates() {
        List<List<LatLng>> decodedDetour = new ArrayList<>();

        for (String polyline: detour) {
            List<LatLng> poly = DirectionsJSONParser.decodePoly(polyline);
            decodedDetour.add(poly);
        }

        return decodedDetour;
    }

    /**
     * The null check covers objects made with the title-only constructor.
     */
    public boolean hasDetour() {
        return detour != null && detour.size() > 0;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean is_closed_for_trucks() {
        return is_closed_for_trucks;
    }

    public boolean is_closed_for_vehicles() {
        return is_closed_for_vehicles;
    }

    /**
     * Case-sensitive title order, the same as String.compareTo.
     */
    @Override
    public int compareTo(Object that) {
        return this.title.compareTo(((RoadStatus) that).getTitle());
    }

    @Override
    public String toString() {
        return "Road status \n title: " + this.title + "\ndescription: " + this.description + "\nsummary: " + this.summary +
               "\nregion: " + this.region + "\ntimestamp: " + this.timestamp + "\n";
    }

    public String getStatusText() {
        return status_text;
    }
}
