/*
 * Registers a LocationListener for GPS updates at a rate chosen by mode. The constructor records
 * once which providers the device has. requestLocationUpdates then requests GPS updates only when
 * a GPS provider was found, and does nothing otherwise. An unknown mode also does nothing.
 */
package bg.api.lima.classes;

import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

public class LocationUpdatesHandler {
    public static final int MODE_BEST = 0;
    public static final int MODE_NORMAL = 1;
    public static final int MODE_SLOWEST = 2;
    /**
     * 5 * 1000L = 5,000 ms between updates for the normal rate.
     */
    private static final long MODE_NORMAL_REPORTING_MIN_MILLIS = 5 * 1000L;
    private static final float MODE_NORMAL_REPORTING_MIN_DISTANCE = 10f;
    private static final long MODE_BEST_REPORTING_MIN_MILLIS = 1 * 1000L;
    private static final float MODE_BEST_REPORTING_MIN_DISTANCE = 0f;
    /**
     * 1 * 60 * 1000L = 60,000 ms, one minute between updates for the slowest rate.
     */
    private static final long MODE_SLOWEST_REPORTING_MIN_MILLIS = 1 * 60 * 1000L;
    private static final float MODE_SLOWEST_REPORTING_MIN_DISTANCE = 150f;
    private LocationManager locationManager;
    private boolean hasGpsProvider = false, hasNetworkProvider = false;

    public LocationUpdatesHandler(LocationManager locationManager) {
        this.locationManager = locationManager;
        // Providers are checked once here. A provider added or removed later is not seen.
        List<String> providers = locationManager.getAllProviders();
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            this.hasNetworkProvider = true;
        }
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            this.hasGpsProvider = true;
        }
    }

    /**
     * Needs location permission at runtime, or the LocationManager throws a SecurityException.
     * This overload delivers callbacks on the calling thread's Looper, so it must be called from a
     * thread that has one.
     */
    public void requestLocationUpdates(int mode, LocationListener locationListener) {
        // every mode currently uses the MODE_BEST reporting intervals
        switch (mode) {
            case MODE_NORMAL: {
                // use GPS if available
                if (this.hasGpsProvider) {
                    // 1,000 ms and 0 m mean an update at most once a second, however little the
                    // device has moved.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MODE_BEST_REPORTING_MIN_MILLIS, MODE_BEST_REPORTING_MIN_DISTANCE, locationListener);
                }
                break;
            }
            case MODE_BEST: {
                // use GPS if available
                if (this.hasGpsProvider) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MODE_BEST_REPORTING_MIN_MILLIS, MODE_BEST_REPORTING_MIN_DISTANCE, locationListener);
                }
                break;
            }
            case MODE_SLOWEST: {
                // use GPS if available
                if (this.hasGpsProvider) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MODE_BEST_REPORTING_MIN_MILLIS, MODE_BEST_REPORTING_MIN_DISTANCE, locationListener);
                }
                break;
            }
            default:
                break;
        }
    }

}
