// Stands in for the app's API server (server.cloud-api.example/api/web/...) and the log hosts' /api/upload.
package standin;

import static standin.Servers.obj;
import static standin.Servers.str;

import com.google.gson.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;
import javax.crypto.*;
import javax.crypto.spec.*;

class ApiStandIn implements Servers.Handler {
    private static final String WEB = "/api/web/";
    private static final Pattern DEVICE_BY_USN = Pattern.compile("device/paas/device/v2/device/([^/]+)/(batteryInfo|setBatteryInfo|condition)");
    private static final Pattern DEVICE_BY_ID = Pattern.compile("device/paas/device/v3/device/([^/]+)/(with-status)");
    private static final Pattern STS = Pattern.compile("ipc/saas/(camera-preview|cloud-storage|gallery)/v1/(memory/)?sts");
    /** The /usn routes that name the device by the "usn" query parameter, each with what it answers. */
    private static final Map<String, String> BY_USN_PARAM = Map.of(
            "device/paas/device/v2/device/usn/capabilities", "capabilities",
            "device/paas/device/v3/device/usn/is-online", "is-online",
            "device/paas/device/v3/device/usn/is-sleep", "is-sleep",
            "device/paas/webrtc-server/v1/server/usn", "ice");

    final Servers s;
    /** tempId -> {user, userTopic, exp} */
    final Map<String, JsonObject> tempIds = new HashMap<>();
    final List<JsonObject> logs = new ArrayList<>();
    private final byte[] turnSecret = Servers.token(20).getBytes(StandardCharsets.US_ASCII);

    ApiStandIn(Servers s) {
        this.s = s;
    }

