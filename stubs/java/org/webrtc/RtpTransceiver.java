// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** One media section (m-line) of the offer. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, RECV_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;
    final RtpSender sender = new RtpSender();

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.direction = direction;
    }
}
