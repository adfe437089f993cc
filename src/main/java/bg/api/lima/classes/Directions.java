/*
 * Holds one route result for a trip between two points. It has the decoded route points as lists
 * of string maps, the map bounds, text and numeric distance and duration, the endpoints and their
 * addresses. Routes compare by distance_km. Two routes are equal when their distance, duration
 * time, route count and summary all match.
 */
package bg.api.lima.classes;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.HashMap;
import java.util.List;

public class Directions implements Comparable {
    private LatLngBounds bounds;
    private String summary, duration, distance, destination, start_address;
    private Integer distance_km, duration_time;
    private LatLng from, to;
    /**
     * One inner list per route. Each map is one point or step, keyed by strings.
     */
    List<List<HashMap<String, String>>> routes;

    /**
     * Note the parameter order: the text distance comes before the text duration, but the numeric
     * duration_time comes before distance_km. The two ints are boxed, so they are never null.
     */
    public Directions(List<List<HashMap<String, String>>> routes, LatLngBounds bounds, String summary, String distance, String duration, int duration_time, int distance_km, LatLng from, LatLng to, String destination, String start_address) {
        this.routes = routes;
        this.bounds = bounds;
        this.summary = summary;
        this.duration = duration;
        this.distance = distance;
        this.distance_km = distance_km;
        this.duration_time = duration_time;
        this.from = from;
        this.to = to;
        this.destination = destination;
        this.start_address = start_address;
    }

    public String getDestination() {
        return this.destination;
    }

    public LatLng getFrom() {
        return this.from;
    }

    public LatLng getTo() {
        return this.to;
    }

    public String getStart_address() {
        return start_address;
    }

    public void setStart_address(String start_address) {
        this.start_address = start_address;
    }

    public String getSummary() {
        return summary;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public Integer getDistance_km() {
        return distance_km;
    }

    public Integer getDuration_time() {
        return duration_time;
    }

    public LatLngBounds getBounds() {
        return this.bounds;
    }

    public List<List<HashMap<String, String>>> getRoutes() {
        return this.routes;
    }

    @Override
    public String toString() {

        // bounds, from and to are dereferenced, so this throws if any of them is null.
        return "\nRoutes count: " + this.routes.size() +
                "\n\nbounds: " + bounds.toString() +
                "\n\nsummary: " + summary +
                "\n\nduration: " + duration +
                "\n\ndistance: " + distance +
                "\n\ndistance_km: " + distance_km.toString() +
                "\n\nduration_time: " + duration_time.toString() +
                "\n\nfrom: " + from.toString() +
                "\n\nto: " + to.toString() +
                "\n\ndestination: " + destination +
                "\n\nstart_address: " + start_address + "\n";
    }

    @Override
    public int compareTo(Object that) {
        // Ascending by numeric distance, so sorting puts the shortest route first. Comparing with
        // anything that is not a Directions throws a ClassCastException.
        return this.distance_km.compareTo(((Directions) that).getDistance_km());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Directions)) return false;

        Directions that = (Directions) o;

        // Only these four values are compared. Routes with different endpoints, bounds or text
        // still count as equal when the four match.
        return this.distance_km.equals(that.getDistance_km()) &&
                this.duration_time.equals(that.getDuration_time()) &&
                this.routes.size() == that.getRoutes().size() &&
                this.summary.equals(that.getSummary());
    }
}
