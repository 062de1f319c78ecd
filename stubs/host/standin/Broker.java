// Stands in for the app's MQTT broker: Moquette (served by Maven Central) on this machine, in memory, no sign-in.
package standin;

import io.moquette.broker.Server;

import java.io.IOException;
import java.util.Properties;

/** The app reaches it through MqttUtils' setting -Dmqtt.broker=tcp://HOST:PORT. */
public class Broker {
    private final String host;
    private final int port;
    private Server server;

    /** Host from -Dstandin.ip (default 127.0.0.1), port 1883. */
    public Broker() {
        this(System.getProperty("standin.ip", "127.0.0.1"), 1883);
    }

    public Broker(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** The URI a client connects to (what -Dmqtt.broker takes). */
    public String uri() {
        return "tcp://" + host + ":" + port;
    }

    public synchronized Broker start() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server = new Server();
        server.startServer(p);
        System.out.println("[broker] listening on " + uri());
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }
}
