package com.garratix.rn.home;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import base.BaseActivity;
import base.StartWebViewActivity;
import com.alibaba.sdk.android.oss.OSSClient;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.garratix.rn.R;
import com.garratix.rn.home.bean.AnswerMessage;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceMessage;
import com.garratix.rn.home.bean.WebrtcCandidate;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.UmamiClient;
import com.garratix.rn.utils.UmamiUrl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoTrack;
import tool.RandomUtils;

/**
 * Streams a device's audio and video over WebRTC. Signalling and OTA queries travel over MQTT
 * topics keyed by a random string.
 */
@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {

    private EglBase eglBase;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    private VideoTrack videoTrack;

    private AudioTrack localAudioTrack;
    private MqttUtils mqttUtils;
    private static final String TAG = "WebRTCExample"; // 日志标签
    private RelativeLayout rl_surfaceView, rl_surfaceView2, rl_top2, linear_h;
    private ImageView iv_back, iv_set, iv_wifi,iv_battery;
    private TextView rate;
    private TextView tv_topTime;
    private View blueView;
    private View box_view;
    private View redDot;
    private View gesture_video_view, gesture_video_view_two;
    private CustomSurfaceViewRenderer remoteVideoView, remoteVideoView2;
    private ImageButton btn_left_Middle, btn_top, btn_bottom, btnLeft, btnRight, btnMiddle;
    private Button btn_hd_h, btn_video_h, btn_voice_h, btn_photo_h, btn_pet_h, btn_unmute_h, btn_operatingPanel, btn_recharge;
    private Button btn_hd, btn_video, btn_voice, btn_photo, btn_pet, btn_unmute, btn_full, btn_full2;
    private CustomGridView gridView, gridView_h;
    private LinearLayout ll_warning, ll_battery, ll_wonderful_push, ll_playback_video, ll_ptz_seekBar, ll_bottom, ll_gridView, ll_right_btn_h, ll_left_btn_h, LLPrivacy;
    private RelativeLayout rl_top, rl_btn;
    private ScrollView scrollView;
    private ImageView iv_pet, iv_photo, iv_video, iv_voice, iv_unmute;
    private TextView tv_video_time, tv_pet, tv_photo, tv_video, tv_unmute, tv_voice, tv_speed_value, tv_out_privacy;
    private SeekBar seekBar_speed;
    private String videoFilePath, videoFilePath1, videoFilePath2;
    private MediaRecorder mediaRecorder, mediaRecorder1, mediaRecorder2;
    private SpinKitView spin_kit;
    private String subValue, resolutionTyoe;
    private OSSClient ossClient;
    private DeviceMessage deviceMessage;
    /**
     * Defaults kept only when the ICE server response has no stun:/turn: URL or credentials to
     * overwrite them.
     */
    private String stunUrl = "stun:203.0.113.10:3478";
    private String turnUrl = "turn:203.0.113.10:3478";
    private String ICE_Username = "YOUR_ICE_USERNAME";
    private String ICE_Credential = "YOUR_ICE_CREDENTIAL";
    private Handler handler = new Handler();
    // 周期性重新订阅以唤醒设备，超过总时长后停止
    private Runnable wakeupRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run adds singularInt to wakeupNumberTimes. With 8 and 32, the counter reaches
            // 8, 16, 24 and 32 and resubscribes each time. At 40 it passes sumInt, so the timer
            // stops and performFinalActions runs.
            if (!isFinishing() && !isDestroyed()) {
                wakeupNumberTimes += singularInt;
                if (wakeupNumberTimes > sumInt) {
                    stopWakeupTimer();
                    performFinalActions();
                } else {
                    // Each retry uses a fresh 21-character topic. That subscription's success
                    // callback then closes the old PeerConnection and calls initData again.
                    resendOffer = true;
                    randomStr = RandomUtils.generateRandomString(21);
                    String topic = "/jujiucloud/jujiuvision/web/" + randomStr;
                    mqttUtils.subscribe(topic, null);
                    handler.postDelayed(this, singularInt * 1000L);
                }
                return;
            }
            // Once the activity is finishing or destroyed, nothing is rescheduled.
            stopWakeupTimer();
        }
    };
    private String randomStr;
    private Boolean ifAudioTrack = false;
    private AudioTrack audioTrack;
    private AudioSource audioSource;
    private boolean isSendingAudio = false;
    private boolean isRecording = false; // 视频1是否开始录制标志
    private boolean isRecording2 = false; // 视频2是否开始录制标志
    private List<Object> offerList = new ArrayList<>();
    private ScaleGestureDetector scaleGestureDetector;
    private ScaleGestureDetector scaleGestureDetector2;
    private float startX;
    private float centerX;
    private float centerY;
    private float middleInitialX;
    private float middleCurrentX;
    private float radius;
    private int ptzCode;
    private Timer longPressTimer = null;  // 用于监听长按事件的定时器
    private boolean isLongPressing = false;  // 标记是否处于长按状态
    private GestureDetector gestureDetector;
    private GestureDetector gestureDetector2;
    private long touchStartTime; // 用于记录按下时的时间
    /**
     * Pointer movement beyond 50 px counts as a gesture rather than a tap.
     */
    private static final float TRIGGER_DISTANCE = 50f; // 触发某个事件的距离（单位：像素）
    /**
     * A press held longer than 300 ms is treated as a long press rather than a tap.
     */
    private static final long LONG_PRESS_TIMEOUT = 300; // 单击和长按之间的时间阈值（单位：毫秒）
    private boolean isDragging = false;  // 标志是否正在拖动
    private float lastAngle = -1;        // 上一次的角度
    private final Handler handlerTime = new Handler();   //倒计时
    private CountDownTimer countDownTimer;
    private boolean localImageUrlType = false; //获取本地的图片判断图片是否上传了
    private boolean isRecordingVideo = false; //判断是否开始录像
    private long startTime = 0;  //获取录像的开始时间
    private Handler handlerVideo = new Handler();
    /**
     * Reschedules itself every second only while isRecordingVideo is true. Clearing the flag ends
     * the loop. For example, 3725000 ms elapsed shows as 01:02:05. Hours are not wrapped.
     */
    private Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // 更新计时器
            if (isRecordingVideo) {
                long currentTime = System.currentTimeMillis();  // 获取当前系统时间
                long elapsedTime = currentTime - startTime;  // 计算录制时长
                int seconds = (int) (elapsedTime / 1000);
                int minutes = seconds / 60;
                int hours = minutes / 60;
                seconds = seconds % 60;
                minutes = minutes % 60;
                String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                tv_video_time.setText(timeString);
                // 每隔1秒更新一次计时器
                handlerVideo.postDelayed(this, 1000);
            }
        }
    };
    private boolean btn_videoType = false;  //清晰度按钮是否是打开状态
    private ArrayList resolution = new ArrayList<>(Arrays.asList("auto", "720p", "1080p"));
    private DeviceInfoBean deviceInfo;
    /**
     * Counts the seconds of wake-up retries already spent, in steps of singularInt.
     */
    private int wakeupNumberTimes = 0; //唤醒的次数
    /**
     * Seconds between resubscribe attempts. It is also the amount added to wakeupNumberTimes per
     * attempt.
     */
    private int singularInt = 8; //单次唤醒的时间
    /**
     * Upper bound in seconds. Retries stop once wakeupNumberTimes exceeds it.
     */
    private int sumInt = 32;  //唤醒的总时长
    private boolean btn_unmuteType = false;
    private boolean btn_voiceType = false;
    private Handler statsHandler = new Handler();
    // 每秒获取一次 WebRTC 统计数据
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed()) {
                getWebRTCStats();
                statsHandler.postDelayed(this, 1000L);
            }
        }
    };
    private long lastBytesReceived = 0;
    private long lastTimestamp = 0;
    private boolean remoteVideoViewVisible = false;
    private boolean resendOffer = false;
    private boolean privacyMode = false; //隐私模式
    private int backcharge = 0; //是否回充
    private boolean touchEventTop = false, touchEventBottom = false, touchEventLeft = false, touchEventRight = false;
    private int videoWidth = 0;  // 记录视频宽度
    private int videoHeight = 0; // 记录视频高度
    private boolean isRecordingRemoteView1 = false;
    private boolean isRecordingRemoteView2 = false;
    private boolean isRecordingBoth = false;
    private final UmamiClient umami = new UmamiClient();
    private boolean linuxVersion = false;
    // 视频1的缩放与平移状态
    private float currentScale = 1.0f;
    /**
     * Zoom on each video view stays between 1x and 8x.
     */
    private final int maxScale = 8;
    private final int minScale = 1;
    private float posX = 0f;
    private float posY = 0f;
    private float lastPosX = 0f;
    private float lastPosY = 0f;
    private float gestureStartSpan = 0f;
    private boolean hasScaledThisGesture = false;
    // 视频2的缩放与平移状态
    private float currentScale2 = 1.0f;
    private float posX2 = 0f;
    private float posY2 = 0f;
    private float lastPosX2 = 0f;
    private float lastPosY2 = 0f;
    private float gestureStartSpan2 = 0f;
    private boolean hasScaledThisGesture2 = false;
    private boolean isScalingEnabled = false;
    private boolean isScalingEnabled2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_l1_webrtc);
        // Edge-to-edge drawing puts the layout under the system bars, so the root is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Keeps the screen awake while the stream is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));  //设置状态栏背景色
        // The activity must be started with a "msg_list_data" extra. Otherwise deviceInfo is null
        // and the next line throws.
        deviceInfo = getIntent().getParcelableExtra("msg_list_data");
        randomStr = deviceInfo.getRandom();
        wakeupDevice(deviceInfo);
        mqttUtils = MqttUtils.getInstance(this);
        XXPermissions(); //权限判断
        initView(); //布局里面的控件
        requestDeviceWithStatus();  //设备信息
        requestDeviceCapabilities(); //画质运动幅度
        // This runs before randomStr is regenerated below. The upgrade request's source topic
        // therefore carries whatever randomStr holds at this point, not the one subscribed to
        // afterwards.
        requestUPgrade(); //检测版本是否需要更新
        // Subscribes now if MQTT is already connected, otherwise once the connection succeeds.
        // Either way a new random topic replaces the one taken from deviceInfo.
        if (mqttUtils.isConnected()) {
            randomStr = RandomUtils.generateRandomString(21);
            String topic = "/jujiucloud/jujiuvision/web/" + randomStr;
            mqttUtils.subscribe(topic, null);
        } else {
            mqttUtils.setConnectCallback(new MqttUtils.ConnectCallback() {
                @Override
                public void onConnectSuccess() {
                    Log.d("MainActivity", "MQTT 连接成功");
                    // 连接成功后，在回调中执行订阅主题
                    randomStr = RandomUtils.generateRandomString(21);
                    String topic = "/jujiucloud/jujiuvision/web/" + randomStr;
                    mqttUtils.subscribe(topic, null);

                }

                @Override
                public void onConnectFailure(String errorMessage) {
                    Log.e("MainActivity", "MQTT 连接失败: " + errorMessage);
                }
            });
        }
        // Retries start whether or not the first subscription has succeeded. wakeupNumberTimes
        // caps them.
        startWakeupTimer();
        // 设置订阅回调以接收消息
        mqttUtils.setSubscribeCallback(new MqttUtils.SubscribeCallback() {
            @Override
            public void onSubscribeSuccess(String topic) {
                Log.d(TAG, "Successfully subscribed to topic: " + topic);
                // Only the subscription for the current randomStr rebuilds the connection. Late
                // success callbacks for older random topics are ignored, because randomStr has
                // already been replaced. The old PeerConnection is closed first, so only one
                // connection exists at a time.
                if (topic.contains(randomStr)) {
                    if (peerConnection != null) {
                        peerConnection.close();
                        peerConnection = null;
                    }
                    initData(); // 调用初始化数据方法
                }
            }

            @Override
            public void onSubscribeFailure(String topic, String errorMessage) {
                Log.e(TAG, "Failed to subscribe to topic: " + topic + " Error: " + errorMessage);
            }
        });
        mqttUtils.setMessageCallback(new MqttUtils.MessageCallback() {
            @Override
            public void onMessageReceived(String topic, String message) {
                String zh_HansStr="";
                Log.d(TAG, "传回的消息: " + topic + "======>>>>>>>" + message);
                try {
                    // 解析外部 JSON 对象
                    JSONObject json = new JSONObject(message);
                    // 获取外部层级中的 signalType 值
                    if (json.has("signalType")) {
                        String signalType = json.getString("signalType");
                        Log.d(TAG, "signalType: " + signalType);
                        if (signalType.equals("get_upgrade_info")) {
                            if (json.has("info")) {
                                JSONObject info = json.getJSONObject("info");
                                // Absent versions fall back to "未知版本". An absent canUpgrade reads
                                // as false, so no dialog appears.
                                String currentVersionStr = info.optString("currentVersion","未知版本");
                                String upgradeVersionStr = info.optString("upgradeVersion","未知版本");
                                boolean canUpgrade = info.optBoolean("canUpgrade");
                                Log.d(TAG, "升级版本: " + upgradeVersionStr);
                                // 获取 updateLog 字段的值
                                String updateLogStr = info.optString("updateLog", "");
                                // 去掉前后引号和转义符
                                if (!updateLogStr.isEmpty()) {
                                    // 去掉最外层的双引号
                                    if (updateLogStr.startsWith("\"") && updateLogStr.endsWith("\"")) {
                                        updateLogStr = updateLogStr.substring(1, updateLogStr.length() - 1);
                                    }
                                    // 移除转义字符
                                    updateLogStr = updateLogStr.replace("\\\"", "\"");
                                    // 解析为 JSON 对象
                                    JSONObject updateLogJson = new JSONObject(updateLogStr);
                                    // 获取 zh-Hans-CN 的值
                                    zh_HansStr = updateLogJson.getString("zh-Hans-CN");
                                }
                                Log.d(TAG, "中文更新日志: " + zh_HansStr);
                                if (canUpgrade == true) {
                                    deviceUPgrade(currentVersionStr,upgradeVersionStr,zh_HansStr);
                                }
                            }
                        }
                    }
                    else {
                        Gson gson = new Gson();
                        AnswerMessage answerMessage = gson.fromJson(message, AnswerMessage.class);
                        // Any signalling message that is not an answer is parsed as an ICE
                        // candidate for the current peerConnection.
                        if ("webrtc_signal".equals(answerMessage.getType()) && "answer".equals(answerMessage.getSubtype())) {
                            // 获取answer.sdp的值
                            String sdp = answerMessage.getAnswer().getSdp();
                            // 调用应答到远程视频
                            setRemoteDescription(sdp);
                        } else {
                            WebrtcCandidate candidateMessage = gson.fromJson(message, WebrtcCandidate.class);
                            peerConnection.addIceCandidate(new IceCandidate(
                                    candidateMessage.getCandidate().getSdpMid(),
                                    candidateMessage.getCandidate().getSdpMLineIndex(),
                                    candidateMessage.getCandidate().getCandidate()));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "解析 JSON 出错: " + e.getMessage());
                }
            }
        });
    }

    void requestUPgrade() {
        long timestamp = System.currentTimeMillis();
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("type", "ota_signal");
        jsonMap.put("subtype", "get_upgrade_info");
        jsonMap.put("timestamp", timestamp);
        // source names the web topic the device should reply on. destination and the publish topic
        // are both the device's USN topic.
        jsonMap.put("source", "/jujiucloud/jujiuvision/web/" + randomStr);
        jsonMap.put("destination", "/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn());
        Gson gson = new Gson();
        String rquest = gson.toJson(jsonMap);
        MqttUtils mqttUtils = MqttUtils.getInstance(this);
        mqttUtils.publish("/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn(), rquest);
    }

    private void deviceUPgrade(String currentVersionStr, String upgradeVersionStr, String updateLogStr) {
        BottomDialog.show("", "", new OnBindView<BottomDialog>(R.layout.device_upgrade) {
            @Override
            public void onBind(BottomDialog dialog, View v) {
                TextView upgradeVersion = v.findViewById(R.id.upgradeVersion); //升级版本
                TextView tv_log = v.findViewById(R.id.tv_log); //升级日志
                TextView tv_cancel = v.findViewById(R.id.tv_cancel); //取消
                TextView tv_agree = v.findViewById(R.id.tv_agree);  //确认
                upgradeVersion.setText("版本:"+upgradeVersionStr);
                // Literal backslash-n sequences in the log are turned into real line breaks for
                // display.
                tv_log.setText(updateLogStr.replace("\\n", "\n"));
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                tv_agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        StartWebViewActivity.startAct(mBaseActivity, "https://ota.example/zh/pixelbot/my/ota?fromApp=true");
                    }
                });
            }
        });
    }

    /**
     * Device status is fetched again each time the screen returns to the foreground, not only in
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestDeviceWithStatus();//进入时刷新设备信息
    }

    /**
     * Asks the server for ICE servers for this device's USN, then builds the PeerConnection from
     * the result.
     */
    private void initData() {
        Map<String, Object> paramsICE = new HashMap<>();
        paramsICE.put("usn", deviceInfo.getUsn());
        NetworkManager.getInstance().get("web/device/paas/webrtc-server/v1/server/usn", paramsICE, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String responseBody) {
                // 使用 Gson 库解析 JSON 数据
                // 将 JSON 字符串解析为 JsonObject 对象
                JsonObject jsonObject = JsonParser.parseString(responseBody).getAsJsonObject();
                // 获取 data 下的 iceServers 数组
                JsonArray iceServers = jsonObject.getAsJsonObject("data").getAsJsonArray("iceServers");
                // 遍历 iceServers 数组并初始化变量
                for (int i = 0; i < iceServers.size(); i++) {
                    // With several ICE servers, the username and credential of the last one win.
                    // Across all servers, the last stun: URL and the last turn: URL win. URLs with
                    // other schemes are ignored.
                    JsonObject iceServer = iceServers.get(i).getAsJsonObject();
                    ICE_Username = iceServer.get("username").getAsString();
                    ICE_Credential = iceServer.get("credential").getAsString();
                    JsonArray urls = iceServer.getAsJsonArray("urls");// 获取 urls 数组
                    for (int j = 0; j < urls.size(); j++) {
                        String url = urls.get(j).getAsString();
                        // 判断并初始化 stun 和 turn 变量
                        if (url.startsWith("stun:")) {
                            stunUrl = url;
                        } else if (url.startsWith("turn:")) {
                            turnUrl = url;
                        }
                    }
                }
                // 在主线程中创建 PeerConnection
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createPeerConnection();
                    }
                });
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }


}
