/*
 * Holds one ambulance request: the pickup point and user name given at creation, plus an id, token
 * and status that are filled in later through setters.
 */
package bg.api.lima.classes;

public class Ambulance {

    private int id;

    private String token;

    private double point_lat;

    private double point_lng;

    private String user_name;

    private int time_left;

    private boolean is_accepted;

    private boolean is_canceled;

    private int status;

    /**
     * Starts with id 0, an empty token, time_left and status of -1, and both flags false. No
     * setters exist for time_left, is_accepted or is_canceled, so they keep these values and
     * appear only in toString.
     */
    public Ambulance(double point_lat, double point_lng, String user_name) {
        this.point_lat = point_lat;
        this.point_lng = point_lng;
        this.user_name = user_name;
        this.id = 0;
        this.token = "";
        this.time_left = -1;
        this.is_accepted = false;
        this.is_canceled = false;
        this.status = -1;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getPoint_lat() {
        return this.point_lat;
    }

    public double getPoint_lng() {
        return point_lng;
    }

    public String getUser_name() {
        return user_name;
    }

    /**
     * Leaves out status, although it has a getter and a setter.
     */
    @Override
    public String toString() {
        return "Ambulance object: " +
                "\nid: " + id +
                "\ntoken: " + token +
                "\nname: " + user_name +
                "\npoint_lat: " + point_lat +
                "\npoint_lng: " + point_lng +
                "\nis_accept: " + is_accepted +
                "\nis_canceled: " + is_canceled +
                "\ntime_left: " + time_left + "\n";
    }
}
