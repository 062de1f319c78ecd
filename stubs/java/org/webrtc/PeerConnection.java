// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
/*
 * What this stand-in does, and its contract with the camera-side stand-in:
 * - createOffer gives an SDP offer with one m-line per transceiver, in the order added
 *   ("m=audio 9 UDP/TLS/RTP/SAVPF 111" / "m=video 9 UDP/TLS/RTP/SAVPF 96", with a=mid:<index> and
 *   a=sendrecv or a=recvonly), then "m=application 9 UDP/DTLS/SCTP webrtc-datachannel" when a data
 *   channel was created before the offer.
 * - After setLocalDescription: onIceCandidate once per m-line of the local description, each
 *   "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag <ufrag> network-id 1"
 *   with sdpMid = that m-line's a=mid and sdpMLineIndex = its index.
 * - setRemoteDescription(answer): onAddStream with one MediaStream holding one VideoTrack per
 *   "m=video" line and one AudioTrack per "m=audio" line of the answer, in order; then ICE CHECKING.
 * - The transport is one TCP socket. The camera side listens on a TCP port and names it in a
 *   remote candidate whose transport is "tcp", e.g. "candidate:1 1 tcp 2122260223 127.0.0.1 5555
 *   typ host" (after "candidate:": foundation, component, transport, priority, address, port,
 *   "typ", type), either as an "a=candidate:..." line in the answer or through addIceCandidate.
 *   The first tcp candidate is used; udp candidates are ignored. Once the answer is set and a tcp
 *   candidate is known, the socket is connected: ICE CONNECTED (onConnectionChange CONNECTED),
 *   then the data channel OPEN (text lines both ways, see DataChannel.java). A failed connect gives
 *   ICE FAILED. No tcp candidate: ICE stays CHECKING and the channel CONNECTING. The peer closing
 *   the socket gives ICE DISCONNECTED.
 * - While connected, every ~100 ms each remote VideoTrack delivers a 320x180 solid-colour frame to
 *   its sinks, and getStats reports one "inbound-rtp" entry per remote track whose
 *   "bytesReceived" (BigInteger) grows by 12500 bytes per video frame / 400 per audio tick.
 * Observer and SdpObserver callbacks run on the connection's own background thread; frames on its
 * media thread. After close() the Observer gets no further calls.
 */
