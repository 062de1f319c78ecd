// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A SurfaceView that is a VideoSink. Between init and release it keeps the last frame it
 * received as a Bitmap and draws it over its whole area in onDraw (so drawing the view, for
 * example through its drawing cache, gives the picture). A frame listener added with
 * addFrameListener gets a copy of the next frame, scaled, once, and is then dropped.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private static final class PendingListener {
        final EglRenderer.FrameListener listener;
        final float scale;

        PendingListener(EglRenderer.FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    private final Object lock = new Object();
    private final List<PendingListener> frameListeners = new ArrayList<>();
    private final Rect destination = new Rect();
    private boolean initialized;
    private volatile boolean mirror;
    private volatile Bitmap lastFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            initialized = true;
        }
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        synchronized (lock) {
            frameListeners.add(new PendingListener(listener, scale));
        }
    }

    /** Stops rendering: frames are dropped and the kept frame and listeners are cleared. */
    public void release() {
        synchronized (lock) {
            initialized = false;
            frameListeners.clear();
        }
        lastFrame = null;
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!(frame.getBuffer() instanceof VideoFrame.BitmapBuffer)) {
            return;
        }
        Bitmap bitmap = ((VideoFrame.BitmapBuffer) frame.getBuffer()).bitmap;
        List<PendingListener> listeners;
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            lastFrame = bitmap;
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        for (PendingListener pending : listeners) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * pending.scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * pending.scale));
            pending.listener.onFrame(width == bitmap.getWidth() && height == bitmap.getHeight()
                    ? bitmap.copy(Bitmap.Config.ARGB_8888, false)
                    : Bitmap.createScaledBitmap(bitmap, width, height, true));
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = lastFrame;
        if (frame == null) {
            return;
        }
        destination.set(0, 0, getWidth(), getHeight());
        canvas.save();
        if (mirror) {
            canvas.scale(-1, 1, getWidth() / 2f, 0);
        }
        canvas.drawBitmap(frame, null, destination, null);
        canvas.restore();
    }
}
