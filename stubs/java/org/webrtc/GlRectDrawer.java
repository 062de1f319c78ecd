// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** Draws textures with GL; the stand-in has no GL, and its frames carry no texture to draw. */
public class GlRectDrawer {
    public GlRectDrawer() {
    }

    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
            int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    public void release() {
    }
}
