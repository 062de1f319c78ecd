package com.garratix.rn.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the next frame a SurfaceViewRenderer draws as a JPEG file.
 * Mode 1: a snapshot "IMG_<yyyyMMdd_HHmmss><sn>.jpg", whose path the caller uploads to the gallery.
 * Mode 2: the device's home-list preview "IMG_<sn>.jpg", replaced on each save; its path becomes the
 * device's localImageUrl, which SubListAdapter decodes.
 * Both go to the app's Pictures/pkb folder. The callback runs on the main thread.
 */
public class ScreenshotUtils {
    private static final String TAG = "ScreenshotUtils";

    public interface ScreenshotCallback {
        void onSuccess(String filePath);

        void onFailure(String errorMessage);
    }

    public static void captureAndSaveSurfaceViewRenderer(Context context, SurfaceViewRenderer renderer, int mode, String sn, ScreenshotCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Context appContext = context.getApplicationContext();
        // The renderer hands the next frame to the listener once, on its render thread. The JPEG
        // is written on a worker thread so that neither the renderer nor the UI waits for it.
        renderer.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                new Thread(() -> {
                    if (bitmap == null) {
                        mainHandler.post(() -> callback.onFailure("no frame"));
                        return;
                    }
                    try {
                        File file = saveBitmap(appContext, bitmap, mode, sn);
                        mainHandler.post(() -> callback.onSuccess(file.getAbsolutePath()));
                    } catch (IOException e) {
                        Log.e(TAG, "save screenshot failed: " + e.getMessage());
                        mainHandler.post(() -> callback.onFailure(e.getMessage()));
                    }
                }).start();
            }
        }, 1f);
    }

    private static File saveBitmap(Context context, Bitmap bitmap, int mode, String sn) throws IOException {
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File dir = new File(baseDir != null ? baseDir : context.getFilesDir(), "pkb");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        String fileName;
        if (mode == 1) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            fileName = "IMG_" + timeStamp + sn + ".jpg";
        } else {
            fileName = "IMG_" + sn + ".jpg";
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG encoding failed");
            }
            out.flush();
        }
        return file;
    }
}
