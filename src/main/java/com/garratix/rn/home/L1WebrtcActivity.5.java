package com.garratix.rn.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import base.BaseActivity;
import com.garratix.rn.utils.UmamiClient;
import com.garratix.rn.utils.UmamiUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import tool.ToastUtil;

@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {

    private boolean isRecording = false;
    private boolean isRecording2 = false;

    private MediaRecorder mediaRecorder;
    private MediaRecorder mediaRecorder1;
    private MediaRecorder mediaRecorder2;

    private Timer longPressTimer = null;
    private boolean isLongPressing = false;

    private View redDot;
    private View blueView;


    /**
     * -1 means no edge send yet in the current drag.
     */
    private float lastAngle = -1;
    private float radius;


    private int videoWidth = 0;
    private int videoHeight = 0;

    private CustomSurfaceViewRenderer remoteVideoView;
    private CustomSurfaceViewRenderer remoteVideoView2;

    private LinearLayout ll_left_btn_h;
    private android.widget.ImageButton btn_left_Middle;

    private Button btn_full;
    private Button btn_full2;
    private Button btn_hd;
    private Button btn_operatingPanel;
    private Button btn_pet;
    private Button btn_photo;
    private Button btn_recharge;
    private Button btn_unmute;
    private Button btn_video;
    private Button btn_video_h;
    private Button btn_voice;

    private ScrollView scrollView;
    private SeekBar seekBar_speed;

    private String videoFilePath;
    private String videoFilePath1;
    private String videoFilePath2;

    private final UmamiClient umami = new UmamiClient();

    private void moveMiddleDown() {
        int parentHeight = ll_left_btn_h.getHeight();
        int buttonHeight = btn_left_Middle.getHeight();
        // Lines the button's bottom up with the parent's. Both heights are 0 until layout has run.
        btn_left_Middle.setY(parentHeight - buttonHeight);
        Log.d("MainActivity", "向下移动了");
    }

    private void resetMiddleButton2() {
        int parentHeight = ll_left_btn_h.getHeight();
        int buttonHeight = btn_left_Middle.getHeight();
        // 计算中间位置
        btn_left_Middle.setY((parentHeight - buttonHeight) / 2);
        Log.d("MainActivity", "中间按钮恢复到中间位置");
    }


    void stopUI() {
        btn_pet.setEnabled(false);
        btn_pet.setAlpha(0.5f);
        btn_voice.setEnabled(false);
        btn_voice.setAlpha(0.5f);
        btn_photo.setEnabled(false);
        btn_photo.setAlpha(0.5f);
        btn_video.setEnabled(false);
        btn_video.setAlpha(0.5f);
        btn_unmute.setEnabled(false);
        btn_unmute.setAlpha(0.5f);
        btn_hd.setEnabled(false);
        btn_hd.setAlpha(0.5f);
        btn_full.setEnabled(false);
        btn_full.setAlpha(0.5f);
        btn_full2.setEnabled(false);
        btn_full2.setAlpha(0.5f);
    }

    /**
     * Also enables recharge and operatingPanel, which stopUI leaves as they are.
     */
    void startUI() {
        btn_pet.setEnabled(true);
        btn_pet.setAlpha(1f);
        btn_voice.setEnabled(true);
        btn_voice.setAlpha(1f);
        btn_recharge.setEnabled(true);
        btn_recharge.setAlpha(1f);

        // operatingPanel 按钮的状态更新
        btn_operatingPanel.setEnabled(true);        // 设置为可用
        btn_operatingPanel.setAlpha(1f);            // 设置为不透明

        btn_photo.setEnabled(true);
        btn_photo.setAlpha(1f);
        btn_video.setEnabled(true);
        btn_video.setAlpha(1f);
        btn_unmute.setEnabled(true);
        btn_unmute.setAlpha(1f);
        btn_hd.setEnabled(true);
        btn_hd.setAlpha(1f);
        btn_full.setEnabled(true);
        btn_full.setAlpha(1f);
        btn_full2.setEnabled(true);
        btn_full2.setAlpha(1f);
    }

    private void ptzUI() {

        // 在布局完成后初始化红点位置
        blueView.post(() -> {
            // 设置红点位置为蓝点的中心
            redDot.setX(blueView.getWidth() / 2f - redDot.getWidth() / 2f);
            redDot.setY(blueView.getHeight() / 2f - redDot.getHeight() / 2f);

            // 计算半径
            radius = blueView.getWidth() / 2f;
        });


        redDot.setOnTouchListener(new View.OnTouchListener() {
            private float initialX, initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 禁用ScrollView的触摸事件拦截
                        scrollView.requestDisallowInterceptTouchEvent(true);

                        // 记录初始位置
                        initialX = event.getRawX() - v.getX();
                        initialY = event.getRawY() - v.getY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);

                        // 计算新位置
                        float newX = event.getRawX() - initialX;
                        float newY = event.getRawY() - initialY;

                        // 红点中心坐标
                        float viewX = newX + redDot.getWidth() / 2f;
                        float viewY = newY + redDot.getHeight() / 2f;

                        // 计算相对于蓝点中心的坐标
                        float centerX = blueView.getWidth() / 2f;
                        float centerY = blueView.getHeight() / 2f;
                        float dx = viewX - centerX;
                        float dy = viewY - centerY;

                        // 计算距离
                        float distance = (float) Math.sqrt(dx * dx + dy * dy);

                        // 如果超出圆的范围，限制在圆内
                        float maxRadius = blueView.getWidth() / 2f - redDot.getWidth() / 2f;
                        if (distance > maxRadius) {
                            // Pulls the dot back onto the rim along the same direction. Offset
                            // (60, 80) has distance 100, and with maxRadius 80 the ratio is 0.8,
                            // so it becomes (48, 64).
                            float ratio = maxRadius / distance;
                            newX = centerX + dx * ratio - redDot.getWidth() / 2f;
                            newY = centerY + ratio * dy - redDot.getHeight() / 2f;
                        }

                        // 计算角度
                        float angle = (float) Math.toDegrees(Math.atan2(dx, -dy));
                        if (angle < 0) angle += 360;

                        // 检查是否到达边缘（考虑一定的误差范围）
                        boolean isAtEdge = distance >= maxRadius - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, v.getResources().getDisplayMetrics());

                        // 只在非边缘位置发送角度更新
                        if (!isAtEdge) {
                            dataSendMessage(String.valueOf(angle), null, 20, null);
                        }

                        // 只在达到边缘且（是第一次检测到边缘或角度变化超过阈值）时才发送云台旋转命令
                        if (isAtEdge && (lastAngle == -1 || Math.abs(angle - lastAngle) > 5)) {
                            // Must be stored before trackEventForPanControl, which reports
                            // lastAngle as the degree.
                            lastAngle = angle;
                            trackEventForPanControl();
                            dataSendMessage(String.valueOf(angle), null, 9, null);
                        }

                        // 移动红点
                        v.setX(newX);
                        v.setY(newY);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 重新启用ScrollView的触摸事件拦截
                        scrollView.requestDisallowInterceptTouchEvent(false);

                        // 重置角度记录，为下次拖动做准备
                        lastAngle = -1;

                        // Sent on both UP and CANCEL, so the release message also goes out when
                        // the gesture is taken away.
                        dataSendMessage(null, null, 10, null);

                        // 创建动画集合
                        AnimatorSet animatorSet = new AnimatorSet();

                        // 计算目标位置（蓝点的中心）
                        float targetX = blueView.getWidth() / 2f - v.getWidth() / 2f;
                        float targetY = blueView.getHeight() / 2f - v.getHeight() / 2f;

                        // 创建X轴和Y轴的动画
                        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(v, "x", targetX);
                        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(v, "y", targetY);

                        // 同时播放X和Y轴的动画
                        animatorSet.playTogether(xAnimator, yAnimator);
                        animatorSet.setDuration(200); // 设置动画时长
                        animatorSet.start();

                        return true;

                    default:
                        return false;
                }
            }
        });
    }

    private void trackEventForPanControl() {
        HashMap<String, Object> data = new HashMap<>();
        // Integer division: progress 0 to 99 gives 0, and 100 gives 1.
        data.put("force", seekBar_speed.getProgress() / 100); // 添加力度参数
        data.put("degree", lastAngle); // 添加角度参数
        umami.trackEvent(this, "pan_control", data);
    }

    private void stopLongPressTimer() {
        if (longPressTimer != null) {
            // purge drops the cancelled tasks from the timer queue. The flag is cleared even when
            // no timer exists.
            longPressTimer.cancel();
            longPressTimer.purge();
            longPressTimer = null;
        }
        isLongPressing = false;
    }

    private void stopRecording() {
        // Stop must come before reset and release. The surface is detached only after the recorder
        // is released.
        if (mediaRecorder != null && isRecording) {
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                remoteVideoView.removeRecordingSurface();
                saveToGallery();

                runOnUiThread(() -> {
                    // 恢复录制按钮图标
                    btn_video.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon4, 0, 0);
                    btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon4, 0, 0);
                    ToastUtil.ToastBottow(this, "录制已保存到相册");
                });

            } catch (Exception e) {
                Log.e("WebRTCExample", "停止录制时出错: " + e.getMessage());
                e.printStackTrace();
            }
            // Cleared after the catch, so a failed stop still leaves the flag false and a repeat
            // call does nothing.
            isRecording = false;
        }
    }

    private void stopRecording2() {
        if (mediaRecorder2 != null && isRecording2) {
            try {
                mediaRecorder2.stop();
                mediaRecorder2.reset();
                mediaRecorder2.release();
                mediaRecorder2 = null;
                remoteVideoView2.removeRecordingSurface();
                // Points videoFilePath at the second file so saveToGallery() copies it. The field
                // keeps that value afterwards.
                videoFilePath = videoFilePath2;
                saveToGallery();

                runOnUiThread(() -> {
                    // 恢复录制按钮图标
                    btn_video.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon4, 0, 0);
                    btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon4, 0, 0);
                    ToastUtil.ToastBottow(this, "录制已保存到相册");
                });

            } catch (Exception e) {
                Log.e("WebRTCExample", "停止录制时出错: " + e.getMessage());
                e.printStackTrace();
            }
            isRecording2 = false;
        }
    }

    private void saveToGallery() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, "WebRTC Recording");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is in seconds, while DATE_TAKEN is in milliseconds.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        String fileName = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()) + ".mp4";
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);

        ContentResolver resolver = getContentResolver();
        Uri contentUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // IS_PENDING hides the entry from other apps until the copy is done and it is reset to
            // 0 below.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        } else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        Uri uri = resolver.insert(contentUri, values);

        if (uri != null) {
            try {
                try (OutputStream outputStream = resolver.openOutputStream(uri);
                     InputStream inputStream = new FileInputStream(videoFilePath)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks. read returns -1 at end of file, which ends the
                    // loop.
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }

                File videoFile = new File(videoFilePath);
                // Checked after the copy. Throwing here goes to the catch, which deletes the
                // gallery entry and skips the upload.
                if (!videoFile.exists() || videoFile.length() <= 0) {
                    throw new IOException(videoFile.exists() ? "视频文件大小为0" : "视频文件不存在");
                }

                // Reached only when the copy finished and the source file is non-empty.
                aliyunOSSUP(videoFilePath, 1, null); // 1 表示视频上传

                runOnUiThread(() -> {

                });


            } catch (IOException e) {
                // Removes the inserted entry so no empty or pending video stays in the gallery.
                resolver.delete(uri, null, null);
                Log.e("WebRTCExample", "Error saving to gallery: " + e.getMessage());
            }
        }

    }

    /**
     * 开始录制视频
     */
    private void startRecording(int index) {
        try {

            // 获取时间戳作为时间
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

            // 获取应用专属外部存储目录
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WebRTC_Recordings");
            // Nothing has been created yet, so returning leaves all recorders and flags untouched.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e("WebRTCExample", "Failed to create directory");
                return;
            }

            // 设置视频文件路径 时间戳+_+1或2+.mp4
            videoFilePath1 = dir.getPath() + File.separator + "VID_" + timestamp + "_1.mp4";
            videoFilePath2 = dir.getPath() + File.separator + "VID_" + timestamp + "_2.mp4";


            if (index == 1) {
                mediaRecorder1 = new MediaRecorder();
                // Rotates playback by 180 degrees through the MP4 orientation hint; the encoded
                // frames are not turned.
                mediaRecorder1.setOrientationHint(180);
                // MediaRecorder needs its sources before the output format, and encoders and sizes
                // after it. prepare must come before getSurface.
                mediaRecorder1.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder1.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder1.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder1.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                // 4,000,000 bps is 4 Mbps video. Audio below is 192 kbps at 48 kHz.
                mediaRecorder1.setVideoEncodingBitRate(4000000);   // 视频编码比特率
                mediaRecorder1.setVideoFrameRate(30);             // 帧率
                // videoWidth and videoHeight start at 0, so they must hold the stream size before
                // recording starts.
                mediaRecorder1.setVideoSize(videoWidth, videoHeight);
                mediaRecorder1.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder1.setAudioEncodingBitRate(192000);   // 音频编码比特率
                mediaRecorder1.setAudioSamplingRate(48000);       // 采样率
                mediaRecorder1.setOutputFile(videoFilePath1);
                mediaRecorder1.prepare();
                Surface recordingSurface = mediaRecorder1.getSurface();
                // The surface is attached to the renderer before start, so the recorder gets
                // frames from the start.
                remoteVideoView.addRecordingSurface(recordingSurface, mediaRecorder1);
                mediaRecorder1.start();
            } else if (index == 2) {
                mediaRecorder2 = new MediaRecorder();
                mediaRecorder2.setOrientationHint(180);
                mediaRecorder2.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder2.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder2.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder2.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder2.setVideoEncodingBitRate(4000000);   // 视频编码比特率
                mediaRecorder2.setVideoFrameRate(30);             // 帧率
                mediaRecorder2.setVideoSize(videoWidth, videoHeight);
                mediaRecorder2.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder2.setAudioEncodingBitRate(192000);   // 音频编码比特率
                mediaRecorder2.setAudioSamplingRate(48000);       // 采样率
                mediaRecorder2.setOutputFile(videoFilePath2);
                mediaRecorder2.prepare();
                Surface recordingSurface = mediaRecorder2.getSurface();
                remoteVideoView2.addRecordingSurface(recordingSurface, mediaRecorder2);
                mediaRecorder2.start();
            } else if (index == 3) {
                mediaRecorder1 = new MediaRecorder();
                mediaRecorder1.setOrientationHint(180);
                mediaRecorder1.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder1.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder1.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder1.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder1.setVideoEncodingBitRate(4000000);   // 视频编码比特率
                mediaRecorder1.setVideoFrameRate(30);             // 帧率
                mediaRecorder1.setVideoSize(videoWidth, videoHeight);
                mediaRecorder1.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder1.setAudioEncodingBitRate(192000);   // 音频编码比特率
                mediaRecorder1.setAudioSamplingRate(48000);       // 采样率
                mediaRecorder1.setOutputFile(videoFilePath1);
                mediaRecorder1.prepare();
                Surface recordingSurface = mediaRecorder1.getSurface();
                remoteVideoView.addRecordingSurface(recordingSurface, mediaRecorder1);
                mediaRecorder1.start();


                mediaRecorder2 = new MediaRecorder();
                mediaRecorder2.setOrientationHint(180);
                mediaRecorder2.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder2.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder2.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder2.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder2.setVideoEncodingBitRate(4000000);   // 视频编码比特率
                mediaRecorder2.setVideoFrameRate(30);             // 帧率
                mediaRecorder2.setVideoSize(videoWidth, videoHeight);
                mediaRecorder2.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder2.setAudioEncodingBitRate(192000);   // 音频编码比特率
                mediaRecorder2.setAudioSamplingRate(48000);       // 采样率
                mediaRecorder2.setOutputFile(videoFilePath2);
                mediaRecorder2.prepare();
                Surface recordingSurface2 = mediaRecorder2.getSurface();
                remoteVideoView2.addRecordingSurface(recordingSurface2, mediaRecorder2);
                mediaRecorder2.start();
            }
            // Set for any index, including 3, where both recorders run under this one flag.
            isRecording = true;
            runOnUiThread(() -> {
                // 改变录制按钮图标
                btn_video.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.video_on, 0, 0);
                btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.video_on, 0, 0);
                ToastUtil.ToastBottow(this, "开始录制");
            });
        } catch (IOException e) {
            Log.e("WebRTCExample", "录制启动失败: " + e.getMessage());
            e.printStackTrace();
            isRecording = false;
            if (mediaRecorder1 != null) {
                mediaRecorder1.release();
                mediaRecorder1 = null;
            }
            if (mediaRecorder2 != null) {
                mediaRecorder2.release();
                mediaRecorder2 = null;
            }
        }
    }

    private void stopRecording(int index) {
        try {
            if (index == 1) {
                mediaRecorder1.stop();
                mediaRecorder1.reset();
                mediaRecorder1.release();
                mediaRecorder1 = null;
                remoteVideoView.removeRecordingSurface();
                saveToGallery(videoFilePath1);
            } else if (index == 2) {
                mediaRecorder2.stop();
                mediaRecorder2.reset();
                mediaRecorder2.release();
                mediaRecorder2 = null;
                remoteVideoView2.removeRecordingSurface();
                saveToGallery(videoFilePath2);
            } else if (index == 3) {
                // For index 3 each recorder is stopped, reset and released in turn before either
                // surface is removed.
                mediaRecorder1.stop();
                mediaRecorder1.reset();
                mediaRecorder1.release();
                mediaRecorder1 = null;
                mediaRecorder2.stop();
                mediaRecorder2.reset();
                mediaRecorder2.release();
                mediaRecorder2 = null;
                remoteVideoView.removeRecordingSurface();
                remoteVideoView2.removeRecordingSurface();
                saveToGallery(videoFilePath1);
                saveToGallery(videoFilePath2);
            }
            runOnUiThread(() -> {
                // 恢复录制按钮图标
                btn_video.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon4, 0, 0);
                btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon4, 0, 0);
                ToastUtil.ToastBottow(this, "录制已保存到相册");
            });

        } catch (Exception e) {
            Log.e("WebRTCExample", "停止录制时出错: " + e.getMessage());
            e.printStackTrace();
        }
        isRecording = false;
    }
}
