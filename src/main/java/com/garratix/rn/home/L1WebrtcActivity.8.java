package com.garratix.rn.home;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import base.BaseActivity;
import com.garratix.rn.R;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.utils.UmamiUrl;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import tool.ToastUtil;

/**
 * Activity that captures frames from the video view and saves them either to the MediaStore
 * gallery or to local storage, depending on localImageUrlType.
 */
@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {
    private DeviceInfoBean deviceInfo;
    private Button btn_photo_h;
    private Button btn_photo;
    private CustomSurfaceViewRenderer remoteVideoView2;
    /**
     * When true, the next save goes to local storage instead of the gallery, then the call is hung
     * up and the activity finishes. The save thread resets it to false.
     */
    private boolean localImageUrlType = false;


    /**
     * 将 Bitmap 保存到相册，并确认路径
     */
    private void saveImageToGallery(Bitmap bitmap) {
        if (bitmap == null) {
            runOnUiThread(() -> {
                ToastUtil.ToastBottow(L1WebrtcActivity.this, "\u622a\u56fe\u5931\u8d25\uff1a\u4f4d\u56fe\u4e3a\u7a7a");
                btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
            });
            return;
        }

        // Compression and MediaStore I/O run off the UI thread. Every UI change from this thread
        // goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The name is "IMG_" plus the device serial number, so serial ABC gives
                // IMG_ABC.jpg.
                String fileName = "IMG_" + L1WebrtcActivity.this.deviceInfo.getSn() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds, so 12,345,678 ms
                // is stored as 12,345 s.
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

                ContentResolver resolver = L1WebrtcActivity.this.getContentResolver();

                Uri imageUri = null;

                try {
                    // 使用外部主存储 URI
                    Uri collectionUri;
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        collectionUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                        // IS_PENDING must be in the values passed to insert, so other apps don't
                        // see the row until the JPEG is fully written.
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);

                    } else {
                        collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    }
                    // The gallery branch and the local branch check the flag separately. Only one
                    // of them runs per capture, because the local branch is the one that clears
                    // it.
                    if(!localImageUrlType){
                        imageUri = resolver.insert(collectionUri, values);
                        if (imageUri != null) {
                            // try-with-resources closes the stream before the catch block runs, so
                            // the delete below happens on a closed stream.
                            try (OutputStream out = resolver.openOutputStream(imageUri)) {
                                if (out != null) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);


                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                        // The values are cleared so that the update changes only
                                        // IS_PENDING and does not send the name, type and dates
                                        // again.
                                        values.clear();
                                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                        resolver.update(imageUri, values, null, null);
                                    }

                                    // The MediaStore URI is passed only after the row is no longer
                                    // pending.
                                    L1WebrtcActivity.this.aliyunOSSUP(null, 2, imageUri);
                                    // 成功
                                    L1WebrtcActivity.this.runOnUiThread(() -> {
                                        ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u622a\u56fe\u5df2\u4fdd\u5b58\u5230\u76f8\u518c");
                                        // This Handler is created inside the runOnUiThread lambda,
                                        // so it is bound to the main looper. The icons are
                                        // restored 1000 ms after the toast.
                                        new Handler().postDelayed(() -> {
                                            L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                            L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                        }, 1000); // 1秒
                                    });

                                }
                            } catch (Exception e) {
                                // Any exception inside this try removes the inserted row,
                                // including one thrown by the pending update or by aliyunOSSUP.
                                resolver.delete(imageUri, null, null); // 删除失败条目
                                Log.e("WebRTCExample", "\u4fdd\u5b58\u622a\u56fe\u5931\u8d25: " + e.getMessage());
                                L1WebrtcActivity.this.runOnUiThread(() -> {
                                    ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u4fdd\u5b58\u622a\u56fe\u5931\u8d25: " + e.getMessage());
                                    L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                    L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                });

                            }
                        } else {
                            L1WebrtcActivity.this.runOnUiThread(() -> {
                                ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u65e0\u6cd5\u521b\u5efa\u56fe\u7247\u6587\u4ef6");
                                L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                            });

                        }
                    }

                    if(localImageUrlType){
                        // The flag is cleared before saving, so a later capture goes to the
                        // gallery even if this save throws.
                        localImageUrlType = false;
                        // 保存图片到本地存储
                        File file = saveImageToLocalStorage(bitmap,fileName);
                        // Every device in the list with the same serial number gets the path, not
                        // only the first match.
                        for (int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++) {
                            DeviceInfoBean device = DeviceManager.getInstance().getDeviceList().get(i);
                            if (L1WebrtcActivity.this.deviceInfo.getSn().equals(device.getSn())) {
                                DeviceManager.getInstance().getDeviceList().get(i).setLocalImageUrl(file.getAbsolutePath());
                            }
                        }
                        // These are called from the save thread after the path has been stored.
                        L1WebrtcActivity.this.hangupVideo();
                        L1WebrtcActivity.this.finish();
                    }


                } catch (Exception e) {
                    Log.e("WebRTCExample", "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                    L1WebrtcActivity.this.runOnUiThread(() -> {
                        ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                        L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                    });

                } finally {
                    // This method owns the bitmap and recycles it on every path, so callers must
                    // not use it after passing it in.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

            }
        }).start();
    }

    private void captureScreenUsingView2(View view) {
        try {
            // 1. 获取视图截图
            final Bitmap bitmap = Bitmap.createBitmap(
                    view.getWidth(),
                    view.getHeight(),
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(bitmap);
            // Content drawn to a SurfaceView's own surface is not produced by View.draw, so the
            // result can be black. That is why it is checked.
            view.draw(canvas);

            // 2. 检查是否为黑屏
            if (isBlackBitmap(bitmap)) {
                // 如果是黑屏，尝试使用全屏截图
                captureScreenUsingScreenshot2();
                // The fallback takes its own screenshot, so this bitmap is no longer needed.
                bitmap.recycle();
            } else {
                // 3. 保存截图到相册
                saveImageToGallery2(bitmap);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // 出错时尝试全屏截图
            captureScreenUsingScreenshot2();
        }
    }

    /**
     * 备用方案：通过 DecorView 全屏截图，并裁剪出视频区域
     */
    private void captureScreenUsingScreenshot2() {
        try {
            // 通过 DecorView 截图
            View decorView = getWindow().getDecorView();
            View rootView = decorView.getRootView();

            // The drawing cache is enabled only for as long as it takes to build the bitmap. If
            // getDrawingCache returns null, createBitmap throws and the catch below reports the
            // failure.
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            if ( this.remoteVideoView2 != null) {
                // 获取 SurfaceViewRenderer 在屏幕中的位置
                int[] location = new int[2];
                // Screen coordinates are used to crop the root-view bitmap. For a 1080x608 view at
                // (0,200) in a 1080x2400 screenshot, 200+608=808 fits, so the crop is taken.
                this.remoteVideoView2.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                int width =  this.remoteVideoView2.getWidth();
                int height = this.remoteVideoView2.getHeight();

                // 从全屏截图中裁剪出 SurfaceViewRenderer 的区域
                if (x >= 0 && y >= 0 && x + width <= bitmap.getWidth() && y + height <= bitmap.getHeight()) {
                    Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
                    // 裁剪区域等于整图时 createBitmap 可能返回原图
                    if (cropped != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = cropped;
                }
            }

            // Ownership passes to saveImageToGallery, which recycles the bitmap when it is done.
            saveImageToGallery(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                ToastUtil.ToastBottow(L1WebrtcActivity.this, "\u622a\u56fe\u5931\u8d25");
                L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
            });

        }
    }

    /**
     * 保存截图到相册
     */
    private void saveImageToGallery2(Bitmap bitmap) {
        if (bitmap == null) {
            runOnUiThread(() -> {
                ToastUtil.ToastBottow(L1WebrtcActivity.this, "\u622a\u56fe\u5931\u8d25\uff1a\u4f4d\u56fe\u4e3a\u7a7a");
                L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
            });

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The timestamp and the serial number are joined with no separator between them,
                // unlike the name used in saveImageToGallery.
                String fileName = "IMG_" + timeStamp + L1WebrtcActivity.this.deviceInfo.getSn() + ".jpg";

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

                ContentResolver resolver = L1WebrtcActivity.this.getContentResolver();
                Uri imageUri;
                try {
                    Uri collectionUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        collectionUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        // IS_PENDING must be set before insert, so the row stays hidden until it
                        // is cleared after the write.
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    } else {
                        collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    if(!localImageUrlType){
                        imageUri = resolver.insert(collectionUri, values);
                        if (imageUri != null) {
                            try (OutputStream out = resolver.openOutputStream(imageUri)) {
                                if (out != null) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        // Only IS_PENDING is sent in this update.
                                        values.clear();
                                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                        resolver.update(imageUri, values, null, null);
                                    }

                                    L1WebrtcActivity.this.aliyunOSSUP(null, 2, imageUri);

                                    L1WebrtcActivity.this.runOnUiThread(() -> {
                                        ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u622a\u56fe\u5df2\u4fdd\u5b58\u5230\u76f8\u518c");

                                        // 恢复原始截图图标
                                        new Handler().postDelayed(() -> {
                                            L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                            L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                        }, 1000); // 1秒
                                    });

                                }
                            } catch (Exception e) {
                                // The stream is already closed here, and the partly written row is
                                // removed.
                                resolver.delete(imageUri, null, null);
                                Log.e("WebRTCExample", "\u4fdd\u5b58\u622a\u56fe\u5931\u8d25: " + e.getMessage());
                                L1WebrtcActivity.this.runOnUiThread(() -> {
                                    ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u4fdd\u5b58\u622a\u56fe\u5931\u8d25: " + e.getMessage());
                                    L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                    L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                });
                            }
                        } else {
                            L1WebrtcActivity.this.runOnUiThread(() -> {
                                ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u65e0\u6cd5\u521b\u5efa\u56fe\u7247\u6587\u4ef6");
                                L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                            });
                        }
                    }

                    if(localImageUrlType){
                        // The flag is cleared before saving, so the next capture uses the gallery
                        // path.
                        localImageUrlType = false;
                        // 保存图片到本地存储
                        File file = saveImageToLocalStorage(bitmap,fileName);
                        // Every matching device entry gets the local path.
                        for (int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++) {
                            DeviceInfoBean device = DeviceManager.getInstance().getDeviceList().get(i);
                            if (L1WebrtcActivity.this.deviceInfo.getSn().equals(device.getSn())) {
                                DeviceManager.getInstance().getDeviceList().get(i).setLocalImageUrl(file.getAbsolutePath());
                            }
                        }
                        L1WebrtcActivity.this.hangupVideo();
                        L1WebrtcActivity.this.finish();
                    }
                } catch (Exception e) {
                    Log.e("WebRTCExample", "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                    runOnUiThread(() -> {
                        ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                        L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                    });
                } finally {
                    // The bitmap is recycled on every path, after both save branches have finished
                    // with it.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }).start();
    }


}