    @Override
    public Servers.Resp handle(Servers.Req r) throws Exception {
        String m = r.method;
        if (r.host.startsWith("log.")) {
            if (!r.path.equals("/api/upload")) return error(404, "0-404", "no route " + r.path);
            if (!m.equals("POST")) return error(405, "0-405", m + " not allowed");
            JsonObject b = r.json();
            if (b == null || !b.has("log")) return error(400, "1-400", "log required");
            b.addProperty("receivedAt", System.currentTimeMillis());
            logs.add(b);
            System.out.println("[log] user " + str(b, "userId") + ": " + str(b, "log"));
            return data(new JsonObject());
        }
        if (!r.path.startsWith(WEB)) return error(404, "0-404", "no route " + r.path);
        JsonObject user = s.auth.userForBearer(r.header("Authorization"));
        if (user == null) return error(401, "8-401", "token missing, unknown or expired");
        String uid = str(user, "_id"), p = r.path.substring(WEB.length());
        boolean get = m.equals("GET");

        if (get && p.equals("profile/paas/user/v1/user/self")) return Servers.Resp.json(200, Servers.publicUser(user));
        if (get && p.equals("ipc/saas/pet/v1/list")) {
            JsonArray a = new JsonArray();
            for (JsonObject pet : s.pets) if (uid.equals(str(pet, "owner"))) a.add(pet.deepCopy());
            for (JsonElement pet : a) pet.getAsJsonObject().remove("owner");
            return data(a);
        }
        if (get && p.equals("device/paas/device/v2/device/available")) {
            JsonArray a = new JsonArray();
            for (JsonObject d : s.devices) if (visible(d, uid)) a.add(view(d, uid));
            return data(obj("list", a));
        }
        if (get && p.equals("device/paas/device/v2/device/all")) {
            String usn = r.q("usn");
            JsonArray a = new JsonArray();
            for (JsonObject d : s.devices) if (visible(d, uid) && (usn == null || usn.equals(str(d, "usn")))) a.add(full(d, uid));
            return data(a);
        }
        if (get && p.equals("device/paas/device/v2/getBySn")) {
            if (r.q("sn") == null) return error(400, "1-400", "sn required");
            JsonObject d = deviceBy("sn", r.q("sn"));
            return data(d == null ? JsonNull.INSTANCE : view(d, uid));
        }
        if (get && p.equals("device/paas/device/v2/is_exists")) {
            JsonObject d = deviceBy("sn", r.q("sn"));
            return data(new JsonPrimitive(d != null && uid.equals(str(d, "sub"))));
        }
        if (m.equals("PUT") && p.equals("device/paas/device/v3/sign-binding-data")) {
            JsonObject b = r.json();
            String topic = str(b, "userTopic");
            if (topic == null || topic.isEmpty()) return error(400, "1-400", "userTopic required");
            String tempId = Servers.hex(12);
            tempIds.put(tempId, obj("user", uid, "userTopic", topic, "exp", System.currentTimeMillis() + 600_000));
            return data(obj("tempId", tempId));
        }
        if (get && STS.matcher(p).matches()) return data(obj("credentials", s.oss.issue(uid, p)));
        if (get && p.equals("device-cloud/paas/notification/v1/me/partV2")) return notifications(uid, r);

        JsonObject d;
        String what;
        Matcher x;
        if ((x = DEVICE_BY_USN.matcher(p)).matches()) {
            d = deviceBy("usn", x.group(1));
            what = x.group(2);
        } else if ((x = DEVICE_BY_ID.matcher(p)).matches()) {
            d = deviceBy("_id", x.group(1));
            what = x.group(2);
        } else if (BY_USN_PARAM.containsKey(p)) {
            d = deviceBy("usn", r.q("usn"));
            what = BY_USN_PARAM.get(p);
        } else {
            return error(404, "0-404", "no route " + m + " " + p);
        }
        if (!m.equals(what.equals("setBatteryInfo") ? "POST" : "GET")) return error(405, "0-405", m + " not allowed");
        if (d == null || !visible(d, uid)) return error(404, "3-404", "device not found");
        String usn = str(d, "usn");
        switch (what) {
            case "batteryInfo":
                return data(d.has("batteryInfo") ? d.get("batteryInfo") : new JsonObject());
            case "setBatteryInfo": {
                JsonObject b = r.json();
                if (b == null || !b.has("level") || !b.has("status")) return error(400, "1-400", "level and status required");
                JsonObject bi = obj("level", b.get("level").getAsInt(), "status", b.get("status").getAsInt(), "updatedAt", Servers.iso(System.currentTimeMillis()));
                d.add("batteryInfo", bi);
                return data(bi);
            }
            case "condition":
                return data(obj("usn", usn, "condition", d.has("condition") ? d.get("condition").getAsInt() : 0));
            case "with-status":
                return data(full(d, uid));
            case "capabilities":
                return data(obj("usn", usn, "capabilities", d.has("capabilities") ? d.get("capabilities") : new JsonObject()));
            case "is-online":
                return data(obj("usn", usn, "isOnline", d.has("online") && d.get("online").getAsBoolean()));
            case "is-sleep":
                return data(obj("usn", usn, "isSleep", d.has("sleep") && d.get("sleep").getAsBoolean()));
            default:
                return data(iceServers(uid));
        }
    }

