// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import android.view.Surface;

/** An EGL context holder; no GL is set up, so every call only records its argument. */
public class EglBase {
    public static final int[] CONFIG_RGBA = {};

    /** The shared context handed to decoders and renderers. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private Surface surface;

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Surface surface) {
        this.surface = surface;
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
        surface = null;
    }
}
