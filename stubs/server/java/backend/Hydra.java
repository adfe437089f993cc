// Replacement for the app's back end, HYDRA part (/roads/*, /services/*); not the real server.
package backend;

import backend.LimaServer.Ambulance;
import backend.LimaServer.Part;
import backend.LimaServer.Req;
import backend.LimaServer.Upload;
import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static backend.LimaServer.*;

/**
 * Road closures and passages (seed data), ambulance requests with a simulated operator, the
 * vehicles catalogue and the log upload. Called with LimaServer.class locked.
 */
public class Hydra {

    /** Milliseconds from a request until the operator accepts it. Tests may shorten it. */
    public static long ACCEPT_DELAY_MS = 5000;
    /** Milliseconds from acceptance until the ambulance leaves and time_left counts down. */
    public static long DISPATCH_DELAY_MS = 5000;
    /** When set, ambulance requests are refused with this error (the operator centre is down). Tests may set it. */
    public static String REQUEST_ERROR = null;
    /** Where the ambulances leave from (Sofia emergency centre). */
    public static double BASE_LAT = 42.6935, BASE_LNG = 23.3105;
    /** Requests farther than this from the base are declined by the operator. */
    public static double RANGE_KM = 450;
    static final double AMBULANCE_KMH = 60;

    /** Seed data, read from LimaServer.DATA_DIR. */
    public static List<Map<String, Object>> closures;
    public static List<Map<String, Object>> passages;
    public static Map<String, Object> vehicles;

    static void loadSeedData() throws IOException {
        if (closures != null) return;
        closures = JSON.readValue(new File(DATA_DIR, "closures.json"), new TypeReference<List<Map<String, Object>>>() { });
        passages = JSON.readValue(new File(DATA_DIR, "passages.json"), new TypeReference<List<Map<String, Object>>>() { });
        vehicles = JSON.readValue(new File(DATA_DIR, "vehicles.json"), new TypeReference<Map<String, Object>>() { });
    }

    /** Runs the call for r.path; false if the path is unknown. */
    static boolean handle(Req r) {
        String p = r.path;
        if (p.equals("/roads/close/count")) count(r);
        else if (p.equals("/roads/close/search")) search(r);
        else if (p.equals("/roads/passages/get-list")) passages(r);
        else if (p.equals("/services/ambulances/request")) request(r);
        else if (p.equals("/services/ambulances/get")) get(r);
        else if (p.equals("/services/ambulances/cancel")) cancel(r);
        else if (p.equals("/services/misc/vehicles-catalog")) catalog(r);
        else return false;
        return true;
    }

    private static void count(Req r) {
        if (r.user() == null) return;
        int closedPassages = 0;
        for (Map<String, Object> p : passages) if (Boolean.TRUE.equals(p.get("is_closed"))) closedPassages++;
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("roads", applicable(r).size());
        res.put("passages", closedPassages);
        r.resp.put("results", res);
    }

    private static void search(Req r) {
        double[] from = latLng(r.get("cross_from")), to = latLng(r.get("cross_to"));
        if ((r.get("cross_from") != null || r.get("cross_to") != null) && (from == null || to == null)) {
            r.err.put("cross", "cross_from и cross_to се задават заедно, във вида lat_lng.");
            return;
        }
        double[] gps = latLng(r.get("gps_lat") + "_" + r.get("gps_lng"));
        Map<String, Object> results = new LinkedHashMap<>();
        for (Map<String, Object> c : applicable(r)) {
            List<List<double[]>> lines = lines(c.get("lines"));
            if (from != null) {
                double corridor = Math.max(15, 0.15 * Directions.km(from[0], from[1], to[0], to[1]));
                if (minDistance(lines, from, to) > corridor) continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(c);
            row.remove("lines");
            row.remove("hours_ago");
            int ts = now() - ((Number) c.get("hours_ago")).intValue() * 3600;
            row.put("timestamp", ts);
            row.put("timestamp_title", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(ts * 1000L)));
            row.put("coordinates", encoded(lines));
            if (c.get("detour") != null) row.put("detour", encoded(lines(c.get("detour"))));
            if (gps != null) {
                double km = minDistance(lines, gps, gps);
                row.put("distance", Math.round(km * 10) / 10.0);
                row.put("distance_title", String.format(Locale.US, "%.1f км", km));
            }
            results.put(String.valueOf(c.get("id")), row);
        }
        r.resp.put("results", results);
    }

    private static void passages(Req r) {
        Map<String, Object> res = new LinkedHashMap<>();
        for (Map<String, Object> p : passages) res.put(String.valueOf(p.get("id")), p);
        r.resp.put("passages", res);
    }

