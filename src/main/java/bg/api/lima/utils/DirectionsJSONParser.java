/*
 * Turns a Directions web service reply into Directions objects: parse walks routes[], reads only
 * the first leg of each route, and rebuilds the overview line with decodePoly as a single path of
 * string lat/lng maps. decodePoly is static, so it can be called on any encoded polyline without
 * an instance.
 */
package bg.api.lima.utils;

import bg.api.lima.classes.Directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Directions web service reply and decodes Google encoded polylines.
 */
public class DirectionsJSONParser {

    /**
     * One Directions per entry of routes[], from its summary, bounds.northeast/southwest {lat, lng},
     * overview_polyline.points and legs[0]: distance {text, value metres}, duration {text, value
     * seconds}, start_location, end_location {lat, lng}, start_address, end_address.
     */
    public List<Directions> parse(JSONObject json) throws JSONException {
        List<Directions> directionsList = new ArrayList<Directions>();
        JSONArray routes = json.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            // Only legs[0] is read, so distance, duration and endpoints are those of the first
            // leg; a route with no legs throws JSONException.
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            JSONObject bounds = route.getJSONObject("bounds");

            // One inner list of {"lat","lng"} string maps, wrapped in an outer list, is the path
            // shape the Directions constructor takes.
            List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
            for (LatLng p : decodePoly(route.getJSONObject("overview_polyline").getString("points"))) {
                HashMap<String, String> point = new HashMap<String, String>();
                point.put("lat", Double.toString(p.latitude));
                point.put("lng", Double.toString(p.longitude));
                path.add(point);
            }
            List<List<HashMap<String, String>>> paths = new ArrayList<List<HashMap<String, String>>>();
            paths.add(path);

            // The distance value in metres becomes whole kilometres by integer division, e.g.
            // 12800 gives 12.
            directionsList.add(new Directions(paths,
                    new LatLngBounds(latLng(bounds.getJSONObject("southwest")), latLng(bounds.getJSONObject("northeast"))),
                    route.getString("summary"),
                    leg.getJSONObject("distance").getString("text"),
                    leg.getJSONObject("duration").getString("text"),
                    leg.getJSONObject("duration").getInt("value"),
                    leg.getJSONObject("distance").getInt("value") / 1000,
                    latLng(leg.getJSONObject("start_location")),
                    latLng(leg.getJSONObject("end_location")),
                    leg.getString("end_address"),
                    leg.getString("start_address")));
        }
        return directionsList;
    }

    private static LatLng latLng(JSONObject json) throws JSONException {
        return new LatLng(json.getDouble("lat"), json.getDouble("lng"));
    }

    /** Decodes a Google encoded polyline (precision 1e5). */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        // Each point is two variable-length numbers, latitude then longitude, each a difference
        // from the previous point; an empty string gives an empty list.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 carries five data bits, lowest chunk first; while
                    // bit 0x20 is set, another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit holds the sign: 'A' is 65, so b = 2 and result = 2, which is even
                // and gives +1; result 3 would give ~1 = -2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // Totals are in units of 1e-5 degrees, so a delta of +1 moves the point 0.00001
            // degrees.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
