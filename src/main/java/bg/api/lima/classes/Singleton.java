/*
 * Holds process-wide app state in one lazily created object. That state covers road and passage
 * status lists, ticket lists and the current and selected tickets, user preference flags, screen
 * metrics and proximity-notification bookkeeping. Callers reach it through getInstance(), which on
 * first use also builds the shared ObjectMapper and Utils that getObjectMapper() and getUtils()
 * hand out. Apart from setDisplayType, every member is a getter or setter that stores or returns
 * the reference it is given with no checks. A list passed in is therefore the same object every
 * later reader sees, and changes made to it by any caller are visible everywhere.
 */
package bg.api.lima.classes;

import android.location.Location;
import android.net.Uri;

import bg.api.lima.utils.Utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class Singleton {

    /**
     * Stays null until the first getInstance() call; after that it always refers to the same
     * object for the life of the class.
     */
    private static Singleton instance = null;
    /**
     * Static, but assigned only in the first-call branch of getInstance(), so it is non-null
     * whenever an instance exists to call getObjectMapper() on.
     */
    private static ObjectMapper objectMapper = null;
    /**
     * Created together with instance and objectMapper, so getUtils() never sees it unset.
     */
    private static Utils utils = null;
    private ArrayList<RoadPassage> passagesStatusList;
    private ArrayList<RoadStatus> roadsStatusList;
    /**
     * Kept as its own reference; nothing in this class derives it from roadsStatusList, so a
     * caller must set both when the source list changes.
     */
    private ArrayList<RoadStatus> filteredRoadsStatusList;

    /**
     * These flags are Boolean objects that start as null. Reading one before its setter runs and
     * unboxing it into a boolean throws NullPointerException.
     */
    private Boolean emergencyEnabled;
    private Boolean enableLocalNotifications;
    private Boolean enableNotificationsSound;
    private Boolean connectionStatus;
    private Boolean deafModeEnabled;
    private Boolean hasPermanentNavigationBar;
    private Boolean accidentDetectionEnabled;
    private Boolean proximityAlertNotificationsEnabled;

    private String language;

    /**
     * Null until setDisplayType() runs, and it holds only one of the bucket names chosen there.
     */
    private String screenType;
    private int screenWidth;
    private int screenHeight;
    private int actionBarHeight;
    private float density;
    /**
     * Starts as an empty User, so getUser() is non-null until someone calls setUser(null).
     */
    private User user = new User();
    private MapPosition mapPosition;
    private float screenDpWidth;
    private float screenDpHeight;

    /**
     * Null until a setter runs, so callers can tell "not loaded yet" (null) apart from "loaded, no
     * tickets" (empty list).
     */
    private ArrayList<Ticket> myTickets = null;
    private ArrayList<Ticket> publicTickets = null;
    private Ambulance ambulance;

    private Uri cameraFileUri;
    private Ticket currentTicket;
    private HashMap<String, Integer> userColors;

    private Ticket selectedTicket;

    private List<DirectionsHistory> directionsHistoryList;

    /**
     * Plain ints, so both counts read 0 until set.
     */
    private int closedRoadsCount;
    private int closedPassagesCount;

    /**
     * A Long, unlike the counts, so it reads null until setClosedStatusTimestamp() is called.
     */
    private Long closedStatusTimestamp;

    /**
     * A primitive defaulting to 0; it is written by setLastContentUpdate(), whose name differs
     * from this getter's, and the unit is whatever the caller passes.
     */
    private long lastContentUpdateNanoseconds;
    /**
     * Neither the stack nor the seen list is created here; both stay null until their setters hand
     * in a collection.
     */
    private Stack<ProximityNotification> proximityNotificationStack;
    private ArrayList<ProximityNotification> seenList;
    private Location lastKnownLocation;

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    private Singleton () {}

    /**
     * The first call creates the instance, then the ObjectMapper, then Utils; every later call
     * skips the branch and returns the existing object.
     */
    public static Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
            objectMapper = new ObjectMapper();
            utils = new Utils();
        }

        return instance;
    }

    public User getUser() {
        return user;
    }

    public Utils getUtils() {
        return utils;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public MapPosition getMapPosition() {
        return mapPosition;
    }

    public void setMapPosition(MapPosition mapPosition) {
        this.mapPosition = mapPosition;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public float getScreenDpWidth() {
        return screenDpWidth;
    }

    public void setScreenDpWidth(float screenDpWidth) {
        this.screenDpWidth = screenDpWidth;
    }

    public float getScreenDpHeight() {
        return screenDpHeight;
    }

    public void setScreenDpHeight(float screenDpHeight) {
        this.screenDpHeight = screenDpHeight;
    }

    public int getActionBarHeight() {
        return actionBarHeight;
    }

    public void setActionBarHeight(int actionBarHeight) {
        this.actionBarHeight = actionBarHeight;
    }

    public void setMyTickets (ArrayList<Ticket> tickets) {
        this.myTickets = tickets;
    }

    public void setPublicTickets (ArrayList<Ticket> tickets) {
        this.publicTickets = tickets;
    }

    public ArrayList<Ticket> getMyTickets() {
        return myTickets;
    }

    public ArrayList<Ticket> getPublicTickets() {
        return this.publicTickets;
    }

    public void setCurrentTicket(Ticket ticket) {
        this.currentTicket = ticket;
    }

    public Ticket getCurrentTicket() {
        return this.currentTicket;
    }

    public Ambulance getAmbulance() {
        return ambulance;
    }

    public void setAmbulance(Ambulance ambulance) {
        this.ambulance = ambulance;
    }

    public void setCameraFileUri(Uri cameraFileUri) {
        this.cameraFileUri = cameraFileUri;
    }

    public Uri getCameraFileUri() {
        return this.cameraFileUri;
    }

    public Ticket getSelectedTicket() {
        return selectedTicket;
    }

    public void setSelectedTicket(Ticket selectedTicket) {
        this.selectedTicket = selectedTicket;
    }

    public void setUserColors(HashMap<String, Integer> userColors) {
        this.userColors = userColors;
    }

    public HashMap<String, Integer> getUserColors() {
        return this.userColors;
    }

    public List<DirectionsHistory> getDirectionsHistoryList() {
        return directionsHistoryList;
    }

    public void setDirectionsHistoryList(List<DirectionsHistory> directionsHistoryList) {
        this.directionsHistoryList = directionsHistoryList;
    }

    public void setPassagesStatusList(ArrayList<RoadPassage> passagesStatusList) {
        this.passagesStatusList = passagesStatusList;
    }

    public ArrayList<RoadPassage> getPassagesStatusList() {
        return this.passagesStatusList;
    }

    public ArrayList<RoadStatus> getRoadsStatusList() {
        return roadsStatusList;
    }

    public void setRoadsStatusList(ArrayList<RoadStatus> roadsStatusAPIList) {
        this.roadsStatusList = roadsStatusAPIList;
    }

    public void setScreenDensity(float density) {
        this.density = density;
    }

    // Maps a display density (dpi) to the resource bucket name used for images
    public void setDisplayType(int displayDensity) {
        // Fall-through cases pair two or three densities per bucket, for example 280 gives "hdpi"
        // and 560 gives "xxhdpi". Any value not listed, such as 213 or 720, lands in default and
        // becomes "xhdpi".
        switch(displayDensity) {
            case 120:
            case 160:
                this.screenType = "mdpi";
                break;
            case 240:
            case 280:
                this.screenType = "hdpi";
                break;
            case 320:
            case 400:
                this.screenType = "xhdpi";
                break;
            case 480:
            case 560:
            case 640:
                this.screenType = "xxhdpi";
                break;
            default:
                this.screenType = "xhdpi";
        }
    }

    public String getScreenType() {
        return screenType;
    }

    public float getDensity() {
        return density;
    }

    public void setFilteredRoadsStatusList(ArrayList<RoadStatus> filteredRoadsStatusList) {
        this.filteredRoadsStatusList = filteredRoadsStatusList;
    }

    public ArrayList<RoadStatus> getFilteredRoadsStatusList() {
        return this.filteredRoadsStatusList;
    }

    public String getUserLanguage() {
        return language;
    }

    public void setUserLanguage(String language) {
        this.language = language;
    }

    public void setEmergencyEnabled (Boolean emergencyEnabled) {
        this.emergencyEnabled = emergencyEnabled;
    }

    public Boolean isEmergencyEnabled() {
        return emergencyEnabled;
    }

    public void setLocalNotificationsEnabled(Boolean enableLocalNotifications) {
        this.enableLocalNotifications = enableLocalNotifications;
    }

    public Boolean areLocalNotificationsEnabled() {
        return enableLocalNotifications;
    }

    public void setNotificationsSoundEnabled(Boolean enabledNotificationsSound) {
        this.enableNotificationsSound = enabledNotificationsSound;
    }

    public Boolean isNotificationsSoundEnabled() {
        return this.enableNotificationsSound;
    }

    /**
     * Takes a primitive that is autoboxed, so after one call getConnectionStatus() can no longer
     * return null.
     */
    public void setConnectionStatus (boolean status) {
        this.connectionStatus = status;
    }

    public Boolean getConnectionStatus() {
        return this.connectionStatus;
    }

    public void setClosedRoadsCount (int count) {
        this.closedRoadsCount = count;
    }

    public void setClosedPassagesCount(int count) {
        this.closedPassagesCount = count;
    }

    public int getClosedRoadsCount () {
        return this.closedRoadsCount;
    }

    public int getClosedPassagesCount() {
        return closedPassagesCount;
    }

    public void setClosedStatusTimestamp (Long timestamp) {
        this.closedStatusTimestamp = timestamp;
    }

    public Long getClosedStatusTimestamp() {
        return this.closedStatusTimestamp;
    }

    /**
     * Primitive parameter, so once set the Boolean getter below never returns null.
     */
    public void setDeafModeEnabled(boolean enabled) {
        this.deafModeEnabled = enabled;
    }

    public Boolean isDeafModeEnabled() {
        return this.deafModeEnabled;
    }

    /**
     * Primitive parameter again, so hasPermanentNavigationBar() returns null only if this setter
     * was never called.
     */
    public void setHasPermanentNavigationBar(boolean status) {
        this.hasPermanentNavigationBar = status;
    }

    public Boolean hasPermanentNavigationBar() {
        return this.hasPermanentNavigationBar;
    }

    public void setAccidentDetectionEnabled(Boolean accidentDetectionEnabled) {
        this.accidentDetectionEnabled = accidentDetectionEnabled;
    }

    public Boolean isAccidentDetectionEnabled() {
        return this.accidentDetectionEnabled;
    }

    /**
     * Stores the value as given; the reader must compare it against a timestamp taken from the
     * same nanosecond clock.
     */
    public void setLastContentUpdate(long timeNanoseconds) {
        this.lastContentUpdateNanoseconds = timeNanoseconds;
    }

    public long getLastContentUpdateNanoseconds() {
        return lastContentUpdateNanoseconds;
    }

    public Boolean areProximityAlertNotificationsEnabled() {
        return proximityAlertNotificationsEnabled;
    }

    public void setProximityAlertNotificationsEnabled(Boolean proximityAlertNotificationsEnabled) {
        this.proximityAlertNotificationsEnabled = proximityAlertNotificationsEnabled;
    }

    /**
     * Returns the stored stack itself, or null if setProximityNotificationStack() was never
     * called.
     */
    public Stack<ProximityNotification> getNotificationStack() {
        return proximityNotificationStack;
    }

    public void setProximityNotificationStack(Stack<ProximityNotification> notificationStack) {
        this.proximityNotificationStack = notificationStack;
    }

    /**
     * The spelling "Proimity" is part of the public name of both this setter and its getter, so
     * callers must use it exactly.
     */
    public void setProimityNotificationSeenList(ArrayList<ProximityNotification> seenList) {
        this.seenList = seenList;
    }

    public ArrayList<ProximityNotification> getProimityNotificationSeenList() {
        return seenList;
    }
}
