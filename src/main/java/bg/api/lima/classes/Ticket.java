/*
 * Models one reported ticket as a Serializable value. It holds a location, texts, ratings, numeric
 * status codes, comments, photo names, an activity log and road-sign URLs, with the last four kept
 * in nested static classes. The short constructor sets only coordinates and zero id and status;
 * the long one fills the scalar fields. Status and confirmation codes go through setStatus and
 * setConfirmed_status, which also choose the Android string resource ids returned by getStatusText
 * and getConfirmedText. The Bitmap photo is transient, so Java serialization drops it while the
 * other fields are written out.
 */
package bg.api.lima.classes;

import android.graphics.Bitmap;

import bg.api.lima.R;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class Ticket implements Serializable {
    private int id;
    private double point_lat;
    private double point_lng;
    private String title;
    private String description;
    private String summary;
    /**
     * Transient, so after deserialization this is null; toString() copes with that by printing an
     * empty string.
     */
    private transient Bitmap photo;
    private int status;
    /**
     * An R.string resource id, not text. It stays 0 until setStatus() maps a known code, and
     * confirmedText works the same way through setConfirmed_status().
     */
    private int statusText;
    private int confirmed_status;
    private int confirmedText;
    private int timestamp;
    private int rating_positive;
    private int rating_negative;
    private boolean is_own;
    private int notification_level;
    private int danger_level;
    private String notification_title;
    /**
     * Boxed, so it can be null, and toString() prints "null" in that case.
     */
    private Integer category;

    private ArrayList<TicketComment> ticketComments;
    private TicketPhotos ticketPhotos;
    private ArrayList<TicketActivity> ticketActivityLog;
    private ArrayList<TicketRestrictionRoadSigns> ticketRestrictionRoadSigns;
    /**
     * Boxed Float. The long constructor widens an int radius into it, while the coordinate-only
     * constructor leaves it null for getNotificationRadius() to return.
     */
    private Float notification_radius;

    /**
     * Assigns status directly instead of through setStatus(), so statusText stays 0; every other
     * field keeps its Java default.
     */
    public Ticket (double lat, double lng) {
        this.point_lat = lat;
        this.point_lng = lng;
        this.id = 0;
        this.status = 0;
    }

    /**
     * Parameter order is easy to misread: ratingPositive comes before ratingNegative, and status
     * and confirmedStatus come after notificationLevel. Swapping them compiles silently because
     * they are all ints.
     */
    public Ticket(int id, double point_lat, double point_lng, String title, String description, String summary,
                  int timestamp, int ratingPositive, int ratingNegative, int notificationLevel, int status, int confirmedStatus, boolean isOwn,
                  int dangerLevel, String notification_title, int notificationRadius, Integer category) {
        this.id = id;
        this.point_lat = point_lat;
        this.point_lng = point_lng;
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.rating_negative = ratingNegative;
        this.rating_positive = ratingPositive;
        this.notification_level = notificationLevel;
        this.summary = summary;
        this.is_own = isOwn;
        this.danger_level = dangerLevel;
        this.notification_title = notification_title;
        this.notification_radius = (float)notificationRadius;
        this.category = category;

        // Status codes go through their setters last so the matching text resource ids are
        // derived. Assigning the fields directly would leave statusText and confirmedText at 0.
        this.setStatus(status);
        this.setConfirmed_status(confirmedStatus);
    }

    public Integer getCategory() {
        return category;
    }

    public String getNotification_title() {
        return notification_title;
    }

    public boolean isIs_own() {
        return is_own;
    }

    public int getDanger_level() {
        return danger_level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getPoint_lat() {
        return point_lat;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * After assigning the latitude, setLocation() writes both coordinates back from the current
     * pair, so the net change is just this one field.
     */
    public void setPoint_lat(double point_lat) {
        this.point_lat = point_lat;
        setLocation(new LatLng(point_lat, point_lng));
    }

    public double getPoint_lng() {
        return point_lng;
    }

    public void setPoint_lng(double point_lng) {
        this.point_lng = point_lng;
        setLocation(new LatLng(point_lat, point_lng));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds a new LatLng from the two stored doubles on every call; the ticket keeps no LatLng
     * object of its own.
     */
    public LatLng getLocation() {
        return new LatLng(point_lat, point_lng);
    }

    public void setLocation(LatLng location) {
        this.point_lat = location.latitude;
        this.point_lng = location.longitude;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public int getNotification_level() {
        return notification_level;
    }

    public void setNotification_level(int notification_level) {
        this.notification_level = notification_level;
    }

    /**
     * Wraps a single road-sign URL string and adds nothing else but toString().
     */
    public static class TicketRestrictionRoadSigns implements Serializable {
        private String url;

        public TicketRestrictionRoadSigns(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return  this.getClass().getSimpleName() + " url: " + url;
        }
    }

    /**
     * Uses raw Comparable, so compareTo accepts any Object. Items are ordered by ascending
     * timestamp, and anything that is not a TicketActivity compares as equal.
     */
    public static class TicketActivity implements Serializable, Comparable {
        private Integer timestamp;
        private boolean is_internal;
        private String title;
        private String message;

        public TicketActivity(int timestamp, boolean isInternal, String title, String message) {
            this.timestamp = timestamp;
            this.is_internal = isInternal;
            this.title = title;
            this.message = message;
        }

        @Override
        public String toString() {
            return "timestamp: " + timestamp + "\nis_internal: " + is_internal + "\ntitle: " + title + "\nmessage: " + message;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public boolean isIs_internal() {
            return is_internal;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public int compareTo(Object o) {
            int compareTimeStamp = 0;
            if (o instanceof TicketActivity) {
                // The other side's getTimestamp() unboxes to int and is reboxed for
                // Integer.compareTo. For example, 100 against 250 gives a negative result, so 100
                // sorts first.
                compareTimeStamp = this.timestamp.compareTo(((TicketActivity) o).getTimestamp());
            }
            return compareTimeStamp;
        }
    }


    @Override
    public String toString() {
        // Each collection count falls back to 0 when the list, or TicketPhotos and its inner list,
        // is null, so logging a partly loaded ticket does not throw.
        return "Ticket id: " + id +
                "\nLat: " + point_lat +
                "\nLng: " + point_lng +
                "\ntitle: " + title +
                "\ndescription: " + description +
                "\nImage: " + ((photo != null) ? photo.toString() : "") +
                "\nRating positive: " + rating_positive +
                "\nnotification level: " + notification_level +
                "\ncategory level: " + category +
                "\nRating negative: " + rating_negative +
                "\n status " + status +
                "\n confirmed_status " + confirmed_status +
                "\n comments count " + ((ticketComments != null) ? ticketComments.size() : 0) +
                "\n photos count " + ((ticketPhotos != null && ticketPhotos.getPhotos() != null) ? ticketPhotos.getPhotos().size() : 0) +
                "\n activity log count " + ((ticketActivityLog != null) ? ticketActivityLog.size() : 0) +
                "\n road restriction signs count " + ((ticketRestrictionRoadSigns != null) ? ticketRestrictionRoadSigns.size() : 0) +
                "\nnotification radius: " + notification_radius;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;

        // Only codes 1 to 4 pick a resource. Any other code updates status but leaves statusText
        // as it was, for example setStatus(3) then setStatus(9) still reports the closed text.
        switch (status) {
            case 1:
                this.statusText = R.string.ticket_status_open;
                break;
            case 2:
                this.statusText = R.string.ticket_status_in_progress;
                break;
            case 3:
                this.statusText = R.string.ticket_status_closed;
                break;
            case 4:
                this.statusText = R.string.ticket_status_abandoned;
                break;
        }
    }

    public int getConfirmed_status() {
        return confirmed_status;
    }

    public void setConfirmed_status(int confirmed_status) {
        this.confirmed_status = confirmed_status;

        // Covers codes 1 to 3 only. Other values change confirmed_status but keep the previous
        // confirmedText, which is 0 on a fresh ticket.
        switch (confirmed_status) {
            case 1:
                this.confirmedText = R.string.ticket_status_to_be_confirmed;
                break;
            case 2:
                this.confirmedText = R.string.ticket_status_real;
                break;
            case 3:
                this.confirmedText = R.string.ticket_status_fake;
                break;
        }
    }

    public int getConfirmedText() {
        return this.confirmedText;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getRating_positive() {
        return rating_positive;
    }

    public void setRating_positive(int rating_positive) {
        this.rating_positive = rating_positive;
    }

    public int getRating_negative() {
        return rating_negative;
    }

    public void setRating_negative(int rating_negative) {
        this.rating_negative = rating_negative;
    }

    public ArrayList<TicketComment> getTicketComments() {
        return ticketComments;
    }

    public void setTicketComments(ArrayList<TicketComment> ticketComments) {
        this.ticketComments = ticketComments;
    }

    public TicketPhotos getTicketPhotos() {
        return ticketPhotos;
    }

    public void setTicketPhotos(TicketPhotos ticketPhotos) {
        this.ticketPhotos = ticketPhotos;
    }

    public int getStatusText() {
        return statusText;
    }

    /**
     * Inside Ticket, the simple name TicketComment resolves to this nested class, not to the
     * top-level TicketComment in the same package. The field ticketComments therefore holds these
     * objects.
     */
    public static class TicketComment implements Serializable {
        private int timestamp;
        private String text;
        private String userName;
        private String userDepartmentInfo;
        private boolean isOwnComment;
        private int userColor;

        public TicketComment(int timestamp, String text, String userName, String userDepartmentInfo, boolean isOwnComment, int userColor) {
            this.timestamp = timestamp;
            this.text = text;
            this.userName = userName;
            this.userDepartmentInfo = userDepartmentInfo;
            this.isOwnComment = isOwnComment;
            this.userColor = userColor;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public String getText() {
            return text;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserDepartmentInfo() {
            return userDepartmentInfo;
        }

        public int getUserColor() {
            return userColor;
        }

        public boolean isOwnComment() {
            return isOwnComment;
        }

        @Override
        public String toString() {
            return "ticket comment: " + "\n Text: " + text + "\nuser name: " + userName + "\nuser department: " + userDepartmentInfo + "\n is own comment: " + isOwnComment
                    + "\n timestamp: " + timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (! (o instanceof TicketComment)) {
                return false;
            }
            TicketComment other = (TicketComment)o;
            return this.timestamp == other.timestamp && this.userName.equals(other.userName)
                    && this.text.equals(other.text);
        }
        
    }

    /**
     * Holds photo strings plus a timestamp passed in separately. mostRecentTimestamp is stored as
     * given and is never recomputed from the list.
     */
    public static class TicketPhotos implements Serializable {
        private ArrayList<String> photos;
        private int mostRecentTimestamp;

        public TicketPhotos (ArrayList<String> photos, int mostRecentTimestamp) {
            this.photos = photos;
            this.mostRecentTimestamp = mostRecentTimestamp;
        }

        public ArrayList<String> getPhotos() {
            return photos;
        }

        public void setPhotos(ArrayList<String> photos) {
            this.photos = photos;
        }

        public void setMostRecentTimestamp(int mostRecentTimestamp) {
            this.mostRecentTimestamp = mostRecentTimestamp;
        }

        public int getMostRecentTimestamp() {
            return mostRecentTimestamp;
        }

        @Override
        public String toString() {
            // Calls photos.toString() directly, so it needs a non-null list, unlike the
            // null-checked count in Ticket.toString().
            return "\nphotos: " + this.photos.toString() + "\n most recent photo timestamp: " + mostRecentTimestamp;
        }
    }

    public ArrayList<TicketActivity> getTicketActivityLog() { return ticketActivityLog; }

    public void setTicketActivityLog(ArrayList<TicketActivity> ticketActivityLog) {
        this.ticketActivityLog = ticketActivityLog;
    }

    public ArrayList<TicketRestrictionRoadSigns> getTicketRestrictionRoadSigns() {
        return ticketRestrictionRoadSigns;
    }

    public void setTicketRestrictionRoadSigns(ArrayList<TicketRestrictionRoadSigns> ticketRestrictionRoadSigns) {
        this.ticketRestrictionRoadSigns = ticketRestrictionRoadSigns;
    }

    public Float getNotificationRadius () {
        return this.notification_radius;
    }
}
