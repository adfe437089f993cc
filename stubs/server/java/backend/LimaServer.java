// Replacement for the app's back end (ORION, HYDRA, Directions, sign images, chat); not the real server.
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The HTTP server and the state it holds. The app reaches it through the system property
 * lima.server = the base URL returned by start(); the chat listens on the next port.
 */
public class LimaServer {

    /** Seed data files: closures.json, passages.json, vehicles.json. */
    public static File DATA_DIR = new File(System.getProperty("lima.server.data", "stubs/server/data"));
    public static final ObjectMapper JSON = new ObjectMapper();

    public static String baseUrl;
    private static HttpServer http;

    // State; guarded by LimaServer.class.
    public static final Map<Integer, Account> users = new LinkedHashMap<>();
    /** user_token → user id; clear-token removes the entry. */
    public static final Map<String, Integer> sessions = new LinkedHashMap<>();
    /** add-notification-token calls: user_id, token, service, imei. */
    public static final List<Map<String, String>> notificationTokens = new ArrayList<>();
    public static final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    /** ticket id → (user id → +1 / -1). */
    public static final Map<Integer, Map<Integer, Integer>> ratings = new LinkedHashMap<>();
    /** ticket id → (user id → level 1..3). */
    public static final Map<Integer, Map<Integer, Integer>> subscriptions = new LinkedHashMap<>();
    /** Stored images (avatars, ticket photos), served at baseUrl + "/files/" + name. */
    public static final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Ambulance requests by token. */
    public static final Map<String, Ambulance> ambulances = new LinkedHashMap<>();
    /** Files posted to /hydra/services/data/push. */
    public static final List<Upload> logUploads = new ArrayList<>();

    /** A registered user. */
    public static class Account {
        public int id;
        public String email, password, firstName, lastName, phoneNumber, imei, avatar;
        /** The User.Info keys, as /up/users/me returns them. */
        public final Map<String, Object> info = new LinkedHashMap<>();
    }

    /** A ticket (citizen report). */
    public static class Ticket {
        public int id, ownerId, timestamp, status = 1, confirmedStatus = 1, photosTimestamp;
        public double lat, lng;
        public String title, description;
        /** Set by an operator: the category (null, or the accident category) and the restriction signs ({url}). */
        public Integer category;
        public final List<Map<String, Object>> signs = new ArrayList<>();
        public final List<String> photos = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();
        public final List<Map<String, Object>> activity = new ArrayList<>();
    }

    /** A ticket comment. */
    public static class Comment {
        public int userId, timestamp;
        public String text;
    }

    /** An ambulance request; its operator side is computed from the times. */
    public static class Ambulance {
        public int id;
        public String token, name, identifyInfo, canceledReason;
        public double lat, lng;
        public long requestedAt;
        public int travelSeconds;
        public boolean canceledByUser, canceledByOperator;
    }

    /** An uploaded log file. */
    public static class Upload {
        public String name;
        public byte[] data;
        public int timestamp;
    }

    /** One API call: its form fields, and the reply being built. */
    static class Req {
        String path;
        Map<String, String> f;
        final Map<String, Object> resp = new LinkedHashMap<>();
        final Map<String, Object> err = new LinkedHashMap<>();

        String get(String k) {
            return f.get(k);
        }

        /** The caller's account from user_token, or null with an error added. */
        Account user() {
            Integer id = sessions.get(f.get("user_token"));
            if (id == null) {
                err.put("user_token", "Невалидна или изтекла сесия. Влезте отново.");
                return null;
            }
            return users.get(id);
        }

        /** The int after the last "/" of the path, or null with an error added. */
        Integer pathId() {
            try {
                return Integer.valueOf(path.substring(path.lastIndexOf('/') + 1));
            } catch (NumberFormatException e) {
                err.put("id", "Невалиден номер.");
                return null;
            }
        }
    }

