package com.garratix.rn;

import java.io.File;

import standin.Broker;
import standin.Camera;
import standin.Servers;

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

    public static void startServers() throws Exception {
        servers = Servers.start(443, SEED);
    }

    public static void startAll() throws Exception {
        startServers();
        broker = new Broker().start();
        camera = Camera.start(broker.uri(), SEED);
    }

    public static void stop() {
        if (camera != null) camera.stop();
        if (broker != null) broker.stop();
        if (servers != null) servers.stop();
        camera = null;
        broker = null;
        servers = null;
    }
}
