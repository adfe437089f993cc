package bg.api.lima.utils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * App-wide constants. The system property lima.server (a base URL such as http://127.0.0.1:8080)
 * points every host the app calls at one server; without it the public hosts are used.
 */
public class Constants {

    private static final String SERVER = System.getProperty("lima.server");

    /** User, ticket and rating API (/up/...); ApiCall's default base. */
    public static final String LIMA_ORION_API = SERVER == null ? "https://app.example/orion" : SERVER + "/orion";
    /** Roads, ambulances, vehicle catalogue and log upload API (/roads/..., /services/...). */
    public static final String LIMA_HYDRA_API = SERVER == null ? "https://app.example/hydra" : SERVER + "/hydra";
    /** Forgotten-password page, opened in the browser. */
    public static final String LIMA_LIBRA_FORGOTTEN_PASS_API_PATH = SERVER == null ? "https://lima.example/forgotten-password" : SERVER + "/forgotten-password";
    /** Directions web service base; "json?..." is appended. */
    public static final String DIRECTIONS_API = SERVER == null ? "https://maps.googleapis.com/maps/api/directions/" : SERVER + "/directions/";
    /** Road sign images base; "<density>/<SIGN_ID>.png" is appended. */
    public static final String ROAD_SIGNS_URL = SERVER == null ? "https://lima.example/signs/" : SERVER + "/signs/";
    /** Operator chat (socket.io) server: with lima.server, the same host on the next port. */
    public static final String CHAT_SERVER = SERVER == null ? "https://chat-server.example:443/" : chatServer(URI.create(SERVER));
    /** socket.io path option of the chat. */
    public static final String CHAT_SOCKET = "/socket.io";

    /** Ticket category of accident reports. */
    public static final int TICKETS_ACCIDENT_CATEGORY_ID = 5;
    /** Speed above which the vehicle counts as moving (18 km/h). */
    public static final float VEHICLE_MOVING_SPEED_THRESHOLD_M_S = 5f;
    /** Date and time of ticket comments and activity; UI thread only. */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_COMMENTS_AND_ACTIVITY = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);

    /** Vehicle shown on the tickets map; stored as its ordinal (0 car, 1 truck). */
    public enum DRIVING_MODE { CAR, TRUCK }

    private static String chatServer(URI server) {
        int port = server.getPort() < 0 ? ("https".equals(server.getScheme()) ? 443 : 80) : server.getPort();
        return server.getScheme() + "://" + server.getHost() + ":" + (port + 1) + "/";
    }
}
