// Replacement for the app's back end, the operator chat over socket.io; not the real server.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;

import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Rooms named by md5(user_token): set_profile (acknowledged), join (history back as reply_all,
 * newest first), message (back to the whole room as reply). Operators post through say().
 */
public class Chat {

    /** The socket.io path, as Constants.CHAT_SOCKET. */
    public static String PATH = "/socket.io";
    /** Each room's messages, oldest first. */
    public static final Map<String, List<Map<String, Object>>> rooms = new LinkedHashMap<>();
    /** The last set_profile data per profile id. */
    public static final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();
    private static SocketIOServer server;

    static void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext(PATH);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer s = new SocketIOServer(config);
        s.addPingListener(client -> noopWhileUpgrading((NamespaceClient) client, 100));
        s.addEventListener("set_profile", Map.class, (client, data, ack) -> {
            synchronized (LimaServer.class) {
                profiles.put(String.valueOf(data.get("id")), data);
            }
            client.set("profile", data);
            if (ack.isAckRequested()) ack.sendAckData(Collections.singletonMap("status", true));
        });
        s.addEventListener("join", String.class, (client, room, ack) -> {
            client.joinRoom(room);
            List<Map<String, Object>> history;
            synchronized (LimaServer.class) {
                history = new ArrayList<>(room(room));
            }
            Collections.reverse(history);
            client.sendEvent("reply_all", history);
        });
        s.addEventListener("message", Map.class, (client, data, ack) -> {
            String text = data.get("text") == null ? "" : data.get("text").toString().trim();
            Map<?, ?> profile = client.get("profile");
            if (text.isEmpty() || data.get("room") == null) return;
            String name = profile == null ? "" : String.valueOf(profile.get("name"));
            String id = profile == null ? "" : String.valueOf(profile.get("id"));
            post(data.get("room").toString(), name, "", "", text, id);
        });
        try {
            s.start();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        server = s;
    }

    static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /**
     * The websocket upgrade: the client sends a probe ping there, reads the pong, then waits for
     * its open poll to end before it moves over. netty-socketio ends that poll with a single noop;
     * when the noop lands before the client has read the pong, the next poll never ends and the
     * client holds all it sends (join, messages). As engine.io, a noop every 100 ms (up to the
     * 10 s upgrade timeout) while the client still polls.
     */
    private static void noopWhileUpgrading(NamespaceClient client, int times) {
        if (times == 0 || client.getTransport() != Transport.POLLING) return;
        client.getBaseClient().send(new Packet(PacketType.NOOP), Transport.POLLING);
        GlobalEventExecutor.INSTANCE.schedule(() -> noopWhileUpgrading(client, times - 1), 100, TimeUnit.MILLISECONDS);
    }

    /** An operator message into a room; it shows on the left with "position / department". */
    public static void say(String room, String name, String position, String department, String text) {
        post(room, name, position, department, text, "operator");
    }

    /** The operator closes the room's chat: the app shows its dialog and finishes. */
    public static void close(String room) {
        server.getRoomOperations(room).sendEvent("deleted", Collections.singletonMap("status", true));
    }

    private static void post(String room, String name, String position, String department, String text, String userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("department_position", position);
        m.put("department_name", department);
        m.put("text", text);
        m.put("timestamp", LimaServer.now());
        m.put("user_id", userId);
        synchronized (LimaServer.class) {
            room(room).add(m);
        }
        server.getRoomOperations(room).sendEvent("reply", m);
    }

    private static List<Map<String, Object>> room(String room) {
        List<Map<String, Object>> l = rooms.get(room);
        if (l == null) rooms.put(room, l = new ArrayList<>());
        return l;
    }
}
