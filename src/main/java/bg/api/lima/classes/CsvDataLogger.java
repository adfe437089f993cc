/*
 * Appends sensor rows to a CSV file with ';' as the separator. Each call to write takes one GPS
 * fix and a batch of accelerometer records, and writes one row per record. The fix's position,
 * speed, accuracy, altitude and time are repeated on every row, together with the battery value
 * and the extra column. The whole batch goes to disk in one write.
 */
package bg.api.lima.classes;

import android.location.Location;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

public class CsvDataLogger {
    private File file;

    /**
     * These fields hold the values of the last row written and are overwritten on every call.
     */
    private double gpsLat, gpsLng, gpsAltitude;
    private float accX, accY, accZ, gpsAvgSpeed, gpsAccuracy;
    private long accTime, gpsTime;

    public CsvDataLogger(File file) {
        this.file = file;
    }

    /**
     * An empty record list still opens and closes the file but writes zero bytes.
     */
    public void write(Location loc, ArrayList<AccelerometerRecord> accelerometerRecords,
                      double batteryPercent, String additional_data) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }

        FileOutputStream writer = null;
        BufferedOutputStream outputStream = null;
        int rowsWritten = 0;
        String outPutString = "";

        writer = new FileOutputStream(file, true); // 2nd arg ->  to append to an existing file

        outputStream = new BufferedOutputStream(writer);

        gpsAvgSpeed = loc.getSpeed();
        gpsLat = loc.getLatitude();
        gpsLng = loc.getLongitude();
        gpsAccuracy = loc.getAccuracy();
        gpsAltitude = loc.getAltitude();
        // Converting through Timestamp gives back the same milliseconds that loc.getTime()
        // returned.
        gpsTime = new Timestamp(loc.getTime()).getTime();

        for (AccelerometerRecord accelerometerRecord : accelerometerRecords) {
            accX = accelerometerRecord.getX();
            accY = accelerometerRecord.getY();
            accZ = accelerometerRecord.getZ();

            accTime = accelerometerRecord.getTime() / 1000000L; // nanoseconds to milliseconds

            // Locale.US gives '.' as the decimal separator whatever the device locale is. Each row
            // has 14 fields plus a trailing ';', the last two the battery fraction and the extra column.
            outPutString += String.format(Locale.US, "%d;%d;%f;%f;%f;%d;%f;%f;%d;%f;%f;%f;%f;%s;\n", accelerometerRecord.getLogTimestampMillis(), accelerometerRecord.getTimeFromStart(),
                    accX, accY, accZ, accTime, gpsLat, gpsLng, gpsTime, gpsAccuracy, gpsAvgSpeed, gpsAltitude, batteryPercent, additional_data);
            rowsWritten++;
        }
        // All rows are built into one string and written at once. getBytes uses the platform
        // default charset.
        outputStream.write(outPutString.getBytes());
        outputStream.flush();
        outputStream.close();
    }
}
