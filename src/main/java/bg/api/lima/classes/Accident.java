/*
 * Collects what is recorded around one possible accident: the location just before it, the start
 * and full-stop locations, raw accelerometer samples and the later GPS fixes. Callers set the
 * full-stop flag through setFullStopDetected. After that, every fix added through
 * addLocationToGpsRecordsList is checked against the moving-speed threshold, and a faster fix
 * marks the accident as discarded. Nothing in this class acts on the monitoring flag itself; it is
 * only stored and read.
 */
package bg.api.lima.classes;

import android.location.Location;

import bg.api.lima.utils.Constants;

import java.util.ArrayList;

public class Accident {
    private Location startLocation;
    private Location fullStopLocation;
    /**
     * Must be set to true before moving fixes are added, because addLocationToGpsRecordsList
     * checks speed only once a full stop has been seen.
     */
    private boolean fullStopDetected = false;
    private ArrayList<AccelerometerData> accelerometerDataArrayList = new ArrayList<>();
    private boolean discarded = false;
    private boolean detectedDeviceActivityStill = false;
    private boolean monitoring = true;
    private boolean gpsNoSpeed = false;
    /**
     * Set to the wall-clock time when the object is created, not when the accident is confirmed.
     */
    private long timestamp = System.currentTimeMillis();
    private Location lastKnownLocationBeforeAccident;
    private ArrayList<Location> gpsRecordsList = new ArrayList<>();

    /**
     * location may be null; toString prints "NULL" for it.
     */
    public Accident(Location location) {
        this.lastKnownLocationBeforeAccident = location;
    }

    public void addAccelerometerData(float x, float y, float z, long time) {
        this.accelerometerDataArrayList.add(new AccelerometerData(x, y, z, time));
    }

    public ArrayList<AccelerometerData> getAccelerometerDataArrayList() {
        return accelerometerDataArrayList;
    }

    public void addLocationToGpsRecordsList(Location location) {
        // Moving faster than the threshold after a full stop marks the accident as discarded. The
        // flag is never cleared here, only through setDiscarded.
        if (fullStopDetected && location.getSpeed() > Constants.VEHICLE_MOVING_SPEED_THRESHOLD_M_S) {
            // accident discarded
            setDiscarded(true);
        }
        // The fix is kept even when it discards the accident, so gpsRecordsList holds every fix
        // that was passed in.
        gpsRecordsList.add(location);
    }

    public ArrayList<Location> getGpsRecordsList() {
        return gpsRecordsList;
    }

    public Location getLastKnownLocationBeforeAccident() {
        return lastKnownLocationBeforeAccident;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getFullStopLocation() {
        return fullStopLocation;
    }

    public void setFullStopLocation(Location fullStopLocation) {
        this.fullStopLocation = fullStopLocation;
    }

    public boolean isFullStopDetected() {
        return fullStopDetected;
    }

    public void setFullStopDetected(boolean fullStopDetected) {
        this.fullStopDetected = fullStopDetected;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public void setDiscarded(boolean discarded) {
        this.discarded = discarded;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    @Override
    public String toString() {
        // Prints the whole GPS list but only the size of the accelerometer list.
        return "\n timestamp: " + timestamp + " \n is discarded: " + discarded + " \n lastKnownLocationBeforeAccident: " +
                (lastKnownLocationBeforeAccident != null ? lastKnownLocationBeforeAccident.toString() : "NULL") +
                " \n startLocation: " + (startLocation != null ? startLocation.toString() : "NULL") +
                " \n fullStopLocation: " + (fullStopLocation != null ? fullStopLocation.toString() : "NULL") + " \n fullStopDetected: " + fullStopDetected +
                " \n detectedDeviceActivityStill: " + detectedDeviceActivityStill + " \n gpsNoSpeed: " + gpsNoSpeed +
                " \n gpsRecordsList size: " + gpsRecordsList.size() + " \n gpsRecordsList: " + gpsRecordsList.toString() +
                " \n accelerometerDataArrayList.size(): " + accelerometerDataArrayList.size() + " \n";
    }

    /**
     * Holds one raw sample added through addAccelerometerData. It has no getters, so outside code
     * sees only how many samples there are.
     */
    private class AccelerometerData {
        private float x, y, z;
        private long time;

        private AccelerometerData(float x, float y, float z, long time) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = time;
        }
    }
}
