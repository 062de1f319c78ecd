package com.garratix.rn.home;

import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.signer.SignVersion;
import com.google.gson.Gson;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.StsResponse;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.UmamiUrl;
import java.math.BigInteger;
import java.util.Map;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;

/**
 * L1 Webrtc播放
 */
@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {
  private CustomSurfaceViewRenderer remoteVideoView;
  private CustomSurfaceViewRenderer remoteVideoView2;
  private DeviceInfoBean deviceInfo;
  private OSSClient ossClient;
  private RelativeLayout rl_top, rl_top2;
  private TextView tv_topTime;
  private View gesture_video_view, gesture_video_view_two;
  private PeerConnection peerConnection;
  private TextView rate;
  //方向拖动
  private ImageButton btnMiddle,btn_left_Middle;

  private LinearLayout ll_battery;
  private Button btn_full;
  private Button btn_full2;
  private Button btn_hd_h;
  private Button btn_pet_h;
  private Button btn_photo_h;
  private Button btn_unmute_h;
  private Button btn_voice_h;
  private Button btn_video_h;

  private RelativeLayout rl_btn;
  private LinearLayout ll_right_btn_h;
  private TextView tv_video_time;
  private boolean isRecordingVideo = false;
  private ImageView iv_wifi;
  private ImageView iv_battery;
  /**
   * A Handler made with no Looper argument uses the thread that creates the activity. That is the
   * main thread here, so posted runnables may touch views.
   */
  private Handler handler = new Handler();
  private long startTime = 0;

  private void gestureRemoteVideoView() {
    // 初始化手势检测器
    scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        gestureStartSpan = detector.getCurrentSpan();
        hasScaledThisGesture = false; // 标记开始缩放
        // Returning false here makes the detector ignore the rest of this pinch, so onScale never
        // runs while scaling is disabled.
        return isScalingEnabled;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        if (!isScalingEnabled) return false;

        float scaleFactor = detector.getScaleFactor();
        float newScale = currentScale * scaleFactor;

        // 限制缩放范围
        newScale = Math.max(1.0f, Math.min(newScale, 8.0f));

        // Per-event changes of 0.01 or less are dropped rather than carried forward. This avoids
        // starting a new animation for every tiny change.
        if (Math.abs(newScale - currentScale) > 0.01f) { // 避免变化过小
          currentScale = newScale;
          updateScaleWithAnimation();
        }

        return true;
      }

    });
    gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // onDown must return true, or the detector stops delivering the scroll and tap events that
        // follow.
        lastPosX = posX;
        lastPosY = posY;
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // When not in full screen, a tap always shows the overlay and restarts the countdown. In
        // full screen, it toggles the side controls instead.
        if (!btn_full.isSelected()) {
          ll_battery.setVisibility(View.VISIBLE);
          rl_top.setVisibility(View.VISIBLE);
          rl_top2.setVisibility(View.VISIBLE);
          rl_btn.setVisibility(View.VISIBLE);
          btn_full.setVisibility(View.VISIBLE);
          tv_topTime.setVisibility(View.VISIBLE);
          rate.setVisibility(View.VISIBLE);
          iv_wifi.setVisibility(View.VISIBLE);
          iv_battery.setVisibility(View.VISIBLE);
          // 启动倒计时
          startCountDownTimer();
        } else {
          // The visibility of btn_unmute_h stands for the whole set of full-screen controls. All
          // of them are hidden or shown together based on it.
          if (btn_unmute_h.getVisibility() == View.VISIBLE) {
            ll_battery.setVisibility(View.GONE);
            btn_unmute_h.setVisibility(View.GONE);
            btn_pet_h.setVisibility(View.GONE);
            btn_hd_h.setVisibility(View.GONE);
            btn_photo_h.setVisibility(View.GONE);
            btn_video_h.setVisibility(View.GONE);
            btn_voice_h.setVisibility(View.GONE);
            tv_topTime.setVisibility(View.GONE);
            rate.setVisibility(View.GONE);
            iv_wifi.setVisibility(View.GONE);
            iv_battery.setVisibility(View.GONE);
          } else {
            tv_topTime.setVisibility(View.VISIBLE);
            rate.setVisibility(View.VISIBLE);
            iv_wifi.setVisibility(View.VISIBLE);
            iv_battery.setVisibility(View.VISIBLE);
            ll_battery.setVisibility(View.VISIBLE);
            btn_unmute_h.setVisibility(View.VISIBLE);
            btn_pet_h.setVisibility(View.VISIBLE);
            btn_hd_h.setVisibility(View.VISIBLE);
            btn_photo_h.setVisibility(View.VISIBLE);
            btn_video_h.setVisibility(View.VISIBLE);
            btn_voice_h.setVisibility(View.VISIBLE);
            // 启动倒计时
            startCountDownTimer();
          }
        }
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // 仅当放大时允许拖动
        if (currentScale > 1.0f) {
          // distanceX and distanceY are the previous position minus the current one, so
          // subtracting them moves the view with the finger.
          posX = posX - distanceX;
          posY = posY - distanceY;

          // 手动限制拖动边界
          fixTranslation();
        }
        return true;
      }
    });
