// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
/*
 * Contract with the camera-side stand-in (the same text is in PeerConnection.java):
 * - The connection's only transport is one TCP socket. The camera side listens on a TCP port and
 *   names it in a remote ICE candidate whose transport is "tcp", e.g.
 *   "candidate:1 1 tcp 2122260223 127.0.0.1 5555 typ host" (fields after "candidate:":
 *   foundation, component, transport, priority, address, port, "typ", type). It may arrive as an
 *   "a=candidate:..." line in the answer SDP or as a trickled candidate given to addIceCandidate;
 *   the first tcp candidate wins, udp candidates are ignored.
 * - Once the answer is set and a tcp candidate is known, the PeerConnection connects to it: ICE
 *   goes CHECKING -> CONNECTED (FAILED if the connect fails), then this channel goes OPEN and
 *   Observer.onStateChange runs. Without a tcp candidate the channel stays CONNECTING and ICE stays
 *   CHECKING.
 * - Each send(buffer) writes the buffer's bytes as UTF-8 text and one "\n" (a '\r' or '\n' inside
 *   the text is written as a space, which leaves a JSON text's meaning unchanged). Each line the
 *   camera side writes ("\n" or "\r\n" ended) is delivered as one onMessage(Buffer) with
 *   binary == false and the line's UTF-8 bytes, without the line end.
 * - When the camera side closes the socket, the channel goes CLOSED (onStateChange) and ICE goes
 *   DISCONNECTED. close() on the channel or its PeerConnection closes the socket.
 * Callbacks run on background threads (onMessage on the channel's reader thread).
 */
package org.webrtc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection owner;
    /** Writes lines in send order, off the caller's thread. */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(PeerConnection.daemon("DataChannelWriter"));
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private Socket socket;
    private OutputStream out;

    DataChannel(PeerConnection owner) {
        this.owner = owner;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8).replace('\r', ' ').replace('\n', ' ');
        byte[] line = (text + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            writer.execute(() -> write(line));
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    public void close() {
        synchronized (this) {
            if (state == State.CLOSED) {
                return;
            }
            state = State.CLOSED;
        }
        writer.shutdown();
        closeSocket();
        owner.post(this::notifyStateChange);
    }

    /** Called by the PeerConnection on its signaling thread once its TCP socket is connected. */
    void open(Socket socket) {
        synchronized (this) {
            if (state != State.CONNECTING) {
                return;
            }
            try {
                out = socket.getOutputStream();
            } catch (IOException e) {
                return;
            }
            this.socket = socket;
            state = State.OPEN;
        }
        Thread reader = new Thread(() -> read(socket), "DataChannelReader");
        reader.setDaemon(true);
        reader.start();
        notifyStateChange();
    }

    private void read(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                Observer current = observer;
                if (current != null) {
                    current.onMessage(new Buffer(
                            ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)), false));
                }
            }
        } catch (IOException e) {
            // Closed locally or by the peer: handled as a lost transport below.
        }
        lost();
    }

    private void write(byte[] line) {
        try {
            OutputStream stream;
            synchronized (this) {
                stream = out;
            }
            stream.write(line);
            stream.flush();
        } catch (IOException e) {
            lost();
        }
    }

    /** The peer closed the socket (or it broke): CLOSED here, DISCONNECTED on the connection. */
    private void lost() {
        synchronized (this) {
            if (state == State.CLOSED) {
                return;
            }
            state = State.CLOSED;
        }
        writer.shutdown();
        closeSocket();
        notifyStateChange();
        owner.transportLost();
    }

    private void closeSocket() {
        Socket current;
        synchronized (this) {
            current = socket;
            socket = null;
        }
        PeerConnection.closeQuietly(current);
    }

    private void notifyStateChange() {
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
