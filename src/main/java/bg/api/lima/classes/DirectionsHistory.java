/*
 * Stores one past directions search: a timestamp, the two endpoints as raw latitude and longitude,
 * and their display texts. It can be serialized, and it sorts by timestamp.
 */
package bg.api.lima.classes;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class DirectionsHistory implements Comparable, Serializable {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Boxed and may be null; compareTo throws a NullPointerException if it is.
     */
    private Long timestamp;
    private double fromLat;
    private double fromLng;
    private double toLat;
    private double toLng;
    private String fromText;
    private String toText;

    public DirectionsHistory(Long timestamp, double fromLat, double fromLng, double toLat, double toLng,
                             String fromText, String toText) {
        this.timestamp = timestamp;
        this.fromLat = fromLat;
        this.fromLng = fromLng;
        this.toLat = toLat;
        this.toLng = toLng;
        this.fromText = fromText;
        this.toText = toText;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Builds a new LatLng on each call from the stored doubles.
     */
    public LatLng getFrom() {
        return new LatLng(this.fromLat, this.fromLng);
    }

    public LatLng getTo() {
        return new LatLng(this.toLat, this.toLng);
    }

    public String getStartLocationText() {
        return this.fromText;
    }

    public String getDestinationText() {
        return this.toText;
    }

    @Override
    public int compareTo(Object that) {
        // Ascending by time, oldest first. Callers that want newest first must reverse the order.
        return timestamp.compareTo(((DirectionsHistory) that).getTimestamp());
    }

}
