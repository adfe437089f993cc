// Replacement for the app's back end, the Directions web service part; not the real server.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes in the Google Directions JSON shape, computed along the great circle between origin
 * and destination; with alternatives, a second route bends through a point off the middle.
 */
public class Directions {

    /** Average speed used for durations. */
    public static double KMH = 70;

    /** The reply for "origin=lat,lng&destination=lat,lng". */
    static Map<String, Object> route(String origin, String destination, boolean alternatives) {
        Map<String, Object> reply = new LinkedHashMap<>();
        double[] a = parse(origin), b = parse(destination);
        List<Object> routes = new ArrayList<>();
        // Only "lat,lng" pairs are accepted here, so a place name or street address gives
        // INVALID_REQUEST in this stub, unlike the real Directions service, which geocodes such
        // text.
        if (a == null || b == null) {
            reply.put("error_message", "origin and destination must be lat,lng");
            reply.put("status", "INVALID_REQUEST");
            reply.put("routes", routes);
            return reply;
        }
        // The real service routes along roads; this stub follows the great circle between the
        // points and gives a fixed summary instead of road names.
        routes.add(routeJson("Пряк маршрут", Arrays.asList(a, b)));
        if (alternatives && km(a[0], a[1], b[0], b[1]) > 1) {
            double[] mid = arc(a, b, 2).get(1);
            double off = 0.15;
            double[] via = {mid[0] - (b[1] - a[1]) * off, mid[1] + (b[0] - a[0]) * off};
            routes.add(routeJson("Алтернативен маршрут", Arrays.asList(a, via, b)));
        }
        // This list stays empty, whereas the real service returns one entry per waypoint.
        reply.put("geocoded_waypoints", new ArrayList<>());
        reply.put("routes", routes);
        reply.put("status", "OK");
        return reply;
    }

    private static Map<String, Object> routeJson(String summary, List<double[]> stops) {
        List<Object> steps = new ArrayList<>();
        List<double[]> all = new ArrayList<>();
        int meters = 0, seconds = 0;
        for (int i = 0; i + 1 < stops.size(); i++) {
            double[] s = stops.get(i), e = stops.get(i + 1);
            double km = km(s[0], s[1], e[0], e[1]);
            List<double[]> pts = arc(s, e, Math.max(1, Math.min(200, (int) (km / 2))));
            all.addAll(all.isEmpty() ? pts : pts.subList(1, pts.size()));
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("distance", distance((int) Math.round(km * 1000)));
            step.put("duration", duration(seconds(km)));
            step.put("start_location", loc(s));
            step.put("end_location", loc(e));
            step.put("html_instructions", "Продължете към " + address(e));
            step.put("polyline", points(pts));
            step.put("travel_mode", "DRIVING");
            steps.add(step);
            meters += (int) Math.round(km * 1000);
            seconds += seconds(km);
        }
        double[] a = stops.get(0), b = stops.get(stops.size() - 1);
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", distance(meters));
        leg.put("duration", duration(seconds));
        // These addresses are a nearby name from the place list or raw coordinates, unlike the
        // real service, which returns geocoded street addresses.
        leg.put("start_address", address(a));
        leg.put("end_address", address(b));
        leg.put("start_location", loc(a));
        leg.put("end_location", loc(b));
        leg.put("steps", steps);
        double n = -90, s = 90, e = -180, w = 180;
        for (double[] p : all) {
            n = Math.max(n, p[0]);
            s = Math.min(s, p[0]);
            e = Math.max(e, p[1]);
            w = Math.min(w, p[1]);
        }
        Map<String, Object> bounds = new LinkedHashMap<>();
        bounds.put("northeast", loc(new double[]{n, e}));
        bounds.put("southwest", loc(new double[]{s, w}));
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("bounds", bounds);
        route.put("legs", Arrays.asList(leg));
        route.put("overview_polyline", points(all));
        route.put("summary", summary);
        return route;
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** n+1 points along the great circle from a to b. */
    private static List<double[]> arc(double[] a, double[] b, int n) {
        List<double[]> pts = new ArrayList<>();
        double p1 = Math.toRadians(a[0]), l1 = Math.toRadians(a[1]), p2 = Math.toRadians(b[0]), l2 = Math.toRadians(b[1]);
        double d = km(a[0], a[1], b[0], b[1]) / 6371.0088;
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            if (d < 1e-9) {
                pts.add(a);
                continue;
            }
            double x1 = Math.sin((1 - f) * d) / Math.sin(d), x2 = Math.sin(f * d) / Math.sin(d);
            double x = x1 * Math.cos(p1) * Math.cos(l1) + x2 * Math.cos(p2) * Math.cos(l2);
            double y = x1 * Math.cos(p1) * Math.sin(l1) + x2 * Math.cos(p2) * Math.sin(l2);
            double z = x1 * Math.sin(p1) + x2 * Math.sin(p2);
            pts.add(new double[]{Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x))});
        }
        return pts;
    }

    /** Google's encoded-polyline format, 1e5 precision. */
    public static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /**
     * Durations come from the fixed average speed KMH alone, with no road or traffic data.
     */
    private static int seconds(double km) {
        return (int) Math.round(km / KMH * 3600);
    }

    private static Map<String, Object> points(List<double[]> pts) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("points", encode(pts));
        return m;
    }

    private static Map<String, Object> distance(int m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("text", m < 1000 ? m + " m" : m < 10000 ? String.format(Locale.US, "%.1f km", m / 1000.0)
                : Math.round(m / 1000.0) + " km");
        j.put("value", m);
        return j;
    }

    private static Map<String, Object> duration(int s) {
        int min = Math.max(1, (int) Math.round(s / 60.0)), h = min / 60;
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("text", (h > 0 ? h + (h == 1 ? " hour " : " hours ") : "") + (min % 60) + (min % 60 == 1 ? " min" : " mins"));
        j.put("value", s);
        return j;
    }

    private static Map<String, Object> loc(double[] p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("lat", p[0]);
        m.put("lng", p[1]);
        return m;
    }

    /** The place list the Places stand-in ships (name,latitude,longitude). */
    public static File PLACES = new File(LimaServer.DATA_DIR, "../../gms/resources/places.csv");
    private static List<String[]> places;

    /** The nearest listed place within 20 km ("край" it when over 3 km away), else the coordinates. */
    static synchronized String address(double[] p) {
        if (places == null) {
            places = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(PLACES.toPath(), StandardCharsets.UTF_8)) places.add(line.split(","));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String best = null;
        double bestKm = 20;
        for (String[] pl : places) {
            try {
                double d = km(p[0], p[1], Double.parseDouble(pl[1]), Double.parseDouble(pl[2]));
                if (d < bestKm) {
                    bestKm = d;
                    best = bestKm > 3 ? "край " + pl[0] : pl[0];
                }
            } catch (RuntimeException header) {
                // the header line
            }
        }
        return best != null ? best : String.format(Locale.US, "%.5f, %.5f", p[0], p[1]);
    }

    private static double[] parse(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