// 设置触摸事件侦听器
    gesture_video_view.setOnTouchListener((v, event) -> {
      // Both detectors must see every event, so each result is stored before the OR. Writing the
      // two calls inside one `||` would skip the gesture detector whenever the scale detector
      // returned true.
      boolean scaleResult = scaleGestureDetector.onTouchEvent(event);
      boolean dragResult = gestureDetector.onTouchEvent(event);
      return scaleResult || dragResult;
    });
  }

  /**
   * This mirrors gestureRemoteVideoView with its own scale and position fields for
   * remoteVideoView2. Any change must be made in both.
   */
  private void gestureRemoteVideoView2() {
    // 初始化手势检测器
    scaleGestureDetector2 = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        gestureStartSpan2 = detector.getCurrentSpan();
        hasScaledThisGesture2 = false; // 标记开始缩放
        return isScalingEnabled2;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        if (!isScalingEnabled2) return false;

        float scaleFactor = detector.getScaleFactor();
        float newScale = currentScale2 * scaleFactor;

        // 限制缩放范围
        newScale = Math.max(1.0f, Math.min(newScale, 8.0f));

        if (Math.abs(newScale - currentScale2) > 0.01f) { // 避免变化过小
          currentScale2 = newScale;
          updateScaleWithAnimation2();
        }

        return true;
      }

    });
    gestureDetector2 = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        lastPosX2 = posX2;
        lastPosY2 = posY2;
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // This view's tap checks btn_full2, but it shows btn_full and the same shared overlay as
        // the first view.
        if (!btn_full2.isSelected()) {
          rl_top.setVisibility(View.VISIBLE);
          rl_top2.setVisibility(View.VISIBLE);
          rl_btn.setVisibility(View.VISIBLE);
          btn_full.setVisibility(View.VISIBLE);
          tv_topTime.setVisibility(View.VISIBLE);
          ll_battery.setVisibility(View.VISIBLE);
          rate.setVisibility(View.VISIBLE);
          iv_wifi.setVisibility(View.VISIBLE);
          iv_battery.setVisibility(View.VISIBLE);
          // 启动倒计时
          startCountDownTimer();
        } else {
          if (btn_unmute_h.getVisibility() == View.VISIBLE) {
            btn_unmute_h.setVisibility(View.GONE);
            btn_pet_h.setVisibility(View.GONE);
            btn_hd_h.setVisibility(View.GONE);
            btn_photo_h.setVisibility(View.GONE);
            btn_video_h.setVisibility(View.GONE);
            btn_voice_h.setVisibility(View.GONE);
            tv_topTime.setVisibility(View.GONE);
            rate.setVisibility(View.GONE);
            iv_wifi.setVisibility(View.GONE);
            iv_battery.setVisibility(View.GONE);
            ll_battery.setVisibility(View.GONE);
          } else {
            btn_unmute_h.setVisibility(View.VISIBLE);
            btn_pet_h.setVisibility(View.VISIBLE);
            btn_hd_h.setVisibility(View.VISIBLE);
            btn_photo_h.setVisibility(View.VISIBLE);
            btn_video_h.setVisibility(View.VISIBLE);
            btn_voice_h.setVisibility(View.VISIBLE);
            tv_topTime.setVisibility(View.VISIBLE);
            rate.setVisibility(View.VISIBLE);
            iv_wifi.setVisibility(View.VISIBLE);
            iv_battery.setVisibility(View.VISIBLE);
            ll_battery.setVisibility(View.VISIBLE);
            // 启动倒计时
            startCountDownTimer();
          }
        }
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // 仅当放大时允许拖动
        if (currentScale2 > 1.0f) {
          posX2 = posX2 - distanceX;
          posY2 = posY2 - distanceY;

          // 手动限制拖动边界
          fixTranslation2();
        }
        return true;
      }
    });
