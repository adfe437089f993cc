package bg.api.lima.classes;

import com.google.android.gms.maps.model.LatLng;

/**
 * The last known or chosen map position, kept in Singleton.
 */
public class MapPosition {
    private LatLng location;

    public MapPosition(LatLng location) {
        this.location = location;
    }

    public LatLng getLocation() {
        return location;
    }
}
