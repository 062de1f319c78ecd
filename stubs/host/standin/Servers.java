// Stands in for every outside server the app calls (API, sign-in, OSS, analytics, banner images): one HTTPS server on 127.0.0.1 serving each app host by its Host header.
package standin;

import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class Servers {
    static final String PASSWORD = "changeit";
    /** The loopback address the stand-ins listen on (-Dstandin.ip), so that two runs on one machine need not share one. */
    static final String IP = System.getProperty("standin.ip", "127.0.0.1");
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
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 204, "No Content", 400, "Bad Request", 401, "Unauthorized",
            403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed", 500, "Internal Server Error");
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    final File dir;
    final List<JsonObject> users = new ArrayList<>(), devices = new ArrayList<>(), pets = new ArrayList<>(), notifications = new ArrayList<>();
    final AuthStandIn auth = new AuthStandIn(this);
    final ApiStandIn api = new ApiStandIn(this);
    final OssStandIn oss = new OssStandIn(this);
    final AnalyticsStandIn analytics = new AnalyticsStandIn();
    private ServerSocket server;
    private ExecutorService pool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private Servers(File dir) {
        this.dir = dir;
    }

    /** Every host the certificate names: the app hosts, the OSS endpoints and each bucket host on them. */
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

    /** Writes keystore.p12 (key + self-signed certificate naming every host), truststore.p12 and hosts (each host but the
     *  bare OSS endpoints -> 127.0.0.1) to dir; starts nothing. */
    public static void writeRunFiles(File dir) throws IOException, InterruptedException {
        dir.mkdirs();
        File ks = new File(dir, "keystore.p12"), ts = new File(dir, "truststore.p12"), cert = new File(dir, "cert.pem");
        for (File f : new File[]{ks, ts, cert}) f.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hosts()) san.append("dns:").append(h).append(',');
        san.append("ip:").append(IP);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
                "-ext", san.toString(), "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore", ts.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        // The bare OSS endpoints stay unresolvable: the OSS SDK refuses an https endpoint whose host "parses" as an IP
        // address, and under Robolectric that check resolves the name. Requests go to the bucket hosts only.
        StringBuilder hostsFile = new StringBuilder();
        for (String h : hosts()) if (!Arrays.asList(OSS_ENDPOINTS).contains(h)) hostsFile.append(IP).append(' ').append(h).append('\n');
        Files.writeString(new File(dir, "hosts").toPath(), hostsFile);
    }

    /** The JVM options a process needs to reach the stand-ins of dir (set before the JVM first resolves a name). */
    public static List<String> jvmArgs(File dir) {
        return Arrays.asList("-Djdk.net.hosts.file=" + new File(dir, "hosts").getAbsolutePath(),
                "-Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12").getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD, "-Djavax.net.ssl.trustStoreType=PKCS12",
                "-Dstandin.dir=" + dir.getAbsolutePath(), "-Dstandin.ip=" + IP, "-Dmqtt.broker=tcp://" + IP + ":1883");
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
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
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes fail to
        // initialise with it: initialise them once with the JDK's own providers.
        List<Provider> foreign = new ArrayList<>();
        for (Provider p : Security.getProviders()) if (!p.getClass().getName().matches("(sun|com\\.sun|jdk|apple)\\..*")) foreign.add(p);
        for (Provider p : foreign) Security.removeProvider(p.getName());
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = foreign.size() - 1; i >= 0; i--) Security.insertProviderAt(foreign.get(i), 1);
        }
        s.server = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(IP));
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.pool.execute(s::accept);
        System.out.println("[servers] listening on " + IP + ":" + port + " for " + hosts().size() + " hosts");
        return s;
    }

    public void stop() {
        try {
            server.close();
            for (Socket c : open) c.close();
        } catch (IOException e) {
            // already closed
        }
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
        oss.put(bucket, key, bytes, URLConnection.guessContentTypeFromName(key));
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
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- HTTP plumbing ----

    interface Handler {
        Resp handle(Req r) throws Exception;
    }

    static class Req {
        String method, host, path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;

        String header(String name) {
            return headers.get(name);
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

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                open.add(c);
                pool.execute(() -> connection(c));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One HTTP/1.1 connection: requests one after another (keep-alive) until the client closes it. */
    private void connection(Socket c) {
        try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = new BufferedOutputStream(c.getOutputStream())) {
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String[] rl = line.split(" ");
                Req r = new Req();
                r.method = rl[0];
                for (String h; !(h = readLine(in)).isEmpty(); ) r.headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
                URI uri = URI.create(rl[1]);
                r.path = uri.getPath();
                r.query = parseQuery(uri.getRawQuery());
                r.host = String.valueOf(r.header("Host")).replaceFirst(":\\d+$", "").toLowerCase();
                r.body = r.header("Content-Length") != null ? in.readNBytes(Integer.parseInt(r.header("Content-Length")))
                        : "chunked".equalsIgnoreCase(r.header("Transfer-Encoding")) ? readChunked(in) : new byte[0];
                Resp resp = dispatch(r);
                StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.code).append(' ').append(REASONS.getOrDefault(resp.code, "Error")).append("\r\n");
                resp.headers.putIfAbsent("Date", HTTP_DATE.format(Instant.now()));
                if (resp.type != null) resp.headers.put("Content-Type", resp.type);
                resp.headers.putIfAbsent("Content-Length", String.valueOf(resp.body.length));
                for (Map.Entry<String, String> e : resp.headers.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (!r.method.equals("HEAD")) out.write(resp.body);
                out.flush();
                if ("close".equalsIgnoreCase(r.header("Connection"))) break;
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent what is not HTTP
        } finally {
            open.remove(c);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return sb.length() == 0 ? null : sb.toString();
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(in.readNBytes(n));
        while (!readLine(in).isEmpty()) ;
        return body.toByteArray();
    }

    private Resp dispatch(Req r) {
        String tag = r.host.endsWith(".aliyuncs.com") ? "oss" : r.host.matches("saas\\.insightauth\\.com|auth\\.login-service\\.example") ? "auth"
                : r.host.equals("analytics.example") ? "analytics" : r.host.startsWith("images") ? "images" : r.host.matches("server\\.cloud-api\\.example|log\\..*") ? "api" : "web";
        Handler h = Map.<String, Handler>of("oss", oss, "auth", auth, "analytics", analytics, "api", api, "images", this::image)
                .getOrDefault(tag, q -> Resp.text(404, "no stand-in serves " + q.host));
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
        return resp;
    }

    /** The banner images' hosts (images.example, images-accelerate.example): each image the app names is a small solid placeholder in stubs/host/banner. */
    private Resp image(Req r) throws IOException {
        File f = new File("stubs/host/banner", new File(r.path).getName());
        return f.isFile() ? new Resp(200, "image/jpeg", Files.readAllBytes(f.toPath())) : Resp.text(404, "no image " + r.path);
    }

    /** Runs the stand-ins alone: [port (443)] [data file (stubs/host/seed.json)] [run dir]. */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("files")) { // the build prepares the test JVM's run files
            writeRunFiles(new File(args[1]));
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File data = new File(args.length > 1 ? args[1] : "stubs/host/seed.json");
        File dir = args.length > 2 ? new File(args[2]) : defaultDir();
        Servers s = start(port, data, dir);
        System.out.println("[servers] run files in " + dir + "; JVM options for a client: " + String.join(" ", jvmArgs(dir)));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }
}
