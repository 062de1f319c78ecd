// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    /** Given one bitmap of the next rendered frame, then dropped (SurfaceViewRenderer.addFrameListener). */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
