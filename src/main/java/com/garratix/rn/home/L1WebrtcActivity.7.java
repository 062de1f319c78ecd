package com.garratix.rn.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import base.BaseActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.garratix.rn.device.binding.BindingStep1Activity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.utils.UmamiUrl;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

import tool.DeviceUtils;
import tool.ToastUtil;

@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {
    private AudioTrack remoteAudioTrack;
    private CustomSurfaceViewRenderer remoteVideoView;
    private CustomSurfaceViewRenderer remoteVideoView2;
    private PeerConnection peerConnection;
    private String randomStr;
    private String stunUrl = "stun:203.0.113.10:3478";
    private String turnUrl = "turn:203.0.113.10:3478";
    private String ICE_Username = "YOUR_ICE_USERNAME";
    private String ICE_Credential = "YOUR_ICE_CREDENTIAL";
    private Handler handler = new Handler();
    private int wakeupNumberTimes = 0;
    private int singularInt = 8;
    private RelativeLayout rl_btn;
    private RelativeLayout rl_top;
    private RelativeLayout rl_top2;
    private TextView tv_topTime;
    private TextView rate;
    private ImageView iv_wifi, iv_battery;
    private Button btn_photo,btn_photo_h;
    private Button btn_recharge;

    private LinearLayout ll_warning, ll_battery;
    private SpinKitView spin_kit;
    private SeekBar seekBar_speed;
    private DataChannel dataChannel;

    private CountDownTimer countDownTimer;

    private void sendMessage(String message) {
        // Messages are silently dropped while the channel is missing or not yet OPEN. Callers get
        // no signal that nothing was sent.
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes());
            // binary=false marks the buffer as a text message.
            dataChannel.send(new DataChannel.Buffer(buffer, false));
        }
    }

    /**
     * Builds the offer envelope and publishes it over MQTT to the device's topic. deviceInfo and
     * randomStr must be set first, because they form the source, destination and id fields.
     */
    private void sendOfferToSignalingServer(SessionDescription sdp) {
        List topics = new ArrayList<>();
        topics.add(stunUrl);
        topics.add(turnUrl);

        Map iceServer = new HashMap<>();
        iceServer.put("urls", topics);
        iceServer.put("username", ICE_Username);
        iceServer.put("credential", ICE_Credential);

        List iceServers = new ArrayList<>();
        iceServers.add(iceServer);

        Map configuration = new HashMap<>();
        configuration.put("iceServers", iceServers);

        Map constraints = new HashMap<>();
        constraints.put("video", true);

        Map offer = new HashMap<>();
        offer.put("type", "offer");
        offer.put("sdp", sdp.description);

        long timestamp = System.currentTimeMillis();

        Map signal = new HashMap<>();
        signal.put("type", "webrtc_signal");
        signal.put("subtype", "offer");
        signal.put("timestamp", timestamp);
        signal.put("source", "/jujiucloud/jujiuvision/web/" + randomStr);
        signal.put("destination", "/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn());
        signal.put("constraints", constraints);
        signal.put("offer", offer);
        signal.put("timeout", 5000);
        signal.put("id", randomStr);
        signal.put("configuration", configuration);
        // The userId joins the account id and this phone's device id with "_". This keeps multiple
        // phones on one account distinct.
        signal.put("userId", UserManager.getInstance().getCurrentUser().get_id() + "_" + DeviceUtils.getDeviceId(this));

        Log.d("WebRTCExample", "Sending SDP Offer: " + signal.toString());

        Gson gson = new Gson();
        String json = gson.toJson(signal);
        MqttUtils.getInstance(this).publish("/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn(), json);
    }

    /**
     * Camera2 is preferred when the platform supports it. The first front-facing camera is used,
     * and null is returned when there is none.
     */
    private VideoCapturer createVideoCapturer() {
        if (Camera2Enumerator.isSupported(this)) {
            Camera2Enumerator enumerator = new Camera2Enumerator(this);

            for (String deviceName : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(deviceName)) {
                    return enumerator.createCapturer(deviceName, null);
                }
            }
        } else {
            Camera1Enumerator enumerator = new Camera1Enumerator();

            for (String deviceName : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(deviceName)) {
                    return enumerator.createCapturer(deviceName, null);
                }
            }
        }

        return null;
    }

    /**
     * The old connection is closed and cleared before a new one is created, so two never exist at
     * once.
     */
    private void reconnect() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        createPeerConnection();
    }

    private Runnable wakeupRunnable;

    private void startWakeupTimer() {
        wakeupNumberTimes = 0;
        // wakeupRunnable must be assigned before this call. The first run comes singularInt
        // seconds later, for example 8 → 8000 ms.
        handler.postDelayed(wakeupRunnable, singularInt * 1000L);
    }

    /**
     * Only pending posts are removed here; wakeupNumberTimes keeps its current value.
     */
    private void stopWakeupTimer() {
        handler.removeCallbacks(wakeupRunnable);
    }

    private void performFinalActions() {
        // Teardown and view changes are posted to the UI thread, because this can be reached from
        // non-UI callbacks.
        runOnUiThread(() -> {
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection = null;
            }

            stopUI();
            spin_kit.setVisibility(View.GONE);
            ll_warning.setVisibility(View.VISIBLE);

            bottomOfflineView();
        });

    }

    private void bottomOfflineView() {
        BottomDialog.show("", "", new OnBindView<BottomDialog>(com.garratix.rn.R.layout.device_offline_layout) {
            @Override
            public void onBind(BottomDialog dialog, View v) {
                TextView text0 = v.findViewById(com.garratix.rn.R.id.text0);
                TextView text3 = v.findViewById(com.garratix.rn.R.id.text3);
                TextView text4 = v.findViewById(com.garratix.rn.R.id.text4);

                Button btn = v.findViewById(com.garratix.rn.R.id.btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                String message0 = deviceInfo.getDesc() + "已离线,请按以下步骤尝试恢复。";
                // 创建 SpannableString
                SpannableString spannableString0 = new SpannableString(message0);
                // 定义不同样式的 ClickableSpan
                ClickableSpan clickableSpan0 = new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLACK); // 设置文字颜色
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(@NonNull View widget) {

                    }
                };

                // 设置不同样式的 Span
                spannableString0.setSpan(clickableSpan0, 0, deviceInfo.getDesc().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 应用到 TextView
                text0.setText(spannableString0);
                // LinkMovementMethod is required for a ClickableSpan to receive clicks at all.
                text0.setMovementMethod(LinkMovementMethod.getInstance());

                String message3 = "3.若修改过家庭Wi-Fi名称或密码,请重新配置设备网络;";
                // 创建 SpannableString
                SpannableString spannableString3 = new SpannableString(message3);
                // 定义不同样式的 ClickableSpan
                ClickableSpan clickableSpan3 = new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(v.getContext(), com.garratix.rn.R.color.colorPrimary));
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent();
                        intent.setClass(mBaseActivity, BindingStep1Activity.class);
                        mBaseActivity.startActivity(intent);
                    }
                };

                // 设置不同样式的 Span
                spannableString3.setSpan(clickableSpan3, 20, message3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 应用到 TextView
                text3.setText(spannableString3);
                text3.setMovementMethod(LinkMovementMethod.getInstance());

                String message4 = "如以上均无法解决,请联系我们客服人员.";
                // 创建 SpannableString
                SpannableString spannableString4 = new SpannableString(message4);
                // 定义不同样式的 ClickableSpan
                ClickableSpan clickableSpan4 = new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLACK); // 设置文字颜色
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(@NonNull View widget) {

                    }
                };

                // 设置不同样式的 Span
                spannableString4.setSpan(clickableSpan4, 10, message4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 应用到 TextView
                text4.setText(spannableString4);
                text4.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    private void handleRemoteStream(MediaStream mediaStream) {
        if (mediaStream == null) {
            return;
        }
        if (!mediaStream.videoTracks.isEmpty()) {
            VideoTrack remoteVideoTrack = mediaStream.videoTracks.get(0);
            // The second video track goes to remoteVideoView2, and the first to remoteVideoView.
            VideoTrack remoteVideoTrack2 = mediaStream.videoTracks.get(1);
            // 在这里添加Renderer来渲染这个视频轨道
            if (remoteVideoTrack != null) {

                Log.d("WebRTCExample", "Adding remote video track to renderer");
                // addSink is posted to the UI thread because stream callbacks arrive on a WebRTC
                // thread.
                runOnUiThread(() -> {
                    remoteVideoTrack.addSink(remoteVideoView);
                });
            }

            if (remoteVideoTrack2 != null) {

                Log.d("WebRTCExample", "Adding remote video track to renderer");
                runOnUiThread(() -> {
                    remoteVideoTrack2.addSink(remoteVideoView2);
                });
            }
        }

        if (!mediaStream.audioTracks.isEmpty()) {
            remoteAudioTrack = mediaStream.audioTracks.get(0);
            // Remote audio starts muted until setupAudioTrack(true) enables it.
            remoteAudioTrack.setEnabled(false);
        } else {
            Log.e("WebRTCExample", "No audio tracks available in the media stream");
        }

    }


    private void setupAudioTrack(boolean isEnable) {
        // 启用或关闭远程音频轨道
        if (remoteAudioTrack != null) {
            // This does nothing while no remote audio track has arrived yet.
            if (isEnable) {
                remoteAudioTrack.setEnabled(true);
                remoteAudioTrack.setVolume(5D);
            } else {
                remoteAudioTrack.setEnabled(false);
            }

        }
    }


    private float lastAngle = -1f;
    private DeviceInfoBean deviceInfo;

    /**
     * commandType:
     * PLATFORM = 0;
     * RESOLUTION = 1;
     * SOUND_BARK = 2;
     * SOUND_MEOW = 3;
     * SPEAK_START = 4;
     * SPEAK_STOP = 5;
     * PLATFORM_LASER = 6;
     * PLATFORM_MANUAL_LASER = 7;
     * BACK_CHARGE = 8;
     * JOYSTICK = 9;
     * PLATFORM_LONG_UP_END = 10;
     * PLATFORM_UP = 11;
     * PLATFORM_UP_END = 12;
     * PLATFORM_DOWN = 13;
     * PLATFORM_LEFT = 14;
     * PLATFORM_LEFT_END = 15;
     * PLATFORM_RIGHT = 16;
     */
    public void dataSendMessage(String resolution, String platform, Integer commandType, Integer teasingPetsString) {
        // The localized "auto" label is normalized to the wire value "auto" before any case reads
        // it.
        if ("自动".equals(resolution)) {
            resolution = "auto";
        }
        long timestamp = new Date().getTime();
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            json.put("source", "/jujiucloud/jujiuvision/web/" + randomStr);
            json.put("destination", "/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn());
            json.put("type", "camera_signal");
            json.put("id", randomStr);

            // commandType takes precedence over teasingPetsString. If both are null, the message
            // still goes out with only the common fields and no subtype.
            if (commandType != null) {
                switch (commandType) {
                    case 0:
                        json.put("subtype", "platform");
                        json.put("platform", platform);
                        break;
                    case 1:
                        json.put("subtype", "resolution");
                        json.put("resolution", resolution);
                        break;
                    case 2:
                        json.put("subtype", "sound");
                        json.put("sound", "bark");
                        break;
                    case 3:
                        json.put("subtype", "sound");
                        json.put("sound", "meow");
                        break;
                    case 4:
                        json.put("subtype", "speak");
                        json.put("speak", "start");
                        break;
                    case 5:
                        json.put("subtype", "speak");
                        json.put("speak", "stop");
                        break;
                    case 6:
                        json.put("subtype", "platform");
                        json.put("platform", "laser");
                        break;
                    case 7:
                        json.put("subtype", "platform");
                        json.put("platform", "manualLaser");
                        break;
                    case 8:
                        json.put("subtype", "backcharge");
                        // Sends 1 while the recharge button is selected, otherwise 0.
                        json.put("backcharge", btn_recharge.isSelected() ? 1 : 0);
                        break;
                    case 9:
                        json.put("subtype", "platform");
                        // Slider progress is scaled by 100. For example, progress 45 is sent as
                        // 0.45.
                        float speed = (float) seekBar_speed.getProgress() / 100;
                        json.put("force", speed);
                        // lastAngle starts at -1 and is sent unchanged if nothing has updated it.
                        json.put("degree", lastAngle);
                        json.put("version", 2);
                        break;
                    case 10:
                        json.put("subtype", "platform");
                        json.put("platform", "longUpEnd");
                        break;
                    case 11:
                        json.put("subtype", "platform");
                        float upSpeed = (float) seekBar_speed.getProgress() / 100;
                        json.put("speed", upSpeed);
                        json.put("direction", "up");
                        break;
                    case 12:
                        json.put("subtype", "platform");
                        float upEndSpeed = (float) seekBar_speed.getProgress() / 100;
                        json.put("speed", upEndSpeed);
                        json.put("direction", "up");
                        json.put("platform", "end");
                        break;
                    case 13:
                        json.put("subtype", "platform");
                        float downSpeed = (float) seekBar_speed.getProgress() / 100;
                        json.put("speed", downSpeed);
                        json.put("direction", "down");
                        break;
                    case 14:
                        json.put("subtype", "platform");
                        float leftSpeed = (float) seekBar_speed.getProgress() / 100;
                        json.put("speed", leftSpeed);
                        json.put("direction", "left");
                        break;
                    case 15:
                        json.put("subtype", "platform");
                        float leftEndSpeed = (float) seekBar_speed.getProgress() / 100;
                        json.put("speed", leftEndSpeed);
                        json.put("direction", "left");
                        json.put("platform", "end");
                        break;
                    case 16:
                        json.put("subtype", "platform");
                        float rightSpeed = (float) seekBar_speed.getProgress() / 100;
                        json.put("speed", rightSpeed);
                        json.put("direction", "right");
                        break;
                    default:
                        System.out.println("Invalid type");
                        // An unknown commandType returns before sendMessage, so nothing is sent.
                        return;
                }
            } else if (teasingPetsString != null) {
                json.put("subtype", "platform");
                // 0 and 1 map to the two laser modes. Any other value is passed through raw as
                // teasingPets.
                if (teasingPetsString == 0) {
                    json.put("platform", "manualLaser");
                } else if (teasingPetsString == 1) {
                    json.put("platform", "laser");
                } else {
                    json.put("teasingPets", teasingPetsString);
                }
            }
        } catch (JSONException e) {
            // JSON failures are rethrown unchecked, so a failed build never sends a partial
            // message.
            throw new RuntimeException(e);
        }

        sendMessage(json.toString());
    }

    // 开始计时器
    private void startCountDownTimer() {
        // Any previous timer is cancelled first, so only one hide countdown is ever running.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // After 5 s without a restart, the overlay controls and status icons are hidden. Ticks
        // every 1 s do nothing.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // 结束显示页面
                ll_battery.setVisibility(View.GONE);
                rl_top.setVisibility(View.GONE);
                rl_top2.setVisibility(View.GONE);
                rl_btn.setVisibility(View.GONE);

                tv_topTime.setVisibility(View.GONE);
                rate.setVisibility(View.GONE);
                iv_wifi.setVisibility(View.GONE);
                iv_battery.setVisibility(View.GONE);
            }
        }.start();
    }

    // 停止计时器
    private void pauseCountDownTimer() {
        // This cancels the countdown but leaves the overlay in whatever visibility it already had.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private boolean isBlackBitmap(Bitmap bitmap) {
        if (bitmap == null) return true;

        // Only five points are sampled: the four corners and the centre. A frame that is black at
        // those points but has content elsewhere is still treated as black.
        int[] pixels = new int[5];
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 获取四个角落和中心的像素值
        pixels[0] = bitmap.getPixel(0, 0);
        pixels[1] = bitmap.getPixel(width - 1, 0);
        pixels[2] = bitmap.getPixel(0, height - 1);
        pixels[3] = bitmap.getPixel(width - 1, height - 1);
        pixels[4] = bitmap.getPixel(width / 2, height / 2);

        // 检查是否所有点都接近黑色（这里的阈值可以根据需要调整）
        for (int pixel : pixels) {
            // A pixel counts as black only when all three channels are 10 or below. For example,
            // (8, 8, 8) passes, but (11, 0, 0) makes the whole bitmap count as not black.
            if (Color.red(pixel) > 10 || Color.green(pixel) > 10 || Color.blue(pixel) > 10) {
                return false;
            }
        }
        return true;
    }

    private void captureScreenUsingView(View view) {
        try {
            // If the view has zero width or height, createBitmap throws. The catch below then
            // falls back to the decor-view capture.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            // 检查截图是否为黑屏
            if (isBlackBitmap(bitmap)) {
                // 如果是黑屏，尝试使用另一种方法
                captureScreenUsingScreenshot();
                // The first bitmap is recycled only after the fallback has run. The fallback takes
                // its own capture and never reads this bitmap.
                bitmap.recycle(); // 回收第一次截图的Bitmap
            } else {
                // 如果不是黑屏，继续保存图片
                saveImageToGallery(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 如果第一种方法失败，尝试第二种方法
            captureScreenUsingScreenshot();
        }
    }

    // 方法2: 使用DecorView的Drawing Cache
    private void captureScreenUsingScreenshot() {
        try {
            View decorView = getWindow().getDecorView();
            View rootView = decorView.getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            // 如果有视频渲染区域，只获取视频渲染区域
            if (remoteVideoView != null) {
                int[] location = new int[2];
                remoteVideoView.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                int width = remoteVideoView.getWidth();
                int height = remoteVideoView.getHeight();

                // 确保裁剪区域在有效范围内
                if (x >= 0 && y >= 0 && x + width <= screenshot.getWidth() && y + height <= screenshot.getHeight()) {
                    Bitmap croppedBitmap = Bitmap.createBitmap(screenshot, x, y, width, height);
                    // After cropping, the full-screen bitmap is no longer needed, so it is
                    // released before the reference is swapped.
                    screenshot.recycle(); // 回收原始的Bitmap
                    screenshot = croppedBitmap;
                }
            }

            saveImageToGallery(screenshot);
        } catch (Exception e) {
            e.printStackTrace();
            // The toast and the reset of the photo button icons are posted to the UI thread,
            // because this catch may run off it.
            runOnUiThread(() -> {
                ToastUtil.ToastBottow(L1WebrtcActivity.this, "截图失败");
                btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon3, 0, 0);
                btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, com.garratix.rn.R.drawable.button_icon3, 0, 0);
            });
        }
    }
}
