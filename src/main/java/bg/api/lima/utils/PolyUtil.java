package bg.api.lima.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Polyline hit test for map clicks.
 */
public class PolyUtil {

    /** Metres per degree of latitude. */
    private static final double METRES_PER_DEGREE = 6371009 * Math.PI / 180;

    /**
     * Whether the point lies within toleranceMeters of the polyline. Distances are measured on a
     * flat local projection around the point, which is close enough at click tolerances, so
     * geodesic is not used.
     */
    public static boolean isLocationOnPath(LatLng point, List<LatLng> polyline, boolean geodesic, double toleranceMeters) {
        double cos = Math.cos(Math.toRadians(point.latitude));
        for (int i = 0; i < polyline.size(); i++) {
            LatLng a = polyline.get(i), b = polyline.get(Math.min(i + 1, polyline.size() - 1));
            double ax = (a.longitude - point.longitude) * cos * METRES_PER_DEGREE, ay = (a.latitude - point.latitude) * METRES_PER_DEGREE;
            double dx = (b.longitude - point.longitude) * cos * METRES_PER_DEGREE - ax, dy = (b.latitude - point.latitude) * METRES_PER_DEGREE - ay;
            double length = dx * dx + dy * dy;
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
            if (Math.hypot(ax + t * dx, ay + t * dy) <= toleranceMeters) return true;
        }
        return false;
    }
}
