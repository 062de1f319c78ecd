// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import android.graphics.Bitmap;

/**
 * A decoded frame. The stand-in's remote tracks deliver frames whose buffer is a plain Bitmap
 * (never a TextureBuffer), so there is no GL texture to draw.
 */
public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    public interface TextureBuffer extends Buffer {
        int getTextureId();
    }

    /** The stand-in's frame buffer: a solid-colour bitmap. */
    static final class BitmapBuffer implements Buffer {
        final Bitmap bitmap;

        BitmapBuffer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }
    }

    private final Buffer buffer;
    private final int rotation;

    VideoFrame(Buffer buffer, int rotation) {
        this.buffer = buffer;
        this.rotation = rotation;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }
}