package org.webrtc;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED }

    /**
     * This stub's state enums have fewer constants than the library's. For example, the library's
     * IceGatheringState also has NEW, and its PeerConnectionState also has NEW and CLOSED.
     */
    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER }

    public enum IceTransportsType { ALL }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum SdpSemantics { UNIFIED_PLAN }

    /** A STUN/TURN server; kept in the configuration only (the stand-in contacts no server). */
    public static class IceServer {
        final String url;
        final String username;
        final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    /**
     * These settings are only stored in this stub, and nothing reads them. The library applies the
     * ICE servers and policies to how it gathers candidates and bundles media.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        /**
         * This stub never calls this, nor onRemoveStream, onDataChannel, onIceCandidatesRemoved or
         * onIceConnectionReceivingChange. The library calls onRenegotiationNeeded when an added
         * track or data channel needs a new offer.
         */
        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        /**
         * This stub never calls onTrack or onAddTrack and reports remote media only through
         * onAddStream.
         */
        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static final int FRAME_INTERVAL_MS = 100;
    private static final int VIDEO_BYTES_PER_FRAME = 12500;
    private static final int AUDIO_BYTES_PER_TICK = 400;
    private static final int[] COLORS = {0xFF2E6DB4, 0xFF3C9A5F, 0xFFB4572E, 0xFF7A4FB0};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(daemon("PeerConnectionSignaling"));
    private final String ufrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    private DataChannel dataChannel;
    private ScheduledExecutorService media;
    private Socket transport;
    private String tcpHost;
    private int tcpPort;
    private boolean remoteSet;
    private boolean connecting;
    private volatile boolean closed;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
            RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    /** Attaches the track to a free send-receive transceiver of its kind, or adds one. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        MediaStreamTrack.MediaType type = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        RtpTransceiver target = null;
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mediaType == type && transceiver.sender.track() == null
                    && transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV) {
                target = transceiver;
                break;
            }
        }
        if (target == null) {
            target = new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
            transceivers.add(target);
        }
        target.sender.setTrack(track, streamIds);
        return target.sender;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            senders.add(transceiver.sender);
        }
        return senders;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.sender == sender) {
                sender.setTrack(null, null);
                return true;
            }
        }
        return false;
    }

    /**
     * This stub ignores the label and init and keeps only the last channel created. The library
     * supports several channels per connection.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        dataChannel = new DataChannel(this);
        return dataChannel;
    }

    /**
     * This stub ignores the constraints, unlike the library, which applies them to the offer.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String offer = buildOffer();
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer)));
    }

    /**
     * This stub sends one fixed loopback udp candidate per m-line and gathers nothing. The library
     * gathers candidates from local interfaces and the configured servers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            sdpObserver.onSetSuccess();
            notifyObserver(o -> o.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER));
            notifyObserver(o -> o.onIceGatheringChange(IceGatheringState.GATHERING));
            int index = -1;
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    index++;
                } else if (line.startsWith("a=mid:") && index >= 0) {
                    IceCandidate candidate = new IceCandidate(line.substring(6).trim(), index,
                            "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag "
                                    + ufrag + " network-id 1");
                    notifyObserver(o -> o.onIceCandidate(candidate));
                }
            }
            notifyObserver(o -> o.onIceGatheringChange(IceGatheringState.COMPLETE));
        });
    }

    /**
     * This stub does not check the SDP and never calls onSetFailure. When the connection is
     * closed, it returns without calling the observer at all.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        MediaStream stream = new MediaStream("remote");
        synchronized (this) {
            if (closed) {
                return;
            }
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("m=video")) {
                    VideoTrack track = new VideoTrack("remote-video-" + stream.videoTracks.size(),
                            COLORS[stream.videoTracks.size() % COLORS.length]);
                    stream.videoTracks.add(track);
                    remoteTracks.add(track);
                } else if (line.startsWith("m=audio")) {
                    AudioTrack track = new AudioTrack("remote-audio-" + stream.audioTracks.size());
                    stream.audioTracks.add(track);
                    remoteTracks.add(track);
                } else if (line.startsWith("a=candidate:")) {
                    takeTcpCandidate(line.substring(2));
                }
            }
            remoteSet = true;
        }
        post(() -> {
            notifyObserver(o -> o.onSignalingChange(SignalingState.STABLE));
            if (!stream.videoTracks.isEmpty() || !stream.audioTracks.isEmpty()) {
                notifyObserver(o -> o.onAddStream(stream));
            }
            sdpObserver.onSetSuccess();
            setIceState(IceConnectionState.CHECKING);
            maybeConnect();
        });
    }

    /**
     * This stub returns true for any candidate text, even one it cannot parse, while the
     * connection is open.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed) {
                return false;
            }
            takeTcpCandidate(candidate.sdp);
        }
        maybeConnect();
        return true;
    }

    /**
     * This stub reports only inbound-rtp entries with kind and bytesReceived. The library also
     * reports transport, candidate-pair, codec and other stats.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        synchronized (this) {
            for (int i = 0; i < remoteTracks.size(); i++) {
                MediaStreamTrack track = remoteTracks.get(i);
                Map<String, Object> members = new LinkedHashMap<>();
                members.put("kind", track.kind());
                members.put("bytesReceived", BigInteger.valueOf(track.bytesReceived));
                stats.put("IT" + i, new RTCStats("inbound-rtp", members));
            }
        }
        RTCStatsReport report = new RTCStatsReport(Collections.unmodifiableMap(stats));
        post(() -> callback.onStatsDelivered(report));
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void close() {
        DataChannel channel;
        Socket socket;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            iceState = IceConnectionState.CLOSED;
            stopMedia();
            channel = dataChannel;
            socket = transport;
            transport = null;
        }
        if (channel != null) {
            channel.close();
        }
        closeQuietly(socket);
        signaling.shutdown();
    }

    /**
     * This stub does only what close() does.
     */
    public void dispose() {
        close();
    }

    // --- stand-in internals ---

    static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Runs on the signaling thread; dropped once the connection is closed and its queue drained. */
    void post(Runnable task) {
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException e) {
            // closed
        }
    }

    /** The data channel's socket was closed by the peer or broke. */
    void transportLost() {
        synchronized (this) {
            if (closed) {
                return;
            }
            stopMedia();
            closeQuietly(transport);
            transport = null;
        }
        post(() -> setIceState(IceConnectionState.DISCONNECTED));
    }

    private synchronized String buildOffer() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        int sections = transceivers.size() + (dataChannel != null ? 1 : 0);
        sdp.append("a=group:BUNDLE");
        for (int i = 0; i < sections; i++) {
            sdp.append(' ').append(i);
        }
        sdp.append("\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver transceiver = transceivers.get(i);
            boolean audio = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
            appendTransport(sdp, i);
            sdp.append(transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                    ? "a=sendrecv\r\n" : "a=recvonly\r\n");
            MediaStreamTrack track = transceiver.sender.track();
            if (track != null) {
                List<String> streamIds = transceiver.sender.streamIds;
                String streamId = streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0);
                sdp.append("a=msid:").append(streamId).append(' ').append(track.id).append("\r\n");
            }
            sdp.append("a=rtcp-mux\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        if (dataChannel != null) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            appendTransport(sdp, transceivers.size());
            sdp.append("a=sctp-port:5000\r\n");
        }
        return sdp.toString();
    }

    private void appendTransport(StringBuilder sdp, int mid) {
        sdp.append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=setup:actpass\r\n")
                .append("a=mid:").append(mid).append("\r\n");
    }

    /** Keeps the first candidate whose transport is tcp ("candidate:f c tcp prio addr port typ t"). */
    private void takeTcpCandidate(String candidate) {
        if (tcpHost != null || candidate == null) {
            return;
        }
        String text = candidate.trim();
        if (text.startsWith("a=")) {
            text = text.substring(2);
        }
        if (!text.startsWith("candidate:")) {
            return;
        }
        String[] fields = text.substring("candidate:".length()).trim().split("\\s+");
        if (fields.length < 6 || !"tcp".equalsIgnoreCase(fields[2])) {
            return;
        }
        try {
            tcpPort = Integer.parseInt(fields[5]);
            tcpHost = fields[4];
        } catch (NumberFormatException e) {
            // not a usable candidate
        }
    }

    private void maybeConnect() {
        String host;
        int port;
        synchronized (this) {
            if (closed || !remoteSet || tcpHost == null || connecting) {
                return;
            }
            connecting = true;
            host = tcpHost;
            port = tcpPort;
        }
        post(() -> connect(host, port));
    }

    /** Runs on the signaling thread. */
    private void connect(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(socket);
            setIceState(IceConnectionState.FAILED);
            return;
        }
        DataChannel channel;
        synchronized (this) {
            if (closed) {
                closeQuietly(socket);
                return;
            }
            transport = socket;
            channel = dataChannel;
            media = Executors.newSingleThreadScheduledExecutor(daemon("PeerConnectionMedia"));
            media.scheduleAtFixedRate(this::mediaTick, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        setIceState(IceConnectionState.CONNECTED);
        if (channel != null) {
            channel.open(socket);
        }
    }

    private void mediaTick() {
        List<VideoTrack> video = new ArrayList<>();
        synchronized (this) {
            for (MediaStreamTrack track : remoteTracks) {
                if (track instanceof VideoTrack) {
                    track.bytesReceived += VIDEO_BYTES_PER_FRAME;
                    video.add((VideoTrack) track);
                } else {
                    track.bytesReceived += AUDIO_BYTES_PER_TICK;
                }
            }
        }
        for (VideoTrack track : video) {
            try {
                track.deliverFrame();
            } catch (RuntimeException e) {
                // A failing sink must not stop the frames of the other tracks or later frames.
                e.printStackTrace();
            }
        }
    }

    private void stopMedia() {
        if (media != null) {
            media.shutdownNow();
            media = null;
        }
    }

    /** Runs on the signaling thread. */
    private void setIceState(IceConnectionState state) {
        if (closed) {
            return;
        }
        iceState = state;
        notifyObserver(o -> o.onIceConnectionChange(state));
        notifyObserver(o -> o.onStandardizedIceConnectionChange(state));
        PeerConnectionState connectionState = null;
        switch (state) {
            case CHECKING:
                connectionState = PeerConnectionState.CONNECTING;
                break;
            case CONNECTED:
                connectionState = PeerConnectionState.CONNECTED;
                break;
            case DISCONNECTED:
                connectionState = PeerConnectionState.DISCONNECTED;
                break;
            case FAILED:
                connectionState = PeerConnectionState.FAILED;
                break;
            default:
                break;
        }
        if (connectionState != null) {
            PeerConnectionState reported = connectionState;
            notifyObserver(o -> o.onConnectionChange(reported));
        }
    }

    private void notifyObserver(Consumer<Observer> call) {
        if (!closed && observer != null) {
            call.accept(observer);
        }
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }
}
