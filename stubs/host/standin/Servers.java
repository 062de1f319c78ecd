// Stands in for every outside server the app calls (API, sign-in, OSS, analytics): one HTTPS server on 127.0.0.1 serving each app host by its Host header.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    static final String PASSWORD = "changeit";
    /** Hosts the app's sources name (grep https?:// in src/main/java). */
    static final String[] APP_HOSTS = {"server.cloud-api.example", "log.app-logs.example", "log.app.example",
            "saas.insightauth.com", "auth.login-service.example", "analytics.example", "app-portal.example", "app.example",
            "app.vendor.example", "cloud.example", "images.example", "images-accelerate.example", "ipc-app.example",
            "ipc.web-app.example", "ota.example"};
    static final String[] OSS_ENDPOINTS = {"oss-cn-shanghai.aliyuncs.com", "oss-accelerate.aliyuncs.com"};
    /** Buckets the app names (HomeFragment, WebrtcActivity, L1WebrtcActivity, MyFragment, RecordDetailActivity). */
    static final String[] BUCKETS = {"jujiu-prod", "acme-prod", "pikebao-cloudstorage-1d", "example-gallery-prod", "example-cloudstorage-1d"};
    static final SecureRandom RANDOM = new SecureRandom();
    static final Gson GSON = new Gson();

    final File dir;
    final List<JsonObject> users = new ArrayList<>(), devices = new ArrayList<>(), pets = new ArrayList<>(), notifications = new ArrayList<>();
    final AuthStandIn auth = new AuthStandIn(this);
    final ApiStandIn api = new ApiStandIn(this);
    final OssStandIn oss = new OssStandIn(this);
    final AnalyticsStandIn analytics = new AnalyticsStandIn();
    private HttpsServer server;
    private ExecutorService pool;

    private Servers(File dir) {
        this.dir = dir;
    }

    /** Every host the run maps to 127.0.0.1: the app hosts, the OSS endpoints and each bucket host on them. */
    public static List<String> hosts() {
        List<String> h = new ArrayList<>(Arrays.asList(APP_HOSTS));
        for (String e : OSS_ENDPOINTS) {
            h.add(e);
            for (String b : BUCKETS) h.add(b + "." + e);
        }
        h.add("localhost");
        return h;
    }

    /** The folder for the run files: -Dstandin.dir, else <tmp>/standin. */
    public static File defaultDir() {
        return new File(System.getProperty("standin.dir", new File(System.getProperty("java.io.tmpdir"), "standin").getPath()));
    }

    /** Writes keystore.p12 (key + self-signed certificate naming every host), truststore.p12 and hosts to dir; starts nothing. */
    public static void writeRunFiles(File dir) throws IOException, InterruptedException {
        dir.mkdirs();
        File ks = new File(dir, "keystore.p12"), ts = new File(dir, "truststore.p12"), cert = new File(dir, "cert.pem");
        ks.delete();
        ts.delete();
        cert.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hosts()) san.append("dns:").append(h).append(',');
        san.append("ip:127.0.0.1");
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
                "-ext", san.toString(), "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore", ts.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        StringBuilder hostsFile = new StringBuilder();
        for (String h : hosts()) hostsFile.append("127.0.0.1 ").append(h).append('\n');
        Files.writeString(new File(dir, "hosts").toPath(), hostsFile);
    }

    /** The JVM options a process needs to reach the stand-ins of dir (set before the JVM first resolves a name). */
    public static List<String> jvmArgs(File dir) {
        return Arrays.asList("-Djdk.net.hosts.file=" + new File(dir, "hosts").getAbsolutePath(),
                "-Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12").getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD, "-Djavax.net.ssl.trustStoreType=PKCS12",
                "-Dstandin.dir=" + dir.getAbsolutePath());
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    public static Servers start(int port, File dataFile) throws Exception {
        return start(port, dataFile, defaultDir());
    }

    /** Starts the server with the keystore of dir (written first when dir has none), seeded from dataFile. */
    public static Servers start(int port, File dataFile, File dir) throws Exception {
        if (!new File(dir, "keystore.p12").isFile()) writeRunFiles(dir);
        Servers s = new Servers(dir);
        s.seed(JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.start();
        System.out.println("[servers] listening on 127.0.0.1:" + port + " for " + hosts().size() + " hosts");
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public File trustStore() {
        return new File(dir, "truststore.p12");
    }

    public String trustStorePassword() {
        return PASSWORD;
    }

    public File hostsFile() {
        return new File(dir, "hosts");
    }

    private void seed(JsonObject data) {
        for (Map.Entry<String, List<JsonObject>> e : Map.of("users", users, "devices", devices, "pets", pets, "notifications", notifications).entrySet()) {
            JsonArray a = data.has(e.getKey()) ? data.getAsJsonArray(e.getKey()) : new JsonArray();
            for (JsonElement el : a) e.getValue().add(el.getAsJsonObject().deepCopy());
        }
    }

    // ---- what the launcher and tests use ----

    /** The camera joined the network with this binding ticket: binds it to the ticket's user; returns the device's usn. */
    public synchronized String registerCamera(String tempId, String sn, String type) {
        return api.registerCamera(tempId, sn, type);
    }

    /** The last SMS code sent to phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return auth.lastSmsCode(phone);
    }

    public synchronized void putObject(String bucket, String key, byte[] bytes) {
        oss.put(bucket, key, bytes, java.net.URLConnection.guessContentTypeFromName(key));
    }

    /** The object's bytes, or null when it does not exist. */
    public synchronized byte[] getObject(String bucket, String key) {
        return oss.get(bucket, key);
    }

    /** Every stored object as "bucket/key". */
    public synchronized List<String> keys() {
        return oss.keys();
    }

    public synchronized List<JsonObject> analyticsEvents() {
        return new ArrayList<>(analytics.events);
    }

    public synchronized List<JsonObject> logUploads() {
        return new ArrayList<>(api.logs);
    }

    /** Copies of the device records (usn, sn, type, owner "sub", state). */
    public synchronized List<JsonObject> devices() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject d : devices) l.add(d.deepCopy());
        return l;
    }

    /** What the platform knows of a camera's connection (the camera stand-in reports it). */
    public synchronized void setDeviceState(String usn, boolean online, boolean sleep) {
        JsonObject d = api.deviceBy("usn", usn);
        if (d == null) throw new IllegalArgumentException("no device " + usn);
        d.addProperty("online", online);
        d.addProperty("sleep", sleep);
    }

    /** Lifetime of the tokens issued from now on (short values let the refresh path run). */
    public synchronized void setTokenLifetime(long seconds) {
        auth.tokenSeconds = seconds;
    }

    /** Forgets every issued token, so the next refresh fails. */
    public synchronized void revokeTokens() {
        auth.revoke();
    }

    // ---- shared data ----

    JsonObject userBy(String field, String value) {
        for (JsonObject u : users) if (value != null && value.equals(str(u, field))) return u;
        return null;
    }

    /** The user as user/self and /me give it: everything but the password. */
    static JsonObject publicUser(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        return o;
    }

    /** A JSON object from key, value pairs (String, Number, Boolean, JsonElement or null values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /** UTC time as the API and OSS write it: 2025-05-01T08:00:00.000Z */
    static String iso(long millis) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochMilli(millis));
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- HTTP plumbing ----

    interface Handler {
        Resp handle(Req r) throws Exception;
    }

    static class Req {
        String method, host, path;
        Map<String, String> query = new LinkedHashMap<>();
        com.sun.net.httpserver.Headers headers;
        byte[] body;

        String header(String name) {
            return headers.getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        Map<String, String> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }
    }

    static class Resp {
        int code;
        String type;
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            if (body != null) this.body = body;
        }

        static Resp json(int code, Object o) {
            String s = o instanceof JsonElement ? o.toString() : GSON.toJson(o);
            return new Resp(code, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(int code, String s) {
            return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        r.path = ex.getRequestURI().getPath();
        r.query = parseQuery(ex.getRequestURI().getRawQuery());
        r.headers = ex.getRequestHeaders();
        try (InputStream in = ex.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        String tag;
        Handler h;
        if (r.host.endsWith(".aliyuncs.com")) {
            tag = "oss";
            h = oss;
        } else if (r.host.equals("saas.insightauth.com") || r.host.equals("auth.login-service.example")) {
            tag = "auth";
            h = auth;
        } else if (r.host.equals("analytics.example")) {
            tag = "analytics";
            h = analytics;
        } else if (r.host.equals("server.cloud-api.example") || r.host.startsWith("log.")) {
            tag = "api";
            h = api;
        } else {
            tag = "web";
            h = q -> Resp.text(404, "no stand-in serves " + q.host);
        }
        Resp resp;
        try {
            synchronized (this) {
                resp = h.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.json(500, Map.of("ok", false, "msg", String.valueOf(e)));
        }
        String shown = h == oss ? "/" + r.host.substring(0, r.host.indexOf('.')) + r.path : r.path;
        System.out.println("[" + tag + "] " + r.method + " " + shown + " -> " + resp.code);
        if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
        for (Map.Entry<String, String> e : resp.headers.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
        boolean noBody = r.method.equals("HEAD") || resp.code == 204 || resp.body.length == 0;
        ex.sendResponseHeaders(resp.code, noBody ? -1 : resp.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    /** Runs the stand-ins alone: [port (443)] [data file (stubs/host/seed.json)] [run dir]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File data = new File(args.length > 1 ? args[1] : "stubs/host/seed.json");
        File dir = args.length > 2 ? new File(args[2]) : defaultDir();
        Servers s = start(port, data, dir);
        System.out.println("[servers] run files in " + dir + "; JVM options for a client: " + String.join(" ", jvmArgs(dir)));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }
}
