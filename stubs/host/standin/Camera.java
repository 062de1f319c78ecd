// Stands in for the cameras (E1/L1/P1 devices): answers the app's MQTT topics for each seeded device and is the far end of the WebRTC data channel.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One MQTT client answering for every device of the seed file. It answers each request on the topic
 * named by the request's "source", from the topic family the request came on (the E1 screen uses
 * /acmecloud/acmevision/..., the other screens /jujiucloud/jujiuvision/...):
 * - /jujiucloud/wakeup/USN {command:"wakeup"} -> {type:"device_online"} on .../web/device-online-USN
 *   ({command:"status"} -> the same on its "response" topic);
 * - .../device/USN get_info -> {info:{batteryInfo:{level,status}}}; ota get_upgrade_info ->
 *   {signalType:"get_upgrade_info", info:{currentVersion, upgradeVersion, canUpgrade:true, updateLog}};
 * - webrtc_signal offer -> answer (one m-line per m-line of the offer, with a tcp a=candidate naming
 *   this session's data-channel port) and the same candidate as a candidate signal; hangup closes
 *   the session of that id.
 * The data channel is a TCP line protocol (see org.webrtc.DataChannel): every command is logged
 * "[camera] USN <- ..."; the camera sends its state {"resolution", "msg":{privacyMode, laser,
 * batteryInfo, backcharge (not E1)}} on open and after each change (resolution, laser/manualLaser,
 * backcharge). Return to dock ends after 3 s with the code of -Dstandin.backcharge: 0 (default,
 * docked: backcharge 0 and charging) or a failure code 3-6.
 */
public class Camera {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String WAKEUP = "/jujiucloud/wakeup/";
    private static final String[] FAMILIES = {"/jujiucloud/jujiuvision", "/acmecloud/acmevision"};

    private final String ip = System.getProperty("standin.ip", "127.0.0.1");
    private final Map<String, Device> devices = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every MQTT message and data-channel line is handled here, one at a time. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera");
        t.setDaemon(true);
        return t;
    });
    private MqttClient client;

    static class Device {
        String usn, type, version, resolution, laserMode;
        int level, status, backcharge;
        boolean laser, privacyMode;
        ScheduledFuture<?> docking;
        final Map<String, Session> sessions = new LinkedHashMap<>();
    }

    static class Session {
        final String id;
        final Device device;
        ServerSocket server;
        Socket socket;
        OutputStream out;

        Session(String id, Device device) {
            this.id = id;
            this.device = device;
        }
    }

    /** Connects to the broker and answers for every device of the seed file's "devices". */
    public static Camera start(String brokerUri, File seed) throws Exception {
        Camera camera = new Camera();
        JsonObject data = JsonParser.parseString(Files.readString(seed.toPath())).getAsJsonObject();
        for (JsonElement d : data.getAsJsonArray("devices")) camera.addDevice(d.getAsJsonObject());
        camera.connect(brokerUri);
        return camera;
    }

    /** Answers for one more device record (usn, type, version.linux, batteryInfo, capabilities.resolution). */
    public void addDevice(JsonObject d) {
        Device dev = new Device();
        dev.usn = d.get("usn").getAsString();
        dev.type = d.has("type") ? d.get("type").getAsString() : "P1";
        dev.version = d.has("version") && d.getAsJsonObject("version").has("linux")
                ? d.getAsJsonObject("version").get("linux").getAsString() : "1.0.0";
        JsonObject battery = d.has("batteryInfo") ? d.getAsJsonObject("batteryInfo") : new JsonObject();
        dev.level = battery.has("level") ? battery.get("level").getAsInt() : 4;
        dev.status = battery.has("status") ? battery.get("status").getAsInt() : 0;
        JsonArray res = d.has("capabilities") && d.getAsJsonObject("capabilities").has("resolution")
                ? d.getAsJsonObject("capabilities").getAsJsonArray("resolution") : new JsonArray();
        dev.resolution = res.size() > 0 ? res.get(0).getAsString() : "auto";
        devices.put(dev.usn, dev);
    }

    private void connect(String brokerUri) throws MqttException {
        client = new MqttClient(brokerUri, "standin-camera-" + UUID.randomUUID(), new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                post(Camera.this::subscribe);
            }

            @Override
            public void connectionLost(Throwable cause) {
                System.out.println("[camera] broker connection lost: " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                post(() -> onMqtt(topic, text));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        client.connect(options);
        System.out.println("[camera] connected to " + brokerUri + " for " + devices.size() + " devices");
    }

    private void subscribe() {
        try {
            client.subscribe(new String[]{WAKEUP + "+", FAMILIES[0] + "/device/+", FAMILIES[1] + "/device/+"}, new int[]{1, 1, 1});
        } catch (MqttException e) {
            System.out.println("[camera] subscribe failed: " + e);
        }
    }

    /** Disconnects (every device then looks offline) and closes every data channel. */
    public void stop() {
        if (worker.isShutdown()) return;
        try {
            worker.submit(() -> {
                synchronized (devices) {
                    for (Device d : devices.values()) {
                        for (Session s : new ArrayList<>(d.sessions.values())) close(s);
                    }
                }
                try {
                    if (client.isConnected()) client.disconnect();
                    client.close();
                } catch (MqttException e) {
                    System.out.println("[camera] disconnect: " + e);
                }
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.out.println("[camera] stop: " + e);
        }
        worker.shutdownNow();
        System.out.println("[camera] stopped");
    }

    /** The privacy switch (set in the app's web settings) changed on the device: reported on its open channels. */
    public void setPrivacyMode(String usn, boolean on) {
        post(() -> {
            Device d = devices.get(usn);
            if (d == null) return;
            d.privacyMode = on;
            report(d);
        });
    }

    /** The battery changed (status 0 discharging, 1 charging, 2 charged): reported on its open channels and in get_info. */
    public void setBattery(String usn, int level, int status) {
        post(() -> {
            Device d = devices.get(usn);
            if (d == null) return;
            d.level = level;
            d.status = status;
            report(d);
        });
    }

    // ---- MQTT ----

    private void onMqtt(String topic, String text) {
        System.out.println("[camera] mqtt " + topic + " <- " + text);
        String usn = topic.substring(topic.lastIndexOf('/') + 1);
        Device d = devices.get(usn);
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (d == null) return;
        String family = topic.startsWith(FAMILIES[1]) ? FAMILIES[1] : FAMILIES[0];
        String self = family + "/device/" + usn;
        String source = str(m, "source");
        String subtype = str(m, "subtype");
        if (topic.startsWith(WAKEUP)) {
            String online = FAMILIES[0] + "/web/device-online-" + usn;
            JsonObject reply = obj("type", "device_online", "usn", usn, "source", FAMILIES[0] + "/device/" + usn,
                    "timestamp", System.currentTimeMillis());
            if ("status".equals(str(m, "command"))) {
                if (m.has("requestId")) reply.add("requestId", m.get("requestId"));
                publish(m.has("response") ? str(m, "response") : online, reply);
            } else {
                publish(online, reply);
            }
        } else if (source == null) {
            return;
        } else if ("get_info".equals(subtype)) {
            JsonObject info = obj("batteryInfo", obj("level", d.level, "status", d.status));
            publish(source, obj("type", "command_signal", "subtype", "get_info", "source", self, "destination", source,
                    "timestamp", System.currentTimeMillis(), "info", info));
        } else if ("get_upgrade_info".equals(subtype)) {
            String[] v = d.version.split("\\.");
            v[v.length - 1] = String.valueOf(Integer.parseInt(v[v.length - 1]) + 1);
            JsonObject log = obj("zh-Hans-CN", "1. 优化激光逗宠的稳定性；2. 修复夜视画面偏暗的问题",
                    "en-US", "1. Steadier laser play; 2. Brighter night vision");
            // updateLog is a JSON text inside a JSON string, as the screens unwrap it.
            JsonObject info = obj("currentVersion", d.version, "upgradeVersion", String.join(".", v), "canUpgrade", true,
                    "updateLog", GSON.toJson(GSON.toJson(log)));
            publish(source, obj("type", "ota_signal", "subtype", "get_upgrade_info", "signalType", "get_upgrade_info",
                    "source", self, "destination", source, "timestamp", System.currentTimeMillis(), "info", info));
        } else if ("offer".equals(subtype) && m.has("offer")) {
            offer(d, m, self, source);
        } else if ("hangup".equals(subtype)) {
            Session s = d.sessions.get(str(m, "id"));
            if (s != null) close(s);
        }
    }

    private void offer(Device d, JsonObject m, String self, String source) {
        String id = m.has("id") ? str(m, "id") : UUID.randomUUID().toString();
        Session old = d.sessions.get(id);
        if (old != null) close(old);
        Session s = new Session(id, d);
        try {
            s.server = new ServerSocket();
            s.server.bind(new InetSocketAddress(ip, 0));
            s.server.setSoTimeout(60000);
        } catch (IOException e) {
            System.out.println("[camera] " + d.usn + " no data-channel port: " + e);
            return;
        }
        d.sessions.put(id, s);
        Thread accept = new Thread(() -> accept(s), "camera-accept-" + d.usn);
        accept.setDaemon(true);
        accept.start();
        // This candidate names a plain TCP listener that reads and writes lines. It answers no
        // STUN connectivity checks and runs no DTLS or SCTP, unlike the candidates of a WebRTC
        // endpoint, so only a peer that speaks this line protocol can use it.
        String candidate = "candidate:1 1 tcp 2122260223 " + ip + " " + s.server.getLocalPort() + " typ host";
        String sdp = answer(m.getAsJsonObject("offer").get("sdp").getAsString(), candidate);
        long now = System.currentTimeMillis();
        publish(source, obj("type", "webrtc_signal", "subtype", "answer", "id", id, "source", self, "destination", source,
                "timestamp", now, "answer", obj("type", "answer", "sdp", sdp)));
        publish(source, obj("type", "webrtc_signal", "subtype", "candidate", "id", id, "source", self, "destination", source,
                "timestamp", now, "candidate", obj("sdpMid", "0", "sdpMLineIndex", 0, "candidate", candidate)));
    }

    /** One answer section per offer section, same kind, mid, payload and order; received-only media is sent. */
    private String answer(String offer, String candidate) {
        // The answer carries no a=fingerprint line, and its ice-ufrag and ice-pwd are never
        // checked. A standard WebRTC answer must carry the fingerprint of its DTLS certificate.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 " + ip + "\r\ns=-\r\nt=0 0\r\n");
        String ufrag = UUID.randomUUID().toString().substring(0, 4);
        String pwd = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        StringBuilder body = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                body.append(line).append("\r\nc=IN IP4 ").append(ip).append("\r\na=ice-ufrag:").append(ufrag)
                        .append("\r\na=ice-pwd:").append(pwd).append("\r\na=setup:active\r\n")
                        .append("a=").append(candidate).append("\r\n");
            } else if (line.startsWith("a=mid:")) {
                bundle.append(' ').append(line.substring(6));
                body.append(line).append("\r\n");
            } else if (line.equals("a=recvonly")) {
                body.append("a=sendonly\r\n");
            } else if (line.equals("a=sendrecv") || line.startsWith("a=rtpmap:") || line.equals("a=rtcp-mux")
                    || line.startsWith("a=sctp-port:")) {
                body.append(line).append("\r\n");
            }
        }
        return sdp.append(bundle).append("\r\n").append(body).toString();
    }

    private void publish(String topic, JsonObject message) {
        String text = GSON.toJson(message);
        System.out.println("[camera] mqtt " + topic + " -> " + text);
        try {
            client.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            System.out.println("[camera] publish " + topic + " failed: " + e);
        }
    }

    // ---- data channel ----

    private void accept(Session s) {
        Socket socket;
        try {
            socket = s.server.accept();
        } catch (IOException e) {
            post(() -> close(s));
            return;
        } finally {
            try {
                s.server.close();
            } catch (IOException e) {
                // already closed
            }
        }
        post(() -> opened(s, socket));
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String command = line;
                post(() -> onCommand(s, command));
            }
        } catch (IOException e) {
            // closed by either side
        }
        post(() -> close(s));
    }

    private void opened(Session s, Socket socket) {
        if (s.device.sessions.get(s.id) != s) {
            closeQuietly(socket);
            return;
        }
        try {
            s.out = socket.getOutputStream();
        } catch (IOException e) {
            closeQuietly(socket);
            return;
        }
        s.socket = socket;
        System.out.println("[camera] " + s.device.usn + " data channel open (" + s.id + ")");
        send(s, state(s.device));
    }

    private void onCommand(Session s, String line) {
        Device d = s.device;
        System.out.println("[camera] " + d.usn + " <- " + line);
        JsonObject c;
        try {
            c = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String subtype = str(c, "subtype");
        String platform = str(c, "platform");
        if ("resolution".equals(subtype) && c.has("resolution")) {
            d.resolution = str(c, "resolution");
            report(d);
        } else if ("platform".equals(subtype) && ("laser".equals(platform) || "manualLaser".equals(platform))) {
            // Choosing the running mode again switches the laser off; another mode switches it on.
            d.laser = !(d.laser && platform.equals(d.laserMode));
            d.laserMode = d.laser ? platform : null;
            report(d);
        } else if ("backcharge".equals(subtype) && c.has("backcharge")) {
            if (d.docking != null) d.docking.cancel(false);
            d.docking = null;
            d.backcharge = c.get("backcharge").getAsInt() == 1 ? 1 : 0;
            report(d);
            if (d.backcharge == 1) {
                int result = Integer.getInteger("standin.backcharge", 0);
                d.docking = worker.schedule(() -> docked(d, result), 3, TimeUnit.SECONDS);
            }
        }
    }

    private void docked(Device d, int result) {
        d.docking = null;
        if (d.backcharge != 1) return;
        if (result == 0) {
            d.status = d.level >= 4 ? 2 : 1;
        }
        d.backcharge = result;
        report(d);
        // A failure is told once; the camera is then idle again.
        d.backcharge = 0;
    }

    private JsonObject state(Device d) {
        JsonObject msg = obj("privacyMode", d.privacyMode, "laser", d.laser,
                "batteryInfo", obj("level", d.level, "status", d.status));
        if (!"E1".equals(d.type)) msg.addProperty("backcharge", d.backcharge);
        return obj("resolution", d.resolution, "msg", msg);
    }

    private void report(Device d) {
        JsonObject state = state(d);
        for (Session s : d.sessions.values()) send(s, state);
    }

    private void send(Session s, JsonObject message) {
        if (s.out == null) return;
        String text = GSON.toJson(message);
        System.out.println("[camera] " + s.device.usn + " -> " + text);
        try {
            s.out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            s.out.flush();
        } catch (IOException e) {
            close(s);
        }
    }

    private void close(Session s) {
        if (s.device.sessions.get(s.id) == s) {
            s.device.sessions.remove(s.id);
            System.out.println("[camera] " + s.device.usn + " session closed (" + s.id + ")");
        }
        closeQuietly(s.server);
        closeQuietly(s.socket);
        s.out = null;
    }

    /** Runs on the camera's thread; dropped once the camera is stopped. */
    private void post(Runnable task) {
        try {
            worker.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // stopped
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }
}
