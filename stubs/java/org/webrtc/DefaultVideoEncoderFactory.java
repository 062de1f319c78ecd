// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** Passed to PeerConnectionFactory.Builder; there is no encoder behind it. */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