// 设置触摸事件侦听器
    gesture_video_view_two.setOnTouchListener((v, event) -> {
      boolean scaleResult = scaleGestureDetector2.onTouchEvent(event);
      boolean dragResult = gestureDetector2.onTouchEvent(event);
      return scaleResult || dragResult;
    });
  }

  private float currentScale = 1.0f; // 当前缩放比例
  private float posX, posY; // 图像的位置
  private float lastPosX, lastPosY; // 上一次触摸事件的位置
  private ScaleGestureDetector scaleGestureDetector; // 手势检测器
  private GestureDetector gestureDetector; // 手势检测器
  // 缩放控制逻辑
  private float gestureStartSpan; // 记录手势初始距离
  private boolean hasScaledThisGesture = false; // 使用这个标志来表示当前是否已经缩放过
  private boolean isScalingEnabled = true; // 默认缩放功能开启
    private void updateScaleWithAnimation() {
    // 平滑过渡
    remoteVideoView.animate()
      .scaleX(currentScale)
      .scaleY(currentScale)
      .setDuration(100) // 动画时长
      .start();

    // Zooming out shrinks the allowed pan range, so the current offset is clamped again. For
    // example, going from scale 3 to 2 on a 1000-wide view cuts the bound from 1000 to 500.
    fixTranslation(); // 调整位置
  }

  private void fixTranslation() {
    // A view scaled around its centre overflows by size*(scale-1), half on each side. For example,
    // width 1000 at scale 2 gives a bound of 500, so posX stays in [-500, 500]. At scale 1 the
    // bound is 0, which snaps the view back to centre.
    float maxTranslateX = (remoteVideoView.getWidth() * (currentScale - 1)) / 2;
    float maxTranslateY = (remoteVideoView.getHeight() * (currentScale - 1)) / 2;

    posX = Math.max(-maxTranslateX, Math.min(posX, maxTranslateX));
    posY = Math.max(-maxTranslateY, Math.min(posY, maxTranslateY));

    remoteVideoView.setTranslationX(posX);
    remoteVideoView.setTranslationY(posY);
  }


  private float currentScale2 = 1.0f; // 当前缩放比例
  private float posX2, posY2; // 图像的位置
  private float lastPosX2, lastPosY2; // 上一次触摸事件的位置
  private ScaleGestureDetector scaleGestureDetector2; // 手势检测器
  private GestureDetector gestureDetector2; // 手势检测器
  // 缩放控制逻辑
  private float gestureStartSpan2; // 记录手势初始距离
  private boolean hasScaledThisGesture2 = false; // 使用这个标志来表示当前是否已经缩放过
  private boolean isScalingEnabled2 = true; // 默认缩放功能开启
  private void updateScaleWithAnimation2() {
    // 平滑过渡
    remoteVideoView2.animate()
      .scaleX(currentScale2)
      .scaleY(currentScale2)
      .setDuration(100) // 动画时长
      .start();

    fixTranslation2(); // 调整位置
  }

  private void fixTranslation2() {
    float maxTranslateX = (remoteVideoView2.getWidth() * (currentScale2 - 1)) / 2;
    float maxTranslateY = (remoteVideoView2.getHeight() * (currentScale2 - 1)) / 2;

    posX2 = Math.max(-maxTranslateX, Math.min(posX2, maxTranslateX));
    posY2 = Math.max(-maxTranslateY, Math.min(posY2, maxTranslateY));

    remoteVideoView2.setTranslationX(posX2);
    remoteVideoView2.setTranslationY(posY2);
  }

  private void aliyunOSSHomeImage(String path) {
    // 获取 STS 凭证
    NetworkManager.getInstance().get("web/ipc/saas/camera-preview/v1/sts", null, new NetworkManager.NetworkCallback() {
      @Override
      public void onSuccess(String data) {
        try {
          // 解析 STS 凭证
          StsResponse response = new Gson().fromJson(data, StsResponse.class);
          if (response != null && response.getData() != null && response.getData().getCredentials() != null) {
            String accessKeyId = response.getData().getCredentials().getAccessKeyId();
            String accessKeySecret = response.getData().getCredentials().getAccessKeySecret();
            String securityToken = response.getData().getCredentials().getSecurityToken();
            response.getData().getCredentials().getExpiration();
            // 初始化 OSS 客户端
            OSSStsTokenCredentialProvider ossStsTokenCredentialProvider = new OSSStsTokenCredentialProvider(
              accessKeyId, accessKeySecret, securityToken);
            ClientConfiguration conf = new ClientConfiguration();
            conf.setSignVersion(SignVersion.V4);
            ossClient = new OSSClient(mBaseActivity, "https://oss-cn-shanghai.aliyuncs.com", ossStsTokenCredentialProvider);

            UserManager.getInstance().getCurrentUser().get_id();
            System.currentTimeMillis();
            try {
              // 生成文件路径
              String objectKey =
                "camera_preview/" + UserManager.getInstance().getCurrentUser().get_id() + "/" +
                  deviceInfo.getUsn();
              // The key depends only on the user id and the device usn. A later upload for the
              // same pair replaces the earlier image.
              PutObjectRequest put = new PutObjectRequest("jujiu-prod", objectKey, path);

              // 添加上传进度回调
              Log.d("OSS", "开始上传图片: " + path);
              put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                  // The size is multiplied by 100 before dividing; otherwise integer division
                  // gives 0 until the upload completes. For example, 512 of 2048 bytes gives 25.
                  int progress = (int) (100 * currentSize / totalSize);
                  Log.d("OSS", String.format("上传进度: %d%%", progress));
                  runOnUiThread(() -> {
                  });
                }
              });

              // 使用异步方式上传
              ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                  Log.d("OSS", "上传成功: " + objectKey);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                  String errorMsg = "上传失败";
                  if (clientException != null) {
                    errorMsg += ": " + clientException.getMessage();
                    Log.e("OSS", "客户端异常: " + clientException.getMessage());
                  }
                  if (serviceException != null) {
                    errorMsg += ": " + serviceException.getMessage();
                    Log.e("OSS", "服务端异常: " + serviceException.getMessage());
                  }
                  String finalErrorMsg = errorMsg;
                  // The toast is posted with runOnUiThread because the OSS callback may arrive on
                  // a worker thread.
                  runOnUiThread(() -> Toast.makeText(mBaseActivity, finalErrorMsg, Toast.LENGTH_SHORT).show());
                }
              });
            } catch (Exception e) {
              Log.e("OSS", "准备上传文件失败: " + e.getMessage());
              // Rethrowing sends the error to the outer catch, which logs it again and shows the
              // toast.
              throw e; // 重新抛出异常以触发外层的错误处理
            }
          } else {
            // A missing response, data or credentials object is treated like any other failure and
            // ends in the outer catch.
            throw new Exception("获取 STS 凭证失败");
          }
        } catch (Exception e) {
          Log.e("OSS", "上传过程出错: " + e.getMessage());
          // runOnUiThread runs at once on the UI thread and posts otherwise, so this works on any
          // callback thread.
          runOnUiThread(() -> {
            Toast.makeText(mBaseActivity, "上传失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
          });
        }
      }

      @Override
      public void onError(Exception e) {
        Log.e("OSS", "获取 STS 凭证失败: " + e.getMessage());
        runOnUiThread(() -> {
          Toast.makeText(mBaseActivity, "获取上传凭证失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
      }
    });
  }
  private Runnable updateTimerRunnable;
  private void startTimer() {
    isRecordingVideo = true;
    // startTime is set before the first post, so the first tick measures from now.
    startTime = System.currentTimeMillis();
    handler.post(updateTimerRunnable);
  }

  private void stopTimer() {
    isRecordingVideo = false;
    // Removing the callbacks stops later ticks, and the label goes back to zero.
    handler.removeCallbacks(updateTimerRunnable);
    tv_video_time.setText("00:00:00");
  }

  // 获取 RTC 统计信息
  private long lastBytesReceived = 0;
  private long lastTimestamp = 0;
  private void getWebRTCStats() {
    try {
      // The polling stops once the activity is going away, so no stats callback updates a dead
      // view.
      if (isFinishing() || isDestroyed()) {
        stopStatsTimer();
        return;
      }
      // Stats are read only while ICE is CONNECTED. Otherwise this call does nothing.
      if (peerConnection != null && 
          peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED) {
        peerConnection.getStats(report -> {
          if (report == null) {
            Log.e("WebRTCExample", "Stats report is null");
            return;
          }
          
          long currentTime = System.currentTimeMillis();
          // The first report only records a start time. No bitrate is shown until a second sample
          // exists.
          if (lastTimestamp == 0) {
            lastTimestamp = currentTime;
            return;
          }
          
          // The timestamps are in milliseconds; dividing by 1000.0 gives seconds as a fraction.
          double timeDiff = (currentTime - lastTimestamp) / 1000.0; // 转换为秒
          
          for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
            RTCStats stats = entry.getValue();
            String statsType = stats.getType();
            
            if ("inbound-rtp".equals(statsType)) {
              Map<String, Object> members = stats.getMembers();
              // 获取当前已接收字节数
              BigInteger bytesReceivedBigInt = (BigInteger) members.get("bytesReceived");
              long bytesReceived = bytesReceivedBigInt.longValue();

              // 计算码率
              if (bytesReceived >= lastBytesReceived && timeDiff > 0) {
                // Bytes are converted to bits over elapsed seconds. For example, 250000 bytes in
                // 2.0 s gives 1000000 b/s, shown as "976.56 Kb/s".
                long bitsPerSecond = (long) ((bytesReceived - lastBytesReceived) * 8.0 / timeDiff);

                // 更新UI
                String bitrate = formatBitrate(bitsPerSecond);
                runOnUiThread(() -> rate.setText(bitrate));

                // 更新上一次的数据
                lastBytesReceived = bytesReceived;
              }
            }
          }
          
          // The timestamp advances after every report, even one with no inbound-rtp entry.
          lastTimestamp = currentTime;
        });
      }
    } catch (Exception e) {
      Log.e("WebRTCExample", "获取 WebRTC 统计信息错误: " + e.getMessage());
    }
  }

  // 格式化码率显示
  private String formatBitrate(long bitsPerSecond) {
    // Units step by 1024, not 1000. For example, 1500000 b/s is shown as "1.43 Mb/s". 1024^3 still
    // fits in an int.
    if (bitsPerSecond < 1024) {
      return String.format("%.2f b/s", (double) bitsPerSecond);
    } else if (bitsPerSecond < 1024 * 1024) {
      return String.format("%.2f Kb/s", (double) bitsPerSecond / 1024);
    } else if (bitsPerSecond < 1024 * 1024 * 1024) {
      return String.format("%.2f Mb/s", (double) bitsPerSecond / (1024 * 1024));
    } else {
      return String.format("%.2f Gb/s", (double) bitsPerSecond / (1024 * 1024 * 1024));
    }
  }

  private void moveMiddleToLeft() {
    btnMiddle.setX(0); // 直接设置到最左边
    Log.d("MainActivity", "向左移动了");
  }

  private void moveMiddleToRight() {
    // The width of ll_right_btn_h is the travel range. For example, 300 wide with a 60-wide button
    // gives x = 240.
    btnMiddle.setX(ll_right_btn_h.getWidth() - btnMiddle.getWidth()); // 直接设置到最右边
    Log.d("MainActivity", "向右移动了");
  }

  private void resetMiddleButton() {
    // This uses the same range as moveMiddleToRight. For example, (300 - 60) / 2 gives x = 120.
    int centerX = (ll_right_btn_h.getWidth() - btnMiddle.getWidth()) / 2;
    btnMiddle.setX(centerX); // 恢复到中间位置
    Log.d("MainActivity", "中间按钮恢复到中间位置");
  }
  private void moveMiddleUp() {
    btn_left_Middle.setY(0); // 直接设置到最上边
    Log.d("MainActivity", "向上移动了");
  }
}
