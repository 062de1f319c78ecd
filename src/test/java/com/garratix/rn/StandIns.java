package com.garratix.rn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garratix.rn.login.manager.AuthManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Broker;
import standin.Camera;
import standin.Servers;
import tool.PreferenceUtils;

/**
 * The stand-ins a test class needs, started in its @BeforeClass and stopped in its @AfterClass
 * (inside Robolectric's sandbox, as the launcher starts them). The build points the app's host
 * names at them (surefire's argLine).
 */
public final class StandIns {
    public static final File SEED = new File("stubs/host/seed.json");
    public static Servers servers;
    public static Broker broker;
    public static Camera camera;
    /** What the stand-ins print (the camera's log among it), a line each, once captureOut ran. */
    public static final List<String> out = new CopyOnWriteArrayList<>();
    private static PrintStream stdout;

    public static void captureOut() {
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            @Override
            public synchronized void write(int b) {
                stdout.write(b);
                if (b != '\n') line.write(b);
                else { out.add(line.toString()); line.reset(); }
            }
        }, true));
    }

    public static void startServers() throws Exception {
        servers = Servers.start(443, SEED);
    }

    public static void startAll() throws Exception {
        startServers();
        broker = new Broker().start();
        camera = Camera.start(broker.uri(), SEED);
    }

    /** Signs in as the seeded user through the app's AuthManager, unless these stand-ins' token is stored. */
    public static void signIn() {
        if (!PreferenceUtils.getInstance().getStringValue("access_token").isEmpty()) return;
        AuthManager.getInstance().nativeLogin("demo", "demo123", new AuthManager.AuthCallback() {
            @Override public void onAuthSuccess(org.json.JSONObject userInfo) { }
            @Override public void onAuthError(String error) { }
        });
        poll(() -> !PreferenceUtils.getInstance().getStringValue("access_token").isEmpty());
    }

    /** Runs the main looper and its clock until done holds (answers arrive on network threads), at most 30 s. */
    public static void poll(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void stop() {
        PreferenceUtils.getInstance().remove("access_token"); // the next class's stand-ins know no token of these
        if (camera != null) camera.stop();
        if (broker != null) broker.stop();
        if (servers != null) servers.stop();
        camera = null;
        broker = null;
        servers = null;
        if (stdout != null) System.setOut(stdout);
        stdout = null;
    }
}