    /** Starts HTTP on a free port P and the chat on P+1, once; returns the base URL. */
    public static synchronized String start() {
        for (int attempt = 0; baseUrl == null; attempt++) {
            try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
                probe.close();
                startOn(probe.getLocalPort());
            } catch (Exception e) {
                stop();
                if (attempt > 20) throw new IllegalStateException("the back-end replacement did not start", e);
            }
        }
        return baseUrl;
    }

    private static void startOn(int port) throws IOException {
        Hydra.loadSeedData();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Chat.start(port + 1);
        http.createContext("/", LimaServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        baseUrl = "http://127.0.0.1:" + port;
    }

    /** Stops both servers; the state is kept. */
    public static synchronized void stop() {
        if (http != null) http.stop(0);
        Chat.stop();
        http = null;
        baseUrl = null;
    }

    /** Starts the servers (on the port given, or a free one) and prints the base URL. */
    public static void main(String[] args) throws IOException {
        if (args.length > 0) startOn(Integer.parseInt(args[0]));
        else start();
        System.out.println(baseUrl);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (LimaServer.class) {
                    data = files.get(path.substring(7));
                }
                send(ex, data == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg",
                        data == null ? new byte[0] : data);
            } else if (path.startsWith("/signs/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", signPng(path));
            } else if (path.equals("/forgotten-password")) {
                forgottenPassword(ex);
            } else if (path.startsWith("/directions/")) {
                Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
                sendJson(ex, 200, Directions.route(q.get("origin"), q.get("destination"),
                        "true".equals(q.get("alternatives"))));
            } else if (path.equals("/hydra/services/data/push")) {
                byte[] body = readBody(ex);
                synchronized (LimaServer.class) {
                    sendJson(ex, 200, Hydra.push(ex, body));
                }
            } else {
                api(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** ORION and HYDRA calls: form fields from the query and the body, the JSON envelope back. */
    private static void api(HttpExchange ex, String path) throws IOException {
        Req r = new Req();
        r.f = parseForm(ex.getRequestURI().getRawQuery());
        r.f.putAll(parseForm(new String(readBody(ex), StandardCharsets.UTF_8)));
        r.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        boolean known;
        synchronized (LimaServer.class) {
            if (r.path.startsWith("/orion/up/")) {
                r.path = r.path.substring(6);
                known = Orion.handle(r);
            } else if (r.path.startsWith("/hydra/roads/") || r.path.startsWith("/hydra/services/")) {
                r.path = r.path.substring(6);
                known = Hydra.handle(r);
            } else {
                known = false;
            }
        }
        if (!known) r.err.put("path", "Непознат адрес: " + path);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response", r.resp);
        reply.put("errors", r.err);
        sendJson(ex, known ? 200 : 404, reply);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Decodes a base64 image field (line breaks and spaces tolerated), stores it, returns its URL. */
    static String storeImage(String base64, String name) {
        byte[] data = Base64.getDecoder().decode(base64.replace(' ', '+').replaceAll("\\s", ""));
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        name += png ? ".png" : ".jpg";
        files.put(name, data);
        return baseUrl + "/files/" + name;
    }

    static void sendJson(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(o));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    /** A multipart/form-data part. */
    static class Part {
        String name, fileName;
        byte[] data;
    }

    static List<Part> parseMultipart(String type, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int b = type.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = headerParam(head, "name");
            p.fileName = headerParam(head, "filename");
            int end = next - 2;
            p.data = new byte[Math.max(0, end - headEnd - 4)];
            System.arraycopy(body, headEnd + 4, p.data, 0, p.data.length);
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] x, int from) {
        outer:
        for (int i = from; i <= a.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void forgottenPassword(HttpExchange ex) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Забравена парола</title></head>"
                + "<body><h1>Забравена парола</h1></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A square PNG, one colour taken from the sign id, sized by the screen-type folder. */
    static byte[] signPng(String path) throws IOException {
        String[] seg = path.split("/");
        int size = seg[2].equals("xxhdpi") ? 96 : seg[2].equals("xhdpi") ? 64 : seg[2].equals("hdpi") ? 48 : 32;
        int h = seg[seg.length - 1].hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean border = x < 3 || y < 3 || x >= size - 3 || y >= size - 3;
                raw.write(border ? 200 : h & 0xff);
                raw.write(border ? 0 : (h >> 8) & 0xff);
                raw.write(border ? 0 : (h >> 16) & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The name shown for a user: "First Last". */
    static String fullName(Account a) {
        return (a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName);
    }
}
