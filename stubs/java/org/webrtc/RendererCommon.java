// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

public class RendererCommon {
    /** Passed to SurfaceViewRenderer.init (the app passes null); the stand-in reports no render events. */
    public interface RendererEvents {
    }
}