    /** The closures that apply to the vehicle_type sent (all of them without one). */
    private static List<Map<String, Object>> applicable(Req r) {
        String typeName = null;
        Object types = vehicles.get("vehicles_type");
        if (r.get("vehicle_type") != null) typeName = (String) ((Map<?, ?>) types).get(r.get("vehicle_type"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : closures) {
            boolean heavy = typeName != null && (typeName.startsWith("C") || typeName.startsWith("D"));
            if (typeName == null || Boolean.TRUE.equals(c.get(heavy ? "is_closed_for_trucks" : "is_closed_for_vehicles"))) {
                out.add(c);
            }
        }
        return out;
    }

    private static void request(Req r) {
        if (REQUEST_ERROR != null) {
            r.err.put("request", REQUEST_ERROR);
            return;
        }
        Ambulance a = new Ambulance();
        try {
            a.lat = Double.parseDouble(r.get("point_lat"));
            a.lng = Double.parseDouble(r.get("point_lng"));
        } catch (RuntimeException e) {
            r.err.put("point", "Липсва местоположение.");
            return;
        }
        a.id = ambulances.size() + 1;
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.name = r.get("name");
        a.identifyInfo = r.get("identify_info");
        a.requestedAt = System.currentTimeMillis();
        double km = Directions.km(BASE_LAT, BASE_LNG, a.lat, a.lng);
        a.travelSeconds = (int) Math.max(60, km / AMBULANCE_KMH * 3600);
        if (km > RANGE_KM) a.canceledReason = "Мястото е извън района на обслужване.";
        ambulances.put(a.token, a);
        r.resp.put("token", a.token);
        r.resp.put("ambulance_id", a.id);
    }

    private static void get(Req r) {
        Ambulance a = ambulance(r);
        if (a == null) return;
        long t = System.currentTimeMillis() - a.requestedAt;
        boolean decided = t >= ACCEPT_DELAY_MS;
        a.canceledByOperator = decided && a.canceledReason != null;
        boolean accepted = decided && !a.canceledByOperator;
        long onTheWay = t - ACCEPT_DELAY_MS - DISPATCH_DELAY_MS;
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("is_accepted", accepted);
        j.put("is_canceled_by_operator", a.canceledByOperator);
        j.put("canceled_reason", a.canceledByOperator ? a.canceledReason : null);
        j.put("time_left", accepted && onTheWay >= 0 ? Math.max(0, a.travelSeconds - (int) (onTheWay / 1000)) : 0);
        r.resp.put("ambulance", j);
    }

    private static void cancel(Req r) {
        Ambulance a = ambulance(r);
        if (a != null) a.canceledByUser = true;
    }

    private static Ambulance ambulance(Req r) {
        Ambulance a = ambulances.get(r.get("token"));
        if (a == null) r.err.put("token", "Няма такава заявка за линейка.");
        else if (a.canceledByUser) r.err.put("token", "Заявката за линейка е отменена.");
        return a == null || a.canceledByUser ? null : a;
    }

    private static void catalog(Req r) {
        if (r.user() == null) return;
        r.resp.put("vehicles", vehicles.get("vehicles"));
        r.resp.put("vehicles_type", vehicles.get("vehicles_type"));
    }

    /** Stores the uploaded log file: the first file part of a multipart body, or the raw body. */
    static Map<String, Object> push(HttpExchange ex, byte[] body) throws IOException {
        Upload u = new Upload();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            for (Part p : parseMultipart(type, body)) {
                if (u.data == null || (u.name == null && p.fileName != null)) {
                    u.name = p.fileName;
                    u.data = p.data;
                }
            }
        } else {
            u.name = parseForm(ex.getRequestURI().getRawQuery()).get("name");
            u.data = body;
        }
        Map<String, Object> resp = new LinkedHashMap<>(), err = new LinkedHashMap<>();
        if (u.data == null || u.data.length == 0) {
            err.put("file", "Няма качен файл.");
        } else {
            if (u.name == null) u.name = "upload-" + (logUploads.size() + 1);
            u.timestamp = now();
            logUploads.add(u);
            resp.put("name", u.name);
            resp.put("size", u.data.length);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response", resp);
        reply.put("errors", err);
        return reply;
    }

    /** "lat_lng" → {lat, lng}, or null. */
    private static double[] latLng(String s) {
        try {
            String[] p = s.split("_");
            return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<List<double[]>> lines(Object o) {
        List<List<double[]>> out = new ArrayList<>();
        for (List<List<Number>> line : (List<List<List<Number>>>) o) {
            List<double[]> pts = new ArrayList<>();
            for (List<Number> p : line) pts.add(new double[]{p.get(0).doubleValue(), p.get(1).doubleValue()});
            out.add(pts);
        }
        return out;
    }

    private static Map<String, Object> encoded(List<List<double[]>> lines) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < lines.size(); i++) m.put("" + i, Directions.encode(lines.get(i)));
        return m;
    }

    /** Least distance in km from any point of the lines to the segment a-b. */
    private static double minDistance(List<List<double[]>> lines, double[] a, double[] b) {
        double best = Double.MAX_VALUE;
        double kx = 111.32 * Math.cos(Math.toRadians(a[0])), ky = 110.57;
        double bx = (b[1] - a[1]) * kx, by = (b[0] - a[0]) * ky, len2 = bx * bx + by * by;
        for (List<double[]> line : lines) {
            for (double[] p : line) {
                double px = (p[1] - a[1]) * kx, py = (p[0] - a[0]) * ky;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
                best = Math.min(best, Math.hypot(px - t * bx, py - t * by));
            }
        }
        return best;
    }
}