    /** TURN REST style credentials for the user: "<expiry>:<user id>" signed with the server's secret. */
    private JsonObject iceServers(String uid) throws Exception {
        long ttl = 86400, exp = System.currentTimeMillis() / 1000 + ttl;
        String name = exp + ":" + uid;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
        JsonArray urls = new JsonArray(), list = new JsonArray();
        urls.add("stun:127.0.0.1:3478");
        urls.add("turn:127.0.0.1:3478?transport=udp");
        if (Boolean.getBoolean("standin.ice.stun")) { // -Dstandin.ice.stun: a plain STUN entry (no username, credential) first
            JsonArray stun = new JsonArray();
            stun.add("stun:127.0.0.1:3478");
            list.add(obj("urls", stun));
        }
        list.add(obj("urls", urls, "username", name, "credential", Base64.getEncoder().encodeToString(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)))));
        return obj("iceServers", list, "ttl", ttl);
    }

    private Servers.Resp notifications(String uid, Servers.Req r) {
        Set<String> usns = new HashSet<>();
        for (JsonObject d : s.devices) if (visible(d, uid)) usns.add(str(d, "usn"));
        String before = r.q("lastCreatedAt");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject n : s.notifications)
            if (usns.contains(str(n, "usn")) && (before == null || str(n, "createdAt").compareTo(before) < 0)) l.add(n);
        l.sort(Comparator.comparing((JsonObject n) -> str(n, "createdAt")).reversed());
        int limit = r.q("limit") == null ? 20 : Integer.parseInt(r.q("limit"));
        JsonArray list = new JsonArray();
        for (JsonObject n : l.subList(0, Math.min(limit, l.size()))) list.add(n);
        return data(obj("count", l.size(), "isTruncated", l.size() > limit,
                "lastCreatedAt", list.size() == 0 ? null : str(list.get(list.size() - 1).getAsJsonObject(), "createdAt"), "list", list));
    }

    /** Binds the camera that joined with tempId to that ticket's user, adding it to the platform when new. */
    String registerCamera(String tempId, String sn, String type) {
        JsonObject t = tempIds.get(tempId);
        if (t == null || t.get("exp").getAsLong() < System.currentTimeMillis()) throw new IllegalArgumentException("unknown or expired tempId " + tempId);
        String uid = str(t, "user");
        JsonObject d = deviceBy("sn", sn);
        if (d != null && str(d, "sub") != null && !uid.equals(str(d, "sub")))
            throw new IllegalStateException(sn + " is bound to another user");
        if (d == null) {
            d = obj("_id", Servers.hex(12), "usn", Servers.hex(8).toUpperCase(), "sn", sn, "type", type,
                    "desc", type + "-" + sn.substring(Math.max(0, sn.length() - 4)), "createdAt", Servers.iso(System.currentTimeMillis()));
            // A new camera of a known type reports that type's firmware and capabilities.
            JsonObject same = deviceBy("type", type);
            d.add("version", same != null && same.has("version") ? same.get("version").deepCopy() : new JsonObject());
            d.add("capabilities", same != null && same.has("capabilities") ? same.get("capabilities").deepCopy() : new JsonObject());
            s.devices.add(d);
        }
        d.addProperty("sub", uid);
        d.add("shares", new JsonArray());
        d.addProperty("online", true);
        d.addProperty("sleep", false);
        d.addProperty("condition", 0);
        d.addProperty("updatedAt", Servers.iso(System.currentTimeMillis()));
        System.out.println("[api] camera " + sn + " (" + type + ") bound to user " + uid + " as usn " + str(d, "usn"));
        return str(d, "usn");
    }

    JsonObject deviceBy(String field, String value) {
        for (JsonObject d : s.devices) if (value != null && value.equals(str(d, field))) return d;
        return null;
    }

    /** The owner's devices and those shared with the user. */
    private static boolean visible(JsonObject d, String uid) {
        return uid.equals(str(d, "sub")) || share(d, uid) != null;
    }

    private static JsonObject share(JsonObject d, String uid) {
        if (d.has("shares"))
            for (JsonElement e : d.getAsJsonArray("shares")) if (uid.equals(str(e.getAsJsonObject(), "user"))) return e.getAsJsonObject();
        return null;
    }

    /** The device record as the lists give it; shares holds only the asking user's own share (with its permission). */
    private static JsonObject view(JsonObject d, String uid) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"_id", "usn", "sn", "type", "desc", "sub"}) if (d.has(k)) o.add(k, d.get(k));
        addShares(o, d, uid);
        return o;
    }

    /** The whole record with its state (version, capabilities, online, sleep, condition, batteryInfo). */
    private static JsonObject full(JsonObject d, String uid) {
        JsonObject o = d.deepCopy();
        addShares(o, d, uid);
        return o;
    }

    private static void addShares(JsonObject o, JsonObject d, String uid) {
        JsonArray shares = new JsonArray();
        JsonObject mine = share(d, uid);
        if (mine != null) shares.add(obj("permission", mine.has("permission") ? mine.get("permission") : new JsonObject()));
        o.add("shares", shares);
        o.addProperty("shared", mine != null && !uid.equals(str(d, "sub")));
    }

    private static Servers.Resp data(JsonElement data) {
        return Servers.Resp.json(200, obj("ok", true, "data", data));
    }

    private static Servers.Resp error(int code, String errorCode, String msg) {
        return Servers.Resp.json(code, obj("ok", false, "errorCode", errorCode, "msg", msg));
    }
}
