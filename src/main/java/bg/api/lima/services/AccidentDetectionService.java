/*
 * Watches a device's location and accelerometer to spot possible vehicle accidents while the app's
 * detection activity is running. Location fixes reach mLocationListener, which keeps a rolling
 * queue of GPS speeds, steps between three update-frequency modes, records fixes for any accident
 * candidate, appends a CSV row and broadcasts the latest position. Once the speed queue shows
 * vehicle movement, the accelerometer is registered. A reading whose magnitude passes the impact
 * threshold opens a 45-second candidate window; a full stop close to the last fix then forces an
 * upload and broadcasts the accident. Much of the state is static, so it persists across service
 * instances in the same process, and only a start intent carrying ACTION initialises a run.
 */
package bg.api.lima.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;

import bg.api.lima.AccidentBroadcastReceiver;
import bg.api.lima.R;
import bg.api.lima.activities.AccidentDetectionActivity;
import bg.api.lima.classes.AccelerometerRecord;
import bg.api.lima.classes.Accident;
import bg.api.lima.classes.CsvDataLogger;
import bg.api.lima.classes.GpsSpeedQueue;
import bg.api.lima.classes.LocationUpdatesHandler;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.AccidentDetectionMonitoringFragment;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.Utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AccidentDetectionService extends Service implements SensorEventListener {

    public final static String ACTION = "bg.api.lima.action.ACCIDENT_DETECTION_SERVICE";
    public final static String MONITORING_BROADCAST_ACTION = "bg.api.lima.action.MONITOR_ACCIDENT_SERVICE";
    public final static String BROADCAST_ACTION = "bg.api.lima.action.TRIGGER_ACCIDENT";

    private static final int NOTIFICATION_ID = 9176;

    /**
     * Bounded speed queue created with 10; stopAccidentDetection replaces it with an empty one, so
     * averages restart after each stop.
     */
    private static GpsSpeedQueue gpsSpeedQueue = new GpsSpeedQueue(10);

    /**
     * Non-null while a stillness countdown is pending; onSensorChanged lets an impact through
     * without checking average speed when it is null.
     */
    private static CountDownTimer checkMovementTimer;

    /**
     * Last accepted fix: the baseline for isBetterLocation and speed derivation, and the start
     * location of a new Accident; null before the first fix.
     */
    private static Location mLastLocation;

    public static boolean HAS_STORAGE = true;
    public static boolean IS_RUNNING = false;
    public static boolean IS_ACCIDENT_ACTIVITY_RUNNING = false;
    public static boolean IS_MOVING = false;

    /**
     * Set in onCreate to 20 times standard gravity, about 196.13 m/s²; debug mode compares against
     * a fifth of it, about 39.23 m/s².
     */
    public static float gravityNominalValue;

    private static boolean DEBUG_MODE = false;

    public static int BOOT_COMPLETED = 0;
    public static int SCREEN_ON = 0;

    /**
     * Written by setBatteryPercentage and logged with each CSV row.
     */
    private static float batteryPercent = 0;

    private MediaPlayer mp;
    private HandlerThread thread;
    public LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;

    /**
     * Current accident candidate, or null when none; replaced only when null, discarded or no
     * longer monitoring.
     */
    public static Accident accident = null;

    private CsvDataLogger csvDataLogger;
    private File externalStorageDirectory;
    private final String outFile = "log/lima_data.csv";

    private long timeFromStart;
    /**
     * nanoTime of the previous sensor event, or of the start command; used to accumulate
     * timeFromStart.
     */
    private long lastReportTime = 0;
    private long logTimestamp;
    private long logTimestampMillis;

    private AccidentBroadcastReceiver accidentBroadcastReceiver;

    // 0 - high, 1 - medium, 2 - low frequency of location updates
    private static int currentLocationUpdatesMode = 0;
    private LocationUpdatesHandler locationUpdatesHandler;

    /**
     * Set true on each start and encoded into additional_data.
     */
    private boolean firstRecord;

    private Intent broadCastIntent;

    private float gpsAvgSpeed = 0;

    private long freeMemory;

    /**
     * Chosen in onStartCommand: true from API 17, where Location exposes elapsed-realtime
     * nanoseconds.
     */
    private boolean useRealtime;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder nfc;

    private String additional_data = "000";

    private IBinder binder;

    private long gpsTime = 0;

    /**
     * Buffers readings between location fixes; writeToFile logs a copy and starts a new list only
     * after a successful write.
     */
    private ArrayList<AccelerometerRecord> accelerometerData = new ArrayList<>();

    /**
     * Read once in onCreate; defaults to true when the preference key is absent.
     */
    private boolean isAccidentDetectionEnabled;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     */
    @Override
    public void onCreate() {
        binder = new MyBinder();

        // Background HandlerThread started here and quit in onDestroy.
        thread = new HandlerThread("AccidentDetectionService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        accidentBroadcastReceiver = new AccidentBroadcastReceiver();
        // Screen and battery receiver; onDestroy unregisters it, pairing with this registration.
        registerReceiver(accidentBroadcastReceiver, intentFilter);

        broadCastIntent = new Intent(MONITORING_BROADCAST_ACTION);

        gravityNominalValue = (float) (9.80665 * 20);

        super.onCreate();

        SharedPreferences settings = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
        isAccidentDetectionEnabled = true;

        if (settings.contains("accident_detection_enabled"))
            isAccidentDetectionEnabled = settings.getBoolean("accident_detection_enabled", true);
    }

    public AccidentDetectionService() {
    }

    /**
     * The system calls this method when another component, such as an activity, requests that the service be started,
     * by calling startService(Intent). Do not call this method directly
     * @param intent is a reference to the Intent that was passed in the call to startService(Intent)
     * @param flags additional data about this start request
     * @param startId value representing the request to start the service
     * @return indicates what semantics the system should use for the service's current started state
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent with ACTION resets state and starts location updates; a null or other
        // intent just returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION)) {
            IS_RUNNING = true;
            IS_MOVING = false;
            timeFromStart = 0;
            firstRecord = true;
            lastReportTime = System.nanoTime();

            externalStorageDirectory = this.getExternalFilesDir(null);
            // The log directory is created first so the CSV path under it resolves.
            File dir = new File(externalStorageDirectory, "log");

            if (!dir.exists())
                dir.mkdirs();

            // When storage is not mounted, csvDataLogger stays null until writeToFile recreates it
            // on a later fix.
            if (isExternalStorageWritable()) {
                enableLogger();
                freeMemory = getFreeMemory();
            }

            accelerometerData = new ArrayList<>();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                useRealtime = false;
            else
                useRealtime = true;

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationUpdatesHandler = new LocationUpdatesHandler(locationManager);
            // Begins with mode 0, the highest update frequency.
            locationUpdatesHandler.requestLocationUpdates(0, mLocationListener);
        }
        return START_NOT_STICKY;
    }

    private void enableLogger() {
        // Resolves to externalStorageDirectory/log/lima_data.csv.
        csvDataLogger = new CsvDataLogger(new File(externalStorageDirectory + "/" + outFile));
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * The service should clean up any resources it holds (threads, registered receivers, etc) at this point.
     * Upon return, there will be no more calls in to this Service object and it is effectively dead.
     * Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Location updates are removed before the handler reference is dropped;
        // stopAccidentDetection then stops the sensor and timer before the receiver from onCreate
        // is unregistered.
        IS_RUNNING = false;

        if (locationManager != null && mLocationListener != null) {
            locationManager.removeUpdates(mLocationListener);
        }

        locationUpdatesHandler = null;

        stopAccidentDetection();
        disableLogger();
        unregisterReceiver(accidentBroadcastReceiver);
        thread.quit();

        super.onDestroy();
    }

    private void disableLogger() {
        csvDataLogger = null;
    }

    private void initAccelerometer(){
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometerSensor != null){
            // Sampling period of 50000 microseconds, about 20 readings per second.
            sensorManager.registerListener(this, accelerometerSensor, 50000);
        }
    }

    private void unregisterAccelerometer(){
        if(sensorManager != null){
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Called when sensor values have changed.
     * @param event a SensorEvent
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        logTimestamp = System.nanoTime();
        // Adds the elapsed milliseconds; the compound assignment narrows to long, so a 50,500,000
        // ns gap adds 50, not 50.5.
        timeFromStart += (logTimestamp - lastReportTime) / 1000000.0;
        lastReportTime = logTimestamp;
        logTimestampMillis = System.currentTimeMillis();

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            float xAxis = event.values[0];
            float yAxis = event.values[1];
            float zAxis = event.values[2];

            accelerometerData.add(new AccelerometerRecord(xAxis, yAxis, zAxis, event.timestamp, logTimestampMillis, timeFromStart));
            // Acceleration magnitude; for example (100, 150, 50) gives sqrt(35000), about 187.08,
            // below the 196.13 threshold, so no monitoring starts.
            float combinedAxis = (float) Math.sqrt((xAxis * xAxis) + (yAxis * yAxis) + (zAxis * zAxis));

            // An impact counts only when detection is enabled (or debug mode uses its lower
            // threshold), and either no stillness timer is pending or the averaged GPS speed is
            // below the vehicle-moving threshold.
            if (((isAccidentDetectionEnabled && Float.compare(combinedAxis, gravityNominalValue) > 0) || (DEBUG_MODE && Float.compare(combinedAxis, gravityNominalValue / 5) > 0)) && (checkMovementTimer == null || gpsSpeedQueue.getAvgSpeed(true) < Constants.VEHICLE_MOVING_SPEED_THRESHOLD_M_S))
                startAccidentMonitoring();
        }
    }

    private void startAccidentMonitoring() {
        // Impacts during an active window neither restart nor extend it.
        if (accident == null || accident.isDiscarded() || !accident.isMonitoring()) {
            // Starts from the last known fix, which may be null.
            accident = new Accident(mLastLocation);
            final Context ctx = this;
            Runnable accidentFinalCheckThread;
            Handler handler;

            // Runs once after 45 seconds: it ends monitoring, then drops the candidate if it was
            // discarded, never came to a full stop, or stopped more than 200 m from its latest
            // recorded fix.
            accidentFinalCheckThread = new Runnable() {
                @Override
                public void run() {
                    if (accident == null)
                        return;

                    accident.setMonitoring(false);

                    if (!accident.isDiscarded()) {
                        // No fix below 1.5 m/s arrived during the window.
                        if (!accident.isFullStopDetected()) {
                            accident = null;
                            return;
                        }

                        Location stopLocation = accident.getFullStopLocation();
                        Location lastRecord = accident.getGpsRecordsList().get(accident.getGpsRecordsList().size() - 1);

                        if (stopLocation != null && lastRecord != null) {
                            // A stop more than 200 m before the latest fix means the vehicle drove
                            // on afterwards.
                            if (stopLocation.distanceTo(lastRecord) > 200.0F) {
                                accident.setDiscarded(true);
                                accident = null;
                            }
                        }

                        if (accident != null && !accident.isDiscarded()) {
                            // Escalation needs a network: the logger is dropped, LogManagement is
                            // started with force_upload set, and then the accident activity is
                            // started.
                            if (Utils.isNetworkAvailable(ctx)) {
                                disableLogger();

                                Intent logManagement = new Intent(ctx, LogManagement.class);
                                logManagement.setPackage("bg.api.lima");
                                logManagement.putExtra("force_upload", 1);
                                startService(logManagement);

                                startAccidentActivity();
                            }
                        }
                    }

                    // The candidate is cleared on every path that reaches here, so the next impact
                    // starts a new one.
                    accident = null;
                }
            };

            // new Handler() binds to the looper of the thread running onSensorChanged, which posts
            // the 45-second check.
            handler = new Handler();
            handler.postDelayed(accidentFinalCheckThread, 45000L);
        }
    }

    private void startAccidentActivity(){
        // The flag is set before broadcasting so repeated escalations play no second sound; the
        // service then stops itself and onDestroy cleans up.
        if(!IS_ACCIDENT_ACTIVITY_RUNNING) {
            mp = MediaPlayer.create(this, R.raw.accident);
            if (mp != null) {
                mp.start();
            }
            Intent broadcastIntent = new Intent(BROADCAST_ACTION);
            IS_ACCIDENT_ACTIVITY_RUNNING = true;
            sendBroadcast(broadcastIntent);
            this.stopSelf();
        }
    }

    private void writeToFile() {
        // Builds a flag string: "0", then "1" for the first record, then "1" when SCREEN_ON is not
        // 1, then the provider; a first GPS fix with the screen off gives "011gps".
        additional_data = "0";
        additional_data += firstRecord ? "1" : "0";
        additional_data += SCREEN_ON != 1 ? "1" : "0";
        additional_data += mLastLocation.getProvider();

        // Without a logger, this call only recreates one; the current fix is not written and
        // buffered readings wait for the next fix.
        if (csvDataLogger != null) {
            try {
                // A copy is passed so the buffer can be replaced; on IOException the buffer is
                // kept for the next write.
                csvDataLogger.write(mLastLocation, new ArrayList<>(accelerometerData), batteryPercent, additional_data);
                accelerometerData = new ArrayList<>();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        else
            enableLogger();
    }

    /**
     * Called when the accuracy of the registered sensor has changed.
     * @param sensor The Sensor which accuracy was changed.
     * @param accuracy The new accuracy of this sensor, one of SensorManager.SENSOR_STATUS_*
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no action
    }

    /**
     * Listen for network and provider location updates
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes that isBetterLocation rejects are ignored entirely; from API 18 the comparison
            // is told to use elapsed-realtime times.
            if (Utils.isBetterLocation(location, mLastLocation, Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                Singleton.getInstance().setLastKnownLocation(location);

                MapPosition mapPosition = new MapPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                Singleton.getInstance().setMapPosition(mapPosition);

                // A missing speed becomes 0; setSpeed makes hasSpeed true, so the derivation below
                // depends on the zero value.
                if (!location.hasSpeed())
                    location.setSpeed(0f);

                float gpsSpeed = location.getSpeed();

                // Only speeds below 85 m/s, about 306 km/h, enter the queue.
                if (gpsSpeed > -1 && gpsSpeed < 85.0F){
                    boolean isSuccess = gpsSpeedQueue.offer(gpsSpeed);

                    // When offer fails because the queue is full, the oldest speed is evicted to
                    // make room for the new one.
                    if (!isSuccess && (gpsSpeedQueue.remainingCapacity() == 0)){
                        gpsSpeedQueue.poll();
                        try {
                            gpsSpeedQueue.put(gpsSpeed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A slow fix in modes 0 or 1, or in mode 2 while moving, triggers a movement
                // re-evaluation.
                if (((currentLocationUpdatesMode != 2 || IS_MOVING) && location.getSpeed() < 1.5F) || DEBUG_MODE)
                    checkSpeedQueueForMovement();

                // A fix above the moving threshold re-evaluates when not yet moving or in a
                // reduced mode.
                if (((currentLocationUpdatesMode == 1 || currentLocationUpdatesMode == 2 || !IS_MOVING) && location.getSpeed() > Constants.VEHICLE_MOVING_SPEED_THRESHOLD_M_S) || DEBUG_MODE)
                    checkSpeedQueueForMovement();

                // In mode 2, any fix above 1.5 m/s steps straight up to mode 1.
                if (currentLocationUpdatesMode == 2 && location.getSpeed() > 1.5F)
                    increaseLocationUpdatesMode();

                // While a candidate is monitoring, every accepted fix is added to its record list,
                // and its first fix becomes the start location.
                if (accident != null && accident.isMonitoring()) {
                    if (accident.getStartLocation() == null)
                        accident.setStartLocation(location);

                    accident.addLocationToGpsRecordsList(location);

                    // A zero speed is replaced by distance over time from the previous fix; 30 m
                    // in 2 s gives 15 m/s.
                    if ((!location.hasSpeed() || location.getSpeed() == 0) && mLastLocation != null) {
                        float distance = mLastLocation.distanceTo(location);

                        if (distance > 0) {
                            float timeInterval;

                            if (useRealtime)
                                timeInterval = (float) (location.getElapsedRealtimeNanos() - mLastLocation.getElapsedRealtimeNanos()) / 1000000000;
                            else
                                timeInterval = (float) (location.getTime() - mLastLocation.getTime()) / 1000;

                            float calcSpeed = distance / timeInterval;
                            location.setSpeed(calcSpeed);
                        }
                    }

                    // Only the first fix below 1.5 m/s sets the full-stop location; later slow
                    // fixes do not move it.
                    if(location.getSpeed() < 1.5F && !accident.isFullStopDetected()) {
                        accident.setFullStopDetected(true);
                        accident.setFullStopLocation(location);
                    }
                }

                // Updated only after the candidate logic, so speed derivation above still compares
                // against the previous fix.
                mLastLocation = location;

                if (mLastLocation != null) {
                    // Each accepted fix writes a CSV row, then broadcasts position, speed,
                    // accuracy, provider and queue statistics.
                    writeToFile();

                    broadCastIntent.putExtra("Latitude", mLastLocation.getLatitude());
                    broadCastIntent.putExtra("Longitude", mLastLocation.getLongitude());
                    broadCastIntent.putExtra("Speed", mLastLocation.getSpeed());
                    broadCastIntent.putExtra("Time", mLastLocation.getTime());
                    broadCastIntent.putExtra("Accuracy", mLastLocation.getAccuracy());
                    broadCastIntent.putExtra("Provider", (mLastLocation != null && mLastLocation.getProvider() != null) ? mLastLocation.getProvider() : "");

                    broadCastIntent.putExtra("averageSpeed", gpsSpeedQueue.getAvgSpeed(false));
                    broadCastIntent.putExtra("gpsQueueLength", gpsSpeedQueue.size());
                    sendBroadcast(broadCastIntent);

                    // Each accepted fix checks whether the detection activity is still running.
                    shouldStopSelf();
                }
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            // no action
        }

        @Override
        public void onProviderEnabled(String provider) {
            // A re-enabled GPS provider is broadcast with provider_gps_status 1 and flagged for
            // the monitoring fragment.
            if(provider.equals(LocationManager.GPS_PROVIDER)) {
                AccidentDetectionMonitoringFragment.GPS_ENABLED = true;
                broadCastIntent.putExtra("provider_status_change", true);
                broadCastIntent.putExtra("provider_gps_status", 1);
                sendBroadcast(broadCastIntent);
            }

            if (locationManager == null)
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationUpdatesHandler == null)
                locationUpdatesHandler = new LocationUpdatesHandler(locationManager);

            // A re-enabled GPS provider requests mode 0; a network provider requests mode 2 unless
            // already in it.
            if(provider.equals(LocationManager.GPS_PROVIDER)){
                if (mLocationListener != null){
                    locationUpdatesHandler.requestLocationUpdates(0, mLocationListener);
                    currentLocationUpdatesMode = 0;
                }
            }
            else if(provider.equals(LocationManager.NETWORK_PROVIDER) && mLocationListener != null && currentLocationUpdatesMode != 2){
                locationUpdatesHandler.requestLocationUpdates(2, mLocationListener);
                currentLocationUpdatesMode = 2;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if(provider.equals(LocationManager.GPS_PROVIDER)) {
                AccidentDetectionMonitoringFragment.GPS_ENABLED = false;
                broadCastIntent.putExtra("provider_status_change", true);
                broadCastIntent.putExtra("provider_gps_status", 0);
                sendBroadcast(broadCastIntent);
            }
            // Losing GPS during a monitoring window discards the candidate, so the 45-second check
            // will drop it.
            if(provider.equals(LocationManager.GPS_PROVIDER)){
                if(accident != null){
                    if(accident.isMonitoring()){
                        accident.setDiscarded(true);
                    }
                }
            }
        }
    };

    /**
     * Free space of the system root partition in MiB; 250000 blocks of 4096 bytes gives
     * 1,024,000,000 bytes, truncated to 976.
     */
    public long getFreeMemory() {
        StatFs stats = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        long availableBlocks = stats.getAvailableBlocks();
        long blocksSize = stats.getBlockSize();
        return (availableBlocks * blocksSize)/(1024 * 1024);
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted state counts as writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void shouldStopSelf() {
        // The service stops itself once the detection activity's static flag is false.
        if (!AccidentDetectionActivity.IS_RUNNING) {
            IS_RUNNING = false;
            stopSelf();
        }
    }

    /**
     * The Binder implementation for the accident detection service - this is how activities get an instance of the
     * accident detection service
     */
    public class MyBinder extends Binder {
        public AccidentDetectionService getService() {
            return AccidentDetectionService.this;
        }
    }

    /**
     * Sorts the averaged speed into three bands: near-stationary starts a stillness countdown, a
     * middle band cancels it or raises frequency, and fast marks the vehicle as moving.
     */
    private void checkSpeedQueueForMovement() {
        int gpsQueueSize = gpsSpeedQueue.size();

        if(DEBUG_MODE && !IS_MOVING){
            handleMovementDetected();
            return;
        }

        // Modes 0 and 1 wait for at least 5 samples; mode 2 decides from fewer because its updates
        // are sparse.
        if(gpsQueueSize < 5 && currentLocationUpdatesMode != 2)
            return;

        float avg_speed = gpsSpeedQueue.getAvgSpeed(true);

        if(avg_speed <= 1.5F){
            if(IS_MOVING || currentLocationUpdatesMode != 2){
                int timerLimit;

                // Mode 0 needs 60 s of stillness before stepping down; modes 1 and 2 need 240 s.
                if(currentLocationUpdatesMode == 0)
                    timerLimit = 60;
                else
                    timerLimit = 240;


                // An existing countdown is not restarted, so it runs from the first slow
                // evaluation.
                if(checkMovementTimer == null) {
                    checkMovementTimer = new CountDownTimer(timerLimit * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        // Lower the location updates frequency after staying still for the whole period
                        public void onFinish() {
                            decreaseLocationUpdatesMode();
                        }
                    };
                    checkMovementTimer.start();
                }
            }
        }
        //Speed between 1.5 m/s and the vehicle moving threshold
        else if(avg_speed <= Constants.VEHICLE_MOVING_SPEED_THRESHOLD_M_S){
            // In the middle band a moving vehicle cancels the stillness countdown, and a
            // stationary one raises the update frequency.
            if(IS_MOVING){
                stopTimer();
            }
            else {
                increaseLocationUpdatesMode();
            }
        }
        //Over the vehicle moving threshold
        else {
            // Crossing the threshold the first time enables detection; later fast readings only
            // raise frequency back toward mode 0.
            if (!IS_MOVING) {
                IS_MOVING = true;
                handleMovementDetected();
            }
            else if(currentLocationUpdatesMode != 0){
                increaseLocationUpdatesMode();
            }
        }
    }

    /**
     * Cancels any stillness countdown, raises frequency one step if below mode 0, marks movement
     * and registers the accelerometer.
     */
    public void handleMovementDetected(){
        stopTimer();

        if(currentLocationUpdatesMode != 0)
            increaseLocationUpdatesMode();

        IS_MOVING = true;
        initAccelerometer();
    }

    /**
     * Raises frequency by one step per call: mode 2 to 1, mode 1 to 0; mode 0 is unchanged.
     */
    public void increaseLocationUpdatesMode(){
        if(locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if(locationManager != null){
            if(locationUpdatesHandler == null)
                locationUpdatesHandler = new LocationUpdatesHandler(locationManager);

            if (currentLocationUpdatesMode == 2){
                locationUpdatesHandler.requestLocationUpdates(1, mLocationListener);
                currentLocationUpdatesMode = 1;
            }
            else if (currentLocationUpdatesMode == 1){
                locationUpdatesHandler.requestLocationUpdates(0, mLocationListener);
                currentLocationUpdatesMode = 0;
            }
        } else {
            // Without a location service the service stops itself.
            this.stopSelf();
        }
    }

    /**
     * Called when the stillness countdown finishes; the reference is cleared first so a new
     * countdown can start later.
     */
    public void decreaseLocationUpdatesMode(){
        checkMovementTimer = null;

        if(locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if(locationManager != null) {
            if (locationUpdatesHandler == null)
                locationUpdatesHandler = new LocationUpdatesHandler(locationManager);

            // Mode 0 steps to mode 1; mode 1 steps to mode 2 and ends detection; mode 2 stays and
            // ends detection.
            if (currentLocationUpdatesMode == 0) {
                locationUpdatesHandler.requestLocationUpdates(1, mLocationListener);
                currentLocationUpdatesMode = 1;
            } else if (currentLocationUpdatesMode == 1) {
                IS_MOVING = false;
                stopAccidentDetection();
                locationUpdatesHandler.requestLocationUpdates(2, mLocationListener);
                currentLocationUpdatesMode = 2;
            } else {
                IS_MOVING = false;
                stopAccidentDetection();
            }
        }
    }

    /**
     * Stops the accelerometer and countdown, drops the logger and resets the speed history.
     */
    private void stopAccidentDetection(){
        unregisterAccelerometer();
        stopTimer();
        disableLogger();

        gpsSpeedQueue = new GpsSpeedQueue(10);
    }

    private void stopTimer() {
        if (checkMovementTimer != null)
            checkMovementTimer.cancel();

        // Clearing the reference after cancelling lets checkSpeedQueueForMovement create a new
        // countdown.
        checkMovementTimer = null;
    }

    /**
     * Static setter callable without a service instance; the value appears in the next CSV row.
     */
    public static void setBatteryPercentage(float batteryPercentage) {
        AccidentDetectionService.batteryPercent = batteryPercentage;
    }
}
