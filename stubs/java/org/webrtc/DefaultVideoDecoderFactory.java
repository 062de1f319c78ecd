// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** Passed to PeerConnectionFactory.Builder; there is no decoder behind it. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
