// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote video track. While its PeerConnection is connected it delivers a small solid-colour
 * frame (320x180) to every added sink about every 100 ms, on the connection's media thread.
 */
public class VideoTrack extends MediaStreamTrack {
    static final int WIDTH = 320;
    static final int HEIGHT = 180;

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final int color;
    private Bitmap bitmap;

    VideoTrack(String id, int color) {
        super(id, "video");
        this.color = color;
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    /** Called by the owning PeerConnection for each generated frame. */
    void deliverFrame() {
        if (!enabled || sinks.isEmpty()) {
            return;
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
        }
        VideoFrame frame = new VideoFrame(new VideoFrame.BitmapBuffer(bitmap), 0);
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
