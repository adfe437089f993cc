/*
 * Holds one accelerometer sample: the three axis values plus three times. CsvDataLogger writes
 * each one as a CSV row.
 */
package bg.api.lima.classes;

public class AccelerometerRecord {
    private float x;
    private float y;
    private float z;
    /**
     * CsvDataLogger divides this by 1,000,000 to write milliseconds, so it holds nanoseconds.
     */
    private long time;
    /**
     * Written as the first CSV column, with timeFromStart as the second.
     */
    private long logTimestampMillis;
    private long timeFromStart;

    public AccelerometerRecord(float x, float y, float z, long time, long logTimestampMillis, long timeFromStart) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.time = time;
        this.timeFromStart = timeFromStart;
        this.logTimestampMillis = logTimestampMillis;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public long getTime() {
        return time;
    }

    public long getTimeFromStart() {
        return timeFromStart;
    }

    public long getLogTimestampMillis() {
        return logTimestampMillis;
    }
}
