/*
 * A WebRTC SurfaceViewRenderer that can also copy each incoming frame to a second surface, such as
 * a MediaRecorder input, and take screenshots of the view. init stores the shared EGL context.
 * addRecordingSurface uses it to make a separate EglBase bound to the recording surface. onFrame
 * then draws each texture frame into that surface through a transform matrix and swaps buffers.
 * Adding a surface, removing it and drawing frames are all synchronized, so the recording EGL
 * state is never released while a frame is being drawn. Screenshots use PixelCopy on the main
 * thread and fall back to the view's drawing cache.
 */
package com.garratix.rn.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.PixelCopy;
import android.view.Surface;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public class CustomSurfaceViewRenderer extends SurfaceViewRenderer {
    private Surface recordingSurface;
    private MediaRecorder mediaRecorder;
    private EglBase eglBase;
    private EglBase.Context sharedContext;
    private GlRectDrawer drawer;
    /**
     * This one matrix is reused for every frame. Because onFrame is synchronized, two frames never
     * write to it at the same time.
     */
    private final float[] transformMatrix = new float[16];

    public CustomSurfaceViewRenderer(Context context) {
        super(context);
    }

    public CustomSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        super.init(sharedContext, rendererEvents);
        // The context stored here is what addRecordingSurface needs. If init has not run yet, no
        // recording EGL is created and frames are not copied.
        this.sharedContext = sharedContext;
        this.drawer = new GlRectDrawer();
    }

    public synchronized void addRecordingSurface(Surface surface, MediaRecorder recorder) {
        this.recordingSurface = surface;
        this.mediaRecorder = recorder;
        
        // The EglBase is only created when none exists and a shared context is available.
        if (eglBase == null && sharedContext != null) {
            eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RGBA);
            try {
                eglBase.createSurface(recordingSurface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void removeRecordingSurface() {
        if (eglBase != null) {
            // Releasing and clearing the field lets the next addRecordingSurface build a fresh
            // EglBase.
            eglBase.release();
            eglBase = null;
        }
        this.recordingSurface = null;
        this.mediaRecorder = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // The on-screen render runs first, so the preview is shown whatever happens with recording
        // below.
        super.onFrame(frame);
        
        // 处理录屏
        if (recordingSurface != null && mediaRecorder != null && eglBase != null) {
            // Any failure while recording is logged here and does not stop later frames from
            // reaching the screen.
            try {
                // The recording EGL surface must be current on this thread before drawing to it or
                // swapping its buffers.
                eglBase.makeCurrent();

                // 绘制帧到录屏surface
                if (frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
                    // Only texture-backed frames are drawn. For other buffer types the buffers are
                    // still swapped, but nothing new is drawn.
                    VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                    
                    // 绘制外部纹理
                    Matrix.setIdentityM(transformMatrix, 0);
                    
                    // 应用旋转
                    int rotation = frame.getRotation();
                    if (rotation != 0) {
                        // Rotation is in degrees around the z axis, applied before the mirror.
                        // It turns about the texture's centre (0.5, 0.5), so coordinates stay in 0..1.
                        Matrix.translateM(transformMatrix, 0, 0.5f, 0.5f, 0);
                        Matrix.rotateM(transformMatrix, 0, rotation, 0, 0, 1);
                        Matrix.translateM(transformMatrix, 0, -0.5f, -0.5f, 0);
                    }
                    
                    // 应用镜像
                    // 保持原有的翻转
                    Matrix.scaleM(transformMatrix, 0, -1, 1, 1);
                    // Scaling x by -1 and then moving it by -1 maps texture x to 1 - x. Example: x
                    // = 0.25 becomes -(0.25 - 1) = 0.75, so the values stay in 0..1 and the image
                    // is flipped left to right.
                    Matrix.translateM(transformMatrix, 0, -1, 0, 0);
                    
                    // 使用GL库绘制纹理到录屏surface
                    drawer.drawOes(textureBuffer.getTextureId(), transformMatrix, 
                            frame.getRotatedWidth(), frame.getRotatedHeight(), 
                            0, 0, frame.getRotatedWidth(), frame.getRotatedHeight());
                }

                // 交换缓冲区
                eglBase.swapBuffers();
            } catch (Exception e) {
                // The EGL state is not reset after a failure, so the next frame tries again with
                // the same surface.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取当前渲染内容的截图
     */
    public void requestScreenCapture(ScreenCaptureCallback callback) {
        // With no callback there is nobody to receive the result, so no capture is started.
        if (callback == null) {
            return;
        }

        // 在主线程上执行截屏操作
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取当前Surface视图的Bitmap
                    int width = getWidth();
                    int height = getHeight();
                    
                    if (width <= 0 || height <= 0) {
                        // A view that has not been laid out yet has no size to copy, so the
                        // callback gets null.
                        callback.onCaptureComplete(null);
                        return;
                    }
                    
                    // 创建一个新的Bitmap来存储截屏
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    
                    // 使用PixelCopy API捕获Surface内容
                    PixelCopy.request(getHolder().getSurface(), bitmap,
                        new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                if (copyResult == PixelCopy.SUCCESS) {
                                    // 复制成功，返回截屏结果
                                    callback.onCaptureComplete(bitmap);
                                } else {
                                    // 复制失败，尝试使用替代方法
                                    bitmap.recycle();
                                    // The failed bitmap is recycled before the fallback runs, so
                                    // it must not be used after this point.
                                    captureUsingDrawingCache(callback);
                                }
                            }
                        },
                        new Handler(Looper.getMainLooper()));
                    
                } catch (Exception e) {
                    // Errors thrown while setting up, for example by PixelCopy.request, also fall
                    // through to the drawing-cache method.
                    e.printStackTrace();
                    // 捕获失败，尝试使用替代方法
                    captureUsingDrawingCache(callback);
                }
            }
        });
    }
    
    /**
     * 使用DrawingCache作为替代截屏方法
     */
    private void captureUsingDrawingCache(ScreenCaptureCallback callback) {
        // Each path through this method ends by calling the callback, with null when no image was
        // obtained.
        try {
            setDrawingCacheEnabled(true);
            buildDrawingCache();
            Bitmap drawingCache = getDrawingCache();
            
            if (drawingCache != null) {
                // 创建一个副本，因为drawingCache可能在disable后被回收
                Bitmap bitmap = Bitmap.createBitmap(drawingCache);
                setDrawingCacheEnabled(false);
                callback.onCaptureComplete(bitmap);
            } else {
                callback.onCaptureComplete(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCaptureComplete(null);
        }
    }
    
    /**
     * 回调接口，用于返回截屏结果
     */
    public interface ScreenCaptureCallback {
        void onCaptureComplete(Bitmap bitmap);
    }

    /**
     * Returns the EGL instance tied to the recording surface. It is null whenever no recording
     * surface is attached.
     */
    public EglBase getEglBase() {
        return eglBase;
    }

    @Override
    public void release() {
        // The drawer is released first, then the recording EGL is released under the lock, and
        // only then the base renderer. Calling removeRecordingSurface waits for any onFrame that
        // is still drawing.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        
        removeRecordingSurface();
        super.release();
    }
}
