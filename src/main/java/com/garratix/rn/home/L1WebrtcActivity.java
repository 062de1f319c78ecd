/*
 * Shows a device's live feed over WebRTC with MQTT signalling. onCreate publishes a wakeup and
 * subscribes to a web topic named after randomStr; each matching subscribe success runs initData,
 * which fetches ICE servers and calls createPeerConnection to publish an offer, while answers and
 * candidates return through the MQTT message callback. wakeupRunnable resubscribes until ICE
 * connects or wakeupLimit passes. Over the data channel, dataSendMessage sends pad, joystick and
 * menu commands, and device replies update privacy, battery, recharge and quality state. Snapshots
 * and recordings go to MediaStore and are uploaded with STS credentials; onDestroy hangs up and
 * releases peer, factory and EGL in that order.
 */
package com.garratix.rn.home;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import base.BaseActivity;
import base.StartWebViewActivity;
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
import com.bumptech.glide.Glide;
import com.garratix.rn.device.binding.BindingStep1Activity;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.StsResponse;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.utils.VersionUtils;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.garratix.rn.R;
import com.garratix.rn.home.bean.AnswerMessage;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceMessage;
import com.garratix.rn.home.bean.WebrtcCandidate;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.UmamiClient;
import com.garratix.rn.utils.UmamiUrl;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.kongzue.dialogx.util.TextInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;
import tool.DeviceUtils;
import tool.DisplayUtil;
import tool.PreferenceUtils;
import tool.RandomUtils;
import tool.ToastUtil;
import tool.UploadLogUtils;

/**
 * Streams a device's audio and video over WebRTC. Signalling and OTA queries travel over MQTT
 * topics keyed by a random string.
 *
 * L1 Webrtc播放
 *
 * Activity that captures frames from the video view and saves them either to the MediaStore
 * gallery or to local storage, depending on localImageUrlType.
 */
@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {

    /**
     * Created once, together with factory, on the first createPeerConnection call; its context
     * backs the video decoder and encoder factories and both renderers, which is why onDestroy
     * releases it only after the factory has been disposed.
     */
    private EglBase eglBase;

    /**
     * Built lazily in createPeerConnection and kept across rebuilds, because only a null factory
     * triggers the setup block there; startSendingAudio does nothing while it is still null.
     */
    private PeerConnectionFactory factory;
    /**
     * Replaced on every successful subscription to the current randomStr topic;
     * performFinalActions and onDestroy set it to null, so every user of it outside
     * createPeerConnection has to expect null.
     */
    private PeerConnection peerConnection;
    /**
     * Created by this side in setupDataChannel for each new peer connection; sendMessage drops
     * outgoing text unless its state is OPEN.
     */
    private DataChannel dataChannel;
    private VideoTrack remoteVideoTrack;
    /**
     * First audio track of the remote stream; handleRemoteStream stores it disabled, and
     * setupAudioTrack turns it on or off as the mute buttons toggle.
     */
    private AudioTrack remoteAudioTrack;
    private VideoTrack videoTrack;

    /**
     * Exists only while the user is talking: startSendingAudio creates it and adds it to the peer
     * connection, and stopSendingAudio removes, disposes and clears it.
     */
    private AudioTrack localAudioTrack;
    /**
     * Shared MQTT helper from MqttUtils.getInstance; onCreate installs the connect, subscribe and
     * message callbacks on it, and onDestroy clears only the subscribe callback.
     */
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
    /**
     * videoFilePath is the file read by saveToGallery() with no argument; videoFilePath1 and
     * videoFilePath2 are the current output files of the first and second recorders.
     */
    private String videoFilePath, videoFilePath1, videoFilePath2;
    /**
     * mediaRecorder1 and mediaRecorder2 record the first and second renderers; mediaRecorder is
     * the recorder handled by the no-argument stopRecording().
     */
    private MediaRecorder mediaRecorder, mediaRecorder1, mediaRecorder2;
    private SpinKitView spin_kit;
    /**
     * subValue is the owner id taken from the device status and passed to the web pages for shared
     * devices; resolutionType is the quality the device last reported over the data channel.
     */
    private String subValue, resolutionType;
    /**
     * Holds the most recently built OSS client; each upload fetches fresh STS credentials and
     * replaces it.
     */
    private OSSClient ossClient;
    /**
     * Status response from requestDeviceWithStatus; it stays null until that request succeeds,
     * which the highlight and playback entries check before opening anything.
     */
    private DeviceMessage deviceMessage;
    /**
     * Fallback ICE settings: initData overwrites them from the server response before
     * createPeerConnection reads them, and sendOfferToSignalingServer echoes the same values in
     * the offer's configuration block.
     */
    private String stunUrl = "stun:203.0.113.10:3478";
    private String turnUrl = "turn:203.0.113.10:3478";
    private String ICE_Username = "YOUR_ICE_USERNAME";
    private String ICE_Credential = "YOUR_ICE_CREDENTIAL";
    /**
     * Created while the activity object is constructed on the main thread, so wakeupRunnable and
     * the first updateTimerRunnable tick posted here run on the UI thread.
     */
    private Handler handler = new Handler();
    // 周期性重新订阅以唤醒设备，超过总时长后停止
    private Runnable wakeupRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run adds wakeupInterval to wakeupNumberTimes. With 8 and 32, the counter reaches
            // 8, 16, 24 and 32 and resubscribes each time. At 40 it passes wakeupLimit, so the timer
            // stops and performFinalActions runs.
            if (!isFinishing() && !isDestroyed()) {
                wakeupNumberTimes += wakeupInterval;
                if (wakeupNumberTimes > wakeupLimit) {
                    stopWakeupTimer();
                    performFinalActions();
                } else {
                    resendOffer = true;
                    // A fresh randomStr changes the web topic; onSubscribeSuccess matches it with
                    // contains(randomStr), closes the old peer connection and calls initData, so
                    // each retry ends in a new offer on a new topic.
                    randomStr = RandomUtils.generateRandomString(21);
                    String topic = "/jujiucloud/jujiuvision/web/" + randomStr;
                    mqttUtils.subscribe(topic, null);
                    // The repost keeps the cycle alive; stopWakeupTimer removes this pending run
                    // when ICE reports CONNECTED.
                    handler.postDelayed(this, wakeupInterval * 1000L);
                }
                return;
            }
            // Reached only when the activity is finishing or destroyed: the cycle ends here
            // without another subscription.
            stopWakeupTimer();
        }
    };
    /**
     * Starts as deviceInfo.getRandom() and is replaced by a new 21-character random string before
     * each subscription. It names the web topic and is sent as source and id in offers,
     * candidates, camera commands and the hangup.
     */
    private String randomStr;
    private Boolean ifAudioTrack = false;
    private AudioTrack audioTrack;
    /**
     * Source behind localAudioTrack; created with it in startSendingAudio and disposed right after
     * it in stopSendingAudio.
     */
    private AudioSource audioSource;
    /**
     * Guards startSendingAudio so a second tap cannot add a second local audio track;
     * stopSendingAudio clears it.
     */
    private boolean isSendingAudio = false;
    /**
     * startRecording sets isRecording for every index and both stop paths clear it; isRecording2
     * is read only by stopRecording2.
     */
    private boolean isRecording = false; // 视频1是否开始录制标志
    private boolean isRecording2 = false; // 视频2是否开始录制标志
    private List<Object> offerList = new ArrayList<>();
    /**
     * Pinch detectors for the two renderers; their listeners change the scale only while the
     * matching fullscreen flag is on.
     */
    private ScaleGestureDetector scaleGestureDetector;
    private ScaleGestureDetector scaleGestureDetector2;
    private float startX;
    private float centerX;
    private float centerY;
    private float middleInitialX;
    private float middleCurrentX;
    private float radius;
    private int ptzCode;
    /**
     * Cancelled, purged and cleared by stopLongPressTimer, which also resets isLongPressing.
     */
    private Timer longPressTimer = null;  // 用于监听长按事件的定时器
    private boolean isLongPressing = false;  // 标记是否处于长按状态
    private GestureDetector gestureDetector;
    private GestureDetector gestureDetector2;
    private long touchStartTime; // 用于记录按下时的时间
    private static final float TRIGGER_DISTANCE = 50f; // 触发某个事件的距离（单位：像素）
    private static final long LONG_PRESS_TIMEOUT = 300; // 单击和长按之间的时间阈值（单位：毫秒）
    private boolean isDragging = false;  // 标志是否正在拖动
    /**
     * Angle of the last joystick rim command, or -1 when none has been sent in the current drag;
     * command 9 and the pan analytics event both send it as degree.
     */
    private float lastAngle = -1;        // 上一次的角度
    /**
     * Drives the clock runnable set up in initView, which reposts itself every second.
     */
    private final Handler handlerTime = new Handler();   //倒计时
    private CountDownTimer countDownTimer;
    /**
     * When true, saveImageToGallery and saveImageToGallery2 skip the MediaStore, write the bitmap
     * to app storage, record that path on the matching DeviceManager entries, hang up and finish;
     * the flag is reset to false on that use.
     */
    private boolean localImageUrlType = false; //获取本地的图片判断图片是否上传了
    /**
     * While true, updateTimerRunnable keeps rescheduling itself; startTimer sets it together with
     * startTime, and stopTimer clears it.
     */
    private boolean isRecordingVideo = false; //判断是否开始录像
    private long startTime = 0;  //获取录像的开始时间
    /**
     * Carries every updateTimerRunnable tick after the first, which startTimer posts on handler.
     */
    private Handler handlerVideo = new Handler();
    private Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // 更新计时器
            if (isRecordingVideo) {
                long currentTime = System.currentTimeMillis();  // 获取当前系统时间
                long elapsedTime = currentTime - startTime;  // 计算录制时长
                // Example: 3,725,000 ms elapsed is 3725 s, which gives 62 minutes and 1 hour, then
                // seconds 5 and minutes 2 after the remainders, so the label reads 01:02:05.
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
    /**
     * True from the first tap on a record button until the second; while it is set, the back
     * button and both fullscreen toggles refuse to act and show a toast instead, which keeps the
     * landscape start and stop on the same renderer.
     */
    private boolean btn_videoType = false;  //清晰度按钮是否是打开状态
    /**
     * Defaults used until a device response replaces them with the server's list.
     * Holds the entries shown in the quality menu. The automatic entry switches between "auto" and
     * "自动" each time a menu opens.
     */
    private ArrayList resolution = new ArrayList<>(Arrays.asList("auto", "720p", "1080p"));
    /**
     * Device passed in the msg_list_data extra; onCreate dereferences it straight away, so the
     * extra is required. Battery messages from the data channel write level and status back into
     * this object.
     */
    private DeviceInfoBean deviceInfo;
    /**
     * Counts the seconds of wake-up retries already spent, in steps of wakeupInterval.
     */
    private int wakeupNumberTimes = 0; //唤醒的次数
    private int wakeupInterval = 8; //单次唤醒的时间
    private int wakeupLimit = 32;  //唤醒的总时长
    /**
     * True means the remote audio track is enabled; both unmute buttons flip it and pass it to
     * setupAudioTrack.
     */
    private boolean btn_unmuteType = false;
    /**
     * True while the microphone track is being sent; both talk buttons flip it and start or stop
     * sending.
     */
    private boolean btn_voiceType = false;
    /**
     * Runs statsRunnable; onDestroy sets it to null, so the CONNECTED handler checks it before
     * posting.
     */
    private Handler statsHandler = new Handler();
    // 每秒获取一次 WebRTC 统计数据
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop stops once the activity is finishing because no repost happens;
            // getWebRTCStats makes the same check and removes pending runs.
            if (!isFinishing() && !isDestroyed()) {
                getWebRTCStats();
                statsHandler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Summed inbound byte count and the time of the previous stats sample, the baseline for the
     * next bitrate calculation.
     */
    private long lastBytesReceived = 0;
    private long lastTimestamp = 0;
    /**
     * Set by the first rendered frame and by ICE CONNECTED; the back button captures a home
     * thumbnail only when it is true.
     */
    private boolean remoteVideoViewVisible = false;
    private boolean resendOffer = false;
    /**
     * Last privacy flag from the data channel; true disables the controls and skips the thumbnail
     * capture on exit.
     */
    private boolean privacyMode = false; //隐私模式
    /**
     * Last back-charge status number from the data channel; the switch in setupDataChannel maps it
     * to the recharge button state.
     */
    private int backcharge = 0; //是否回充
    /**
     * Record which direction a drag handle has already reported, so a drag sends one command per
     * change of direction; release resets them.
     */
    private boolean touchEventTop = false, touchEventBottom = false, touchEventLeft = false, touchEventRight = false;
    /**
     * Size of the decoded frame handed to the frame listener; startRecording passes it to
     * MediaRecorder.setVideoSize, and both stay 0 until a frame arrives.
     */
    private int videoWidth = 0;  // 记录视频宽度
    private int videoHeight = 0; // 记录视频高度
    private boolean isRecordingRemoteView1 = false;
    private boolean isRecordingRemoteView2 = false;
    private boolean isRecordingBoth = false;
    /**
     * Analytics client used for the button, recording, snapshot and joystick events.
     */
    private final UmamiClient umami = new UmamiClient();
    /**
     * Set to true when the device's Linux version passes VersionUtils.isAtLeast against 1.1.41,
     * and never set back here; it decides whether the automatic entry stays in the quality menu.
     */
    private boolean linuxVersion = false;
    // 视频1的缩放与平移状态
    private float currentScale = 1.0f;
    /**
     * Pinch zoom of either renderer is clamped between these bounds, 1 and 8.
     */
    private final int maxScale = 8;
    private final int minScale = 1;
    /**
     * Current pan offset of remoteVideoView in pixels; fixTranslation keeps it inside the zoomed
     * overhang.
     */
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
    /**
     * Pinch zoom is allowed only while the matching renderer is fullscreen; the fullscreen buttons
     * set and clear these flags.
     */
    private boolean isScalingEnabled = false;
    private boolean isScalingEnabled2 = false;

    /**
     * Startup order matters: deviceInfo is read first because the wakeup, the REST requests and
     * the upgrade query all need its USN or id. The MQTT subscription then leads to initData
     * through the subscribe callback, and the wakeup timer keeps resubscribing until ICE connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing, with the listener below padding the root view by the system bar
        // insets so the controls stay clear of the bars.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_l1_webrtc);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Keeps the display on while the stream screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));  //设置状态栏背景色
        deviceInfo = getIntent().getParcelableExtra("msg_list_data");
        randomStr = deviceInfo.getRandom();
        // The wakeup is published only here, before any subscription; the later wakeup cycle
        // resubscribes but does not publish it again.
        wakeupDevice(deviceInfo);
        mqttUtils = MqttUtils.getInstance(this);
        // The permission prompt is shown before the views are bound; talking and recording use the
        // microphone.
        requestMediaPermissions(); //权限判断
        initView(); //布局里面的控件
        requestDeviceWithStatus();  //设备信息
        requestDeviceCapabilities(); //画质运动幅度
        // requestUpgrade runs before randomStr is replaced below, so its source topic is the one
        // built from deviceInfo.getRandom().
        requestUpgrade(); //检测版本是否需要更新
        // If MQTT is already up, subscribe now; otherwise subscribe from the connect callback.
        // Either way a new randomStr is drawn first, and only the subscribe success for that topic
        // builds a peer connection.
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
        // Started unconditionally; the ICE CONNECTED handler stops it, and otherwise it ends in
        // performFinalActions after wakeupLimit seconds.
        startWakeupTimer();
        // 设置订阅回调以接收消息
        mqttUtils.setSubscribeCallback(new MqttUtils.SubscribeCallback() {
            @Override
            public void onSubscribeSuccess(String topic) {
                Log.d(TAG, "Successfully subscribed to topic: " + topic);
                // Only a subscription to the current randomStr topic rebuilds the connection, so
                // acknowledgements for earlier topics are ignored. The old peer is closed and
                // disposed before initData fetches ICE servers and creates a new one.
                if (topic.contains(randomStr)) {
                    if (peerConnection != null) {
                        peerConnection.close();
                        peerConnection.dispose();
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
        // Messages carrying signalType are OTA replies; all others are read as WebRTC signals,
        // first as an answer and otherwise as an ICE candidate.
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
                        // Only get_upgrade_info replies are handled; other signalType values fall
                        // through and are ignored.
                        if (signalType.equals("get_upgrade_info")) {
                            if (json.has("info")) {
                                JSONObject info = json.getJSONObject("info");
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
                                        // Example: an updateLog that arrives as a quoted string
                                        // with escaped inner quotes loses its outer pair here, the
                                        // escapes become plain quotes next, and what remains must
                                        // parse as a JSON object with a zh-Hans-CN key; if the key
                                        // is missing, getString throws and the catch below skips
                                        // the dialog.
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
                                // optBoolean defaults to false, so a reply without canUpgrade
                                // shows no dialog.
                                if (canUpgrade == true) {
                                    showUpgradeDialog(currentVersionStr,upgradeVersionStr,zh_HansStr);
                                }
                            }
                        }
                    }
                    else {
                        Gson gson = new Gson();
                        // Gson maps the whole message onto AnswerMessage; a message of another
                        // kind leaves type or subtype unmatched and falls through to the candidate
                        // parse below.
                        AnswerMessage answerMessage = gson.fromJson(message, AnswerMessage.class);
                        if ("webrtc_signal".equals(answerMessage.getType()) && "answer".equals(answerMessage.getSubtype())) {
                            // 获取answer.sdp的值
                            String sdp = answerMessage.getAnswer().getSdp();
                            // 调用应答到远程视频
                            setRemoteDescription(sdp);
                        } else {
                            WebrtcCandidate candidateMessage = gson.fromJson(message, WebrtcCandidate.class);
                            // A message without a candidate, or one after the connection closed, has nowhere to go.
                            if (peerConnection == null || candidateMessage.getCandidate() == null) return;
                            peerConnection.addIceCandidate(new IceCandidate(
                                    candidateMessage.getCandidate().getSdpMid(),
                                    candidateMessage.getCandidate().getSdpMLineIndex(),
                                    candidateMessage.getCandidate().getCandidate()));
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors, including a missing zh-Hans-CN key, are only logged; nothing
                    // is retried.
                    e.printStackTrace();
                    Log.e(TAG, "解析 JSON 出错: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Publishes an OTA get_upgrade_info query to the device topic for this USN; the reply is
     * handled in onCreate's message callback, which opens showUpgradeDialog when canUpgrade is
     * true.
     */
    void requestUpgrade() {
        long timestamp = System.currentTimeMillis();
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("type", "ota_signal");
        jsonMap.put("subtype", "get_upgrade_info");
        jsonMap.put("timestamp", timestamp);
        jsonMap.put("source", "/jujiucloud/jujiuvision/web/" + randomStr);
        jsonMap.put("destination", "/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn());
        Gson gson = new Gson();
        String request = gson.toJson(jsonMap);
        MqttUtils mqttUtils = MqttUtils.getInstance(this);
        mqttUtils.publish("/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn(), request);
    }

    /**
     * Binds the device_upgrade layout into a bottom dialog: the target version and the log are
     * shown, cancel only dismisses, and agree dismisses and then opens the OTA web page.
     */
    private void showUpgradeDialog(String currentVersionStr, String upgradeVersionStr, String updateLogStr) {
        BottomDialog.show("", "", new OnBindView<BottomDialog>(R.layout.device_upgrade) {
            @Override
            public void onBind(BottomDialog dialog, View v) {
                TextView upgradeVersion = v.findViewById(R.id.upgradeVersion); //升级版本
                TextView tv_log = v.findViewById(R.id.tv_log); //升级日志
                TextView tv_cancel = v.findViewById(R.id.tv_cancel); //取消
                TextView tv_agree = v.findViewById(R.id.tv_agree);  //确认
                upgradeVersion.setText("版本:"+upgradeVersionStr);
                // The log may carry literal backslash-n pairs; they are turned into real line
                // breaks for display.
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
     * onResume also runs right after onCreate, so the status request goes out twice on launch and
     * again on every return to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestDeviceWithStatus();//进入时刷新设备信息
    }

    /**
     * Fetches the ICE server list for this USN, keeps the last STUN and TURN URLs and credentials,
     * and then builds the peer connection on the main thread. onError does nothing, so a failed
     * fetch leaves no connection until the wakeup cycle resubscribes and calls this again.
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
                    // With several ICE servers, the last username and credential given win.
                    // Across all servers, the last stun: URL and the last turn: URL win. URLs with
                    // other schemes are ignored.
                    JsonObject iceServer = iceServers.get(i).getAsJsonObject();
                    if (iceServer.has("username") && iceServer.has("credential")) {
                        ICE_Username = iceServer.get("username").getAsString();
                        ICE_Credential = iceServer.get("credential").getAsString();
                    }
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
                // onDestroy nulls mHandler, so an answer arriving after the screen closed builds
                // no connection.
                Handler uiHandler = mHandler;
                if (uiHandler == null) {
                    return;
                }
                // createPeerConnection touches views and renderers, so it is posted through
                // mHandler instead of running inside the network callback.
                uiHandler.post(new Runnable() {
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

    /**
     * Fetches the device together with its status: it keeps deviceMessage and subValue for the
     * web-page entries, sets linuxVersion, replaces the resolution list and copies the description
     * into the matching DeviceManager entry. Errors are ignored.
     */
    private void requestDeviceWithStatus() {
        NetworkManager.getInstance().get("web/device/paas/device/v3/device/" + deviceInfo.get_id() + "/with-status", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String body) {
                Gson gson = new Gson();
                deviceMessage = gson.fromJson(body, DeviceMessage.class);
                if (deviceMessage == null || deviceMessage.getData() == null) {
                    Log.w(TAG, "deviceMessage 或 data 为 null");
                    return;
                }
                // subValue is passed as owner in the highlight and playback URLs when the device
                // is shared.
                subValue = deviceMessage.getData().getSub();

                // 容错处理：version 字段可能因服务端未返回而为 null
                DeviceMessage.Version version = deviceMessage.getData().getVersion();
                if (version != null) {
                    String linuxVersionStr = version.getLinux();
                    if (linuxVersionStr != null && VersionUtils.isAtLeast(linuxVersionStr, "1.1.41")) {
                        linuxVersion = true;
                    }
                } else {
                    Log.w(TAG, "version 为 null，可能服务端未返回 version 字段");
                }

                // requestDeviceCapabilities also rewrites this list, so whichever of the two
                // responses arrives last decides what the quality menu offers.
                resolution.clear();
                for (int i = 0; i < deviceMessage.getData().getCapabilities().getResolution().size(); i++) {
                    resolution.add(deviceMessage.getData().getCapabilities().getResolution().get(i));
                }
                String desc = deviceMessage.getData().getDesc();
                // Only the first entry with the same SN is updated; the loop stops there.
                for (int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++) {
                    if (DeviceManager.getInstance().getDeviceList().get(i).getSn().equals(deviceInfo.getSn())) {
                        DeviceManager.getInstance().getDeviceList().get(i).setDesc(desc);
                        break;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Reads data.capabilities.resolution from the capabilities endpoint and replaces the quality
     * list with it. A JSON error before the clear leaves the previous list in place; the error is
     * only printed.
     */
    private void requestDeviceCapabilities() {
        Map<String, Object> params = new HashMap<>();
        params.put("usn", deviceInfo.getUsn());
        NetworkManager.getInstance().get("web/device/paas/device/v2/device/usn/capabilities", params, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONObject capabilities = data.getJSONObject("capabilities");
                    JSONArray resolutionArray = capabilities.getJSONArray("resolution");
                    resolution.clear();
                    for (int i = 0; i < resolutionArray.length(); i++) {
                        String value = resolutionArray.getString(i);
                        resolution.add(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Removes the pending stats poll; the null check matters because onDestroy sets statsHandler
     * to null.
     */
    private void stopStatsTimer() {
        if (statsHandler != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }
    }


    /**
     * Binds every view, then wires the control listeners, the joystick in ptzUI, the clock and the
     * pinch and pan detectors. It must run after deviceInfo is set, because the share check, the
     * speed preference and several listeners read it.
     */
    private void initView(){
        remoteVideoView = findViewById(R.id.remoteVideoView);
        remoteVideoView2 = findViewById(R.id.remoteVideoView2);

        btn_unmute = findViewById(R.id.btn_unmute);
        btn_hd = findViewById(R.id.btn_hd);
        btn_full = findViewById(R.id.btn_full);
        btn_full2 = findViewById(R.id.btn_full2);
        btn_pet = findViewById(R.id.btn_pet);
        btn_voice = findViewById(R.id.btn_voice);
        btn_photo = findViewById(R.id.btn_photo);
        btn_photo_h = findViewById(R.id.btn_photo_h);
        btn_video = findViewById(R.id.btn_video);
        btn_video_h = findViewById(R.id.btn_video_h);
        redDot =     findViewById(R.id.redDot);
        blueView =     findViewById(R.id.blueView);

        btn_recharge = findViewById(R.id.btn_recharge);
        btn_operatingPanel = findViewById(R.id.btn_operatingPanel);
        ll_bottom = findViewById(R.id.ll_bottom);
        rl_surfaceView = findViewById(R.id.rl_surfaceView);
        rl_surfaceView2 = findViewById(R.id.rl_surfaceView2);
        btnLeft = findViewById(R.id.btnLeft);
        btnMiddle = findViewById(R.id.btnMiddle);
        btnRight = findViewById(R.id.btnRight);
        ll_right_btn_h = findViewById(R.id.ll_right_btn_h);

        btn_top = findViewById(R.id.btn_top);
        btn_left_Middle = findViewById(R.id.btn_left_Middle);
        btn_bottom = findViewById(R.id.btn_bottom);
        ll_left_btn_h = findViewById(R.id.ll_left_btn_h);
        iv_back = findViewById(R.id.iv_back);
        spin_kit = findViewById(R.id.spin_kit);
        btn_pet_h = findViewById(R.id.btn_pet_h);
        btn_unmute_h = findViewById(R.id.btn_unmute_h);
        btn_hd_h = findViewById(R.id.btn_hd_h);
        ll_ptz_seekBar = findViewById(R.id.ll_ptz_seekBar);
        ll_gridView = findViewById(R.id.ll_gridView);
        rl_btn = findViewById(R.id.rl_btn);
        linear_h = findViewById(R.id.linear_h);
        scrollView = findViewById(R.id.scrollView);
        tv_topTime = findViewById(R.id.tv_topTime);
        rate = findViewById(R.id.rate);
        ll_wonderful_push = findViewById(R.id.ll_wonderful_push);
        ll_playback_video = findViewById(R.id.ll_playback_video);
        iv_battery = findViewById(R.id.iv_battery);
        tv_video_time = findViewById(R.id.tv_video_time);
        ll_warning = findViewById(R.id.ll_warning);
        rl_top =  findViewById(R.id.rl_top);
        iv_wifi =  findViewById(R.id.iv_wifi);
        rl_top2 =  findViewById(R.id.rl_top2);
        gridView = findViewById(R.id.gridView);
        box_view = findViewById(R.id.box_view);


        btn_voice_h = findViewById(R.id.btn_voice_h);
        iv_set = findViewById(R.id.iv_set);
        seekBar_speed = findViewById(R.id.seekBar_speed);
        tv_speed_value = findViewById(R.id.tv_speed_value);
        gridView_h = findViewById(R.id.gridView_h);

        LLPrivacy = findViewById(R.id.ll_privacy);
        tv_out_privacy = findViewById(R.id.tv_out_privacy);

        gesture_video_view =  findViewById(R.id.gesture_video_view);
        gesture_video_view_two =  findViewById(R.id.gesture_video_view_two);
        ll_battery =  findViewById(R.id.ll_battery);

        // If any share lacks video-read permission, both the highlights and playback entries are
        // hidden; a share without a permission object changes nothing.
        List<DeviceInfoBean.Share> shares  =deviceInfo.getShares();
        if(shares !=null) {
            for (DeviceInfoBean.Share share : shares) {
                if (share.getPermission() != null && !share.getPermission().isCanReadVideo()) {
                    ll_playback_video.setVisibility(View.GONE);
                    ll_wonderful_push.setVisibility(View.GONE);
                }
            }
        }

        // The list position is sent as the teasingPets argument: position 0 and 1 map to the
        // manual and automatic laser commands, and any other position, such as 3, goes out as
        // teasingPets 3.
        List<String> petInfos = Arrays.asList("手动逗宠", "自动逗宠", "s型运动", "8字运动", "大圆圈", "小圆圈", "快速冲击", "恰恰", "狗狗需要陪伴", "狗狗喘气", "狗狗想玩", "狗狗兴奋", "猫咪撒娇", "猫咪需要陪伴", "猫咪生气", "猫咪玩耍");
        // 创建适配器并设置到 GridView
        GridAdapter adapter = new GridAdapter(this, petInfos);
        gridView.setAdapter(adapter);

        GridAdapter adapter_h = new GridAdapter(this, petInfos);
        gridView_h.setAdapter(adapter_h);

        // 设置点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped cell is highlighted for one second and then set back to transparent.
                view.setBackgroundResource(R.drawable.color_primary_radius10dp);

                dataSendMessage(null,null,null,position);

                // 延迟恢复背景
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, 1000); // 延迟 1000 毫秒恢复背景
            }
        });

        // Same handler for the landscape grid; both grids use one label list, so a position means
        // the same command in either.
        gridView_h.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setBackgroundResource(R.drawable.color_primary_radius10dp);

                dataSendMessage(null,null,null,position);

                // 延迟恢复背景
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, 1000); // 延迟 1000 毫秒恢复背景
            }
        });


        //隐私模式退出
        tv_out_privacy.setOnClickListener(v -> {
            StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/settings/settings?fromApp=true&_id="+deviceInfo.get_id());
        });
        //设置进度
        String speed = PreferenceUtils.getInstance().getStringValue(deviceInfo.getSn());
        // The speed slider value is stored per device SN as a string; an empty value means nothing
        // stored yet, and 65 is shown and used.
        if(speed.isEmpty()){
            tv_speed_value.setText("65");
            seekBar_speed.setProgress(65);
        }else {
            tv_speed_value.setText(speed);
            seekBar_speed.setProgress(Integer.parseInt(speed));
        }

        seekBar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 当进度变化时调用
                Log.d("SeekBar", "当前进度: " + progress);
                // Each change is saved at once so the value survives leaving the screen; the
                // slider's progress divided by 100 becomes the speed or force in the movement
                // commands.
                PreferenceUtils.getInstance().setStringValue(deviceInfo.getSn(), String.valueOf(progress));
                runOnUiThread(()->{
                    tv_speed_value.setText(String.valueOf(progress));
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 当开始拖动时调用
                Log.d("SeekBar", "开始拖动");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 当停止拖动时调用
                Log.d("SeekBar", "停止拖动");
            }
        });
        iv_set.setOnClickListener(v -> {
            StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/settings?_id="+deviceInfo.get_id(), null);
        });

        //点击待机充电
        btn_recharge.setOnClickListener(v -> {
            // The selected state flips before command 8 is built, and dataSendMessage reads it:
            // selecting sends backcharge 1, deselecting sends 0. A later backcharge reply from the
            // device can overwrite this state.
            btn_recharge.setSelected(!btn_recharge.isSelected());
            if (btn_recharge.isSelected()) {
                btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6_yes, 0, 0);
                btn_recharge.setTextColor(ContextCompat.getColor(L1WebrtcActivity.this, R.color.colorPrimary));

            } else {
                btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6, 0, 0);
                btn_recharge.setTextColor(ContextCompat.getColor(L1WebrtcActivity.this, R.color.black));
            }
            dataSendMessage(null,null,8,null);
        });

        // Tapping either top bar hides all overlay controls at once; a tap on the video brings
        // them back.
        rl_top.setOnClickListener(v -> {
            rl_top.setVisibility(View.GONE);
            rl_top2.setVisibility(View.GONE);
            rl_btn.setVisibility(View.GONE);
            tv_topTime.setVisibility(View.GONE);
            rate.setVisibility(View.GONE);
            iv_wifi.setVisibility(View.GONE);
            iv_battery.setVisibility(View.GONE);
            btn_unmute_h.setVisibility(View.GONE);
            btn_pet_h.setVisibility(View.GONE);
            btn_hd_h.setVisibility(View.GONE);
            btn_photo_h.setVisibility(View.GONE);
            btn_video_h.setVisibility(View.GONE);
            btn_voice_h.setVisibility(View.GONE);
        });

        rl_top2.setOnClickListener(v -> {

            rl_top.setVisibility(View.GONE);
            rl_top2.setVisibility(View.GONE);
            rl_btn.setVisibility(View.GONE);
            tv_topTime.setVisibility(View.GONE);
            rate.setVisibility(View.GONE);
            iv_wifi.setVisibility(View.GONE);
            iv_battery.setVisibility(View.GONE);
            btn_unmute_h.setVisibility(View.GONE);
            btn_pet_h.setVisibility(View.GONE);
            btn_hd_h.setVisibility(View.GONE);
            btn_photo_h.setVisibility(View.GONE);
            btn_video_h.setVisibility(View.GONE);
            btn_voice_h.setVisibility(View.GONE);
        });

        //竖屏逗宠
        btn_pet.setOnClickListener(view -> {
            // The pet grid and the control panel are exclusive: opening one clicks the other
            // closed first. No loop follows, because the other button's handler sees this one
            // still unselected.
            if(btn_operatingPanel.isSelected()){
                btn_operatingPanel.performClick();
            }

            if(!btn_pet.isSelected()){
                ll_gridView.setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon_yes);
                btn_pet.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }else{
                ll_gridView.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon);
                btn_pet.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            btn_pet.setSelected(!btn_pet.isSelected());
        });

        //竖屏操作面板
        btn_operatingPanel.setOnClickListener(view -> {
            if(btn_pet.isSelected()){
                btn_pet.performClick();
            }

            if(!btn_operatingPanel.isSelected()){
                ll_ptz_seekBar.setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon5_yes);
                btn_operatingPanel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }else{
                ll_ptz_seekBar.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon5);
                btn_operatingPanel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            btn_operatingPanel.setSelected(!btn_operatingPanel.isSelected());
        });


        //横屏逗宠
        btn_pet_h.setOnClickListener(view -> {

            // In landscape the pet grid takes the place of box_view; the joystick row is hidden in
            // both branches.
            if(!btn_pet_h.isSelected()){
                box_view.setVisibility(View.GONE);
                gridView_h.setVisibility(View.VISIBLE);
                ll_ptz_seekBar.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon_yes);
                btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }else{
                box_view.setVisibility(View.VISIBLE);
                gridView_h.setVisibility(View.GONE);
                ll_ptz_seekBar.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(L1WebrtcActivity.this, R.drawable.button_icon_white);
                btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }

            btn_pet_h.setSelected(!btn_pet_h.isSelected());

        });



        //向左

        btnLeft.setOnTouchListener(new View.OnTouchListener() {
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Command 14 starts a left move at the slider speed, and the horizontal
                        // handle jumps to the left end of its track.
                        dataSendMessage(null,null,14,null);
                        isLongPress = true;
                        moveMiddleToLeft();
                        return true;

                    // Only DOWN, UP and CANCEL are handled; any other action returns false. The
                    // stop command 15 is sent on every UP or CANCEL.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        dataSendMessage(null,null,15,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton(), 0);
                            isLongPress = false;
                        }
                        return true;
                }
                return false;
            }
        });

        btnRight.setOnTouchListener(new View.OnTouchListener() {
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Command 16 starts a right move; release sends the same end command 15 as
                        // the left pad.
                        dataSendMessage(null,null,16,null);
                        isLongPress = true;
                        moveMiddleToRight();
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        dataSendMessage(null,null,15,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton(), 0);
                            isLongPress = false;
                        }

                        return true;
                }
                return false;
            }
        });

        // Drag handle between the left and right pads: it follows the finger and sends a direction
        // command only when the drag direction changes. With the 10 px threshold, moving from raw
        // x 100 to 105 sends nothing; to 112 sends 16 and moves the reference to 112; to 130 sends
        // nothing and moves it to 130; back to 115 sends 14.
        btnMiddle.setOnTouchListener(new View.OnTouchListener() {
            private float dX;
            private float lastX;
            private final float threshold = 10; // 设置滑动的方向变化的阈值

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // dX keeps the finger's offset from the handle's left edge, so the handle
                        // does not jump under the finger.
                        dX = event.getRawX() - v.getX();
                        lastX = event.getRawX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() - dX;
                        v.setX(newX);

                        float deltaX = event.getRawX() - lastX;

                        if (Math.abs(deltaX) > threshold) { // 判断是否超过阈值
                            if (deltaX > 0) {
                                if(!touchEventRight) {
                                    touchEventRight = true;
                                    touchEventLeft = false;
                                    // 向右拖动
                                    Log.d("TouchEvent", "向右拖动");
                                    dataSendMessage(null,null,16,null);

                                }
                            } else {
                                if(!touchEventLeft) {
                                    touchEventLeft = true;
                                    touchEventRight = false;

                                    // 向左拖动
                                    Log.d("TouchEvent", "向左拖动");
                                    dataSendMessage(null,null,14,null);

                                }
                            }
                            lastX = event.getRawX();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release clears both direction flags so the next drag reports its first
                        // direction again, and command 15 stops the move.
                        touchEventLeft = false;
                        touchEventRight = false;
                        dataSendMessage(null,null,15,null);
                        // 触摸结束，恢复到中心位置
                        resetMiddleButton();
                        break;

                    // Actions other than DOWN, MOVE, UP and CANCEL are not consumed. The vertical
                    // handle below returns true for every action.
                    default:
                        return false;
                }
                return true;
            }
        });


        btn_top.setOnTouchListener(new View.OnTouchListener() {
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Command 11 starts an upward move; the up and down pads both end with
                        // command 12.
                        dataSendMessage(null,null,11,null);
                        isLongPress = true;
                        moveMiddleUp();
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        dataSendMessage(null,null,12,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton2(), 0);
                            isLongPress = false;
                        }
                        return true;
                }
                return false;
            }
        });

        btn_bottom.setOnTouchListener(new View.OnTouchListener() {
            private boolean isLongPress = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Command 13 starts a downward move and pins the vertical handle to the
                        // bottom of its column.
                        dataSendMessage(null,null,13,null);
                        isLongPress = true;
                        moveMiddleDown();
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        dataSendMessage(null,null,12,null);
                        if (isLongPress) {
                            // 延迟恢复中间按钮位置
                            handler.postDelayed(() -> resetMiddleButton2(), 0);
                            isLongPress = false;
                        }
                        return true;
                }
                return false;
            }
        });


        // Vertical drag handle using the same scheme as btnMiddle on the y axis: 13 for down and
        // 11 for up, each sent once per change of direction past a 10 px step, and 12 on release.
        btn_left_Middle.setOnTouchListener(new View.OnTouchListener() {
            private float dY;
            private float lastY;
            private final float threshold = 10; // 设置滑动的方向变化的阈值

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dY = event.getRawY() - v.getY();
                        lastY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newY = event.getRawY() - dY;
                        v.setY(newY);

                        float deltaY = event.getRawY() - lastY;

                        if (Math.abs(deltaY) > threshold) { // 判断是否超过阈值
                            if (deltaY > 0) {
                                if(!touchEventBottom) {
                                    touchEventBottom = true;
                                    touchEventTop =false;
                                    // 向下拖动
                                    Log.d("TouchEvent", "向下拖动");
                                    dataSendMessage(null,null,13,null);

                                }
                            } else {
                                if(!touchEventTop) {
                                    touchEventTop = true;
                                    touchEventBottom = false;
                                    // 向上拖动
                                    Log.d("TouchEvent", "向上拖动");
                                    dataSendMessage(null,null,11,null);
                                }
                            }
                            lastY = event.getRawY();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchEventTop =false;
                        touchEventBottom =false;
                        dataSendMessage(null,null,12,null);
                        // 触摸结束，恢复到中心位置
                        resetMiddleButton2();
                        break;
                }
                return true;
            }
        });



        // Sets up the circular joystick.
        ptzUI();

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving is refused while a recording runs.
                if(btn_videoType){
                    runOnUiThread(() -> Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show());
                    return;
                }

                // An open landscape pet grid is closed and its button reset before anything else.
                if(gridView_h.getVisibility() == View.VISIBLE){
                    gridView_h.setVisibility(View.GONE);
                    Drawable drawable = ContextCompat.getDrawable(mBaseActivity, R.drawable.button_icon_white);
                    btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    btn_pet_h.setSelected(!btn_pet_h.isSelected());
                }

                // In fullscreen, back first leaves fullscreen through the button's own handler;
                // only a later back press leaves the screen.
                if(btn_full.isSelected()){
                    btn_full.performClick();
                }else if(btn_full2.isSelected()){
                    btn_full2.performClick();
                }else if(remoteVideoViewVisible && !privacyMode) {
                    // With video shown and privacy off, a frame is captured with ScreenshotUtils,
                    // uploaded as the device's home image and its path recorded on the
                    // DeviceManager entries with this SN; the activity finishes after either
                    // success or failure.
                    ScreenshotUtils.captureAndSaveSurfaceViewRenderer(
                            mBaseActivity,
                            remoteVideoView,
                            2,
                            deviceInfo.getSn(),
                            new ScreenshotUtils.ScreenshotCallback() {
                                @Override
                                public void onSuccess(String filePath) {
                                    Log.d("MainActivity", "截图路径：" + filePath);

                                    aliyunOSSHomeImage(filePath);

                                    // Unlike the description update, this loop has no break, so
                                    // every entry with the SN gets the path.
                                    for(int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++){
                                        DeviceInfoBean newDeviceInfo = DeviceManager.getInstance().getDeviceList().get(i);
                                        if(deviceInfo.getSn().equals(newDeviceInfo.getSn())){
                                            DeviceManager.getInstance().getDeviceList().get(i).setLocalImageUrl(filePath);
                                        }
                                    }

                                    finish();
                                }

                                @Override
                                public void onFailure(String error) {
                                    Log.e("MainActivity", "截图失败: " + error);
                                    finish();
                                }
                            }
                    );
                }else {
                    finish();
                }

            }
        });



        btn_unmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both unmute buttons share btn_unmuteType and set each other's icon, so portrait
                // and landscape stay in step.
                umami.trackEvent(L1WebrtcActivity.this, "soundOff",new HashMap<>());
                if (!btn_unmuteType) {
                    btn_unmuteType =true;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                } else {
                    btn_unmuteType =false;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                }

                setupAudioTrack(btn_unmuteType);
            }
        });

        btn_unmute_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(L1WebrtcActivity.this, "soundOff",new HashMap<>());
                if (!btn_unmuteType) {
                    btn_unmuteType =true;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                } else {
                    btn_unmuteType =false;
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                }

                setupAudioTrack(btn_unmuteType);
            }
        });


        // The portrait snapshot captures both renderers, each saved as its own image. A null or
        // black capture falls back to drawing the view, and a black result there falls back to a
        // window screenshot.
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                umami.trackEvent(L1WebrtcActivity.this, "snapshot", new HashMap<String, Object>() {{put("ext", "jpg");}});
                remoteVideoView.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        if (bitmap != null) {
                            if (isBlackBitmap(bitmap)) {
                                captureScreenUsingView(remoteVideoView);
                                bitmap.recycle();
                            } else {
                                saveImageToGallery(bitmap);
                            }
                        } else {
                            captureScreenUsingView(remoteVideoView);
                        }

                    }
                });

                remoteVideoView2.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        if (bitmap != null) {
                            if (isBlackBitmap(bitmap)) {
                                captureScreenUsingView2(remoteVideoView2);
                                bitmap.recycle();
                            } else {
                                saveImageToGallery2(bitmap);
                            }
                        } else {
                            captureScreenUsingView2(remoteVideoView2);
                        }

                    }
                });
            }
        });

        btn_photo_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(L1WebrtcActivity.this, "snapshot", new HashMap<String, Object>() {{put("ext", "jpg");}});

                // In landscape only the renderer shown fullscreen is captured; with neither
                // fullscreen button selected, the tap only logs the analytics event.
                if(btn_full.isSelected()){
                    remoteVideoView.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                        @Override
                        public void onCaptureComplete(Bitmap bitmap) {
                            btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                            btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                            if (bitmap != null) {
                                if (isBlackBitmap(bitmap)) {
                                    captureScreenUsingView(remoteVideoView);
                                    bitmap.recycle();
                                } else {
                                    saveImageToGallery(bitmap);
                                }
                            } else {
                                captureScreenUsingView(remoteVideoView);
                            }

                        }
                    });
                }else if(btn_full2.isSelected()){
                    remoteVideoView2.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                        @Override
                        public void onCaptureComplete(Bitmap bitmap) {
                            btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                            btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                            if (bitmap != null) {
                                if (isBlackBitmap(bitmap)) {
                                    captureScreenUsingView2(remoteVideoView2);
                                    bitmap.recycle();
                                } else {
                                    saveImageToGallery2(bitmap);
                                }
                            } else {
                                captureScreenUsingView2(remoteVideoView2);
                            }

                        }
                    });

                }

            }
        });



        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn_voiceType flips even when startSendingAudio returns early because the
                // factory or peer connection is missing.
                if (!btn_voiceType) {

                    ToastUtil.ToastCenter(L1WebrtcActivity.this,"声音已开启,请与设备保持距离,避免啸叫");
                    umami.trackEvent(L1WebrtcActivity.this, "start_speek",new HashMap<>());


                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                    });
                    btn_voiceType = true;
                    startSendingAudio();   // 开始采集和发送音频

                } else {

                    umami.trackEvent(L1WebrtcActivity.this, "stop_speek",new HashMap<>());

                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2_white, 0, 0);
                    });
                    btn_voiceType = false;
                    stopSendingAudio();    // 停止录音和发送
                }
            }
        });

        btn_voice_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!btn_voiceType) {
                    ToastUtil.ToastCenter(L1WebrtcActivity.this,"声音已开启,请与设备保持距离,避免啸叫");
                    umami.trackEvent(L1WebrtcActivity.this, "start_speek",new HashMap<>());
                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_on, 0, 0);
                    });
                    btn_voiceType = true;
                    startSendingAudio();   // 开始采集和发送音频

                } else {

                    umami.trackEvent(L1WebrtcActivity.this, "stop_speek",new HashMap<>());

                    runOnUiThread(() -> {
                        btn_voice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2, 0, 0);
                        btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon2_white, 0, 0);
                    });
                    btn_voiceType = false;
                    stopSendingAudio();    // 停止录音和发送
                }
            }
        });

        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Portrait recording uses index 3, which records both renderers into two files;
                // the on-screen timer starts first.
                if (!btn_videoType) {
                    btn_videoType = true;
                    tv_video_time.setVisibility(View.VISIBLE);

                    umami.trackEvent(L1WebrtcActivity.this, "start_record",new HashMap<String, Object>() {{put("mimeType", "video/mp4");}});
                    startTimer();
                    startRecording(3);
                } else {
                    btn_videoType = false;
                    tv_video_time.setVisibility(View.GONE);
                    umami.trackEvent(L1WebrtcActivity.this, "stop_record",new HashMap<String, Object>() {{ put("suffix", "mp4");}});
                    stopTimer();
                    stopRecording(3);
                }
            }
        });

        btn_video_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!btn_videoType) {
                    btn_videoType = true;
                    tv_video_time.setVisibility(View.VISIBLE);
                    umami.trackEvent(L1WebrtcActivity.this, "start_record",new HashMap<String, Object>() {{put("mimeType", "video/mp4");}});
                    // Landscape records only the fullscreen renderer: index 1 when btn_full is
                    // selected, otherwise 2. The stop branch repeats the same test, which stays
                    // stable because the fullscreen toggles refuse to act while recording.
                    if(btn_full.isSelected()){
                        startRecording(1);
                    }else {
                        startRecording(2);
                    }
                    startTimer();
                } else {
                    btn_videoType = false;
                    tv_video_time.setVisibility(View.GONE);
                    umami.trackEvent(L1WebrtcActivity.this, "stop_record",new HashMap<String, Object>() {{ put("suffix", "mp4");}});
                    stopTimer();
                    if(btn_full.isSelected()){
                        stopRecording(1);
                    }else {
                        stopRecording(2);
                    }
                }
            }
        });

        //选择画质

        btn_hd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is a field, so this loop changes it for every later open. It stores the
                // automatic entry as "auto" but shows it as "自动". Each entry is switched back to
                // "auto" before the compare with resolutionType, then relabelled for display.
                // Without linuxVersion that entry is removed for good. Example:
                // ["auto","720p","1080p"] with resolutionType "1080p" and linuxVersion false ends
                // as ["720p","1080p"] with selection 1, an index into the shortened list.
                if(resolution !=null && !resolution.isEmpty()){
                    int selection = 0;
                    for(int i = 0; i< resolution.size(); i++){
                        if(resolution.get(i).equals("自动")){
                            resolution.set(i,"auto");
                        }

                        if(resolution.get(i).equals(resolutionType)){
                            selection = i;
                        }

                        if(resolution.get(i).equals("auto")) {
                            resolution.set(i, "自动");
                            if (!linuxVersion) {
                                resolution.remove(i);
                            }
                        }
                    }

                    TextInfo textInfos = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(getResources().getColor(R.color.colorDisabled));

                    TextInfo info = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(Color.BLACK);

                    BottomMenu.show(resolution)
                            .setMessageTextInfo(textInfos)
                            .setMenuTextInfo(info)
                            .setMessage("画质选择")
                            .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                                @Override
                                public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                                    // The chosen label goes into the analytics event as shown;
                                    // dataSendMessage turns the display label 自动 back into auto
                                    // before sending.
                                    umami.trackEvent(L1WebrtcActivity.this, "change-resolution",new HashMap<String, Object>() {{ put("newValue", resolution.get(index)); }});
                                    dataSendMessage((String) resolution.get(index),null,1,null);
                                    return false;
                                }
                            })
                            .setSelection(selection);
                }
            }
        });

        btn_hd_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewrites and relabels the shared list exactly as the portrait quality button
                // does.
                if(resolution !=null && !resolution.isEmpty()){
                    int selection = 0;
                    for(int i = 0; i< resolution.size(); i++){
                        if(resolution.get(i).equals("自动")){
                            resolution.set(i,"auto");
                        }

                        if(resolution.get(i).equals(resolutionType)){
                            selection = i;
                        }

                        if(resolution.get(i).equals("auto")) {
                            resolution.set(i, "自动");
                            if (!linuxVersion) {
                                resolution.remove(i);
                            }
                        }

                    }

                    TextInfo textInfos = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(getResources().getColor(R.color.colorDisabled));

                    TextInfo info = new TextInfo()
                            .setGravity(Gravity.CENTER)
                            .setFontSize(16)
                            .setFontColor(Color.BLACK);

                    BottomMenu.show(resolution)
                            .setMessageTextInfo(textInfos)
                            .setMenuTextInfo(info)
                            .setMessage("画质选择")
                            .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                                @Override
                                public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                                    if(text == "自动"){
                                        for(int i = 0; i< resolution.size(); i++) {
                                            if (resolution.get(i).equals("自动")) {
                                                resolution.set(i, "auto");
                                                break;
                                            }
                                        }
                                    }

                                    // The value sent is read from the list after any relabel
                                    // above, and dataSendMessage maps 自动 to auto in either case.
                                    dataSendMessage((String) resolution.get(index),null,1,null);
                                    return false;
                                }
                            })
                            .setSelection(selection);

                }
            }
        });






        //全屏
        btn_full.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(btn_videoType){
                    runOnUiThread(() -> Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show());
                    return;
                }

                // Entering fullscreen: the other renderer and the portrait controls are hidden,
                // the landscape controls shown, the system bars hidden in sticky immersive mode,
                // and the screen forced to landscape; onConfigurationChanged then stretches the
                // container.
                if (!v.isSelected()) {
                    isScalingEnabled = true;
                    ll_bottom.setVisibility(View.GONE);
                    rl_surfaceView2.setVisibility(View.GONE);
                    rl_btn.setVisibility(View.GONE);
                    btn_full.setVisibility(View.GONE);

                    btn_unmute_h.setVisibility(View.VISIBLE);
                    btn_pet_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    linear_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    ll_left_btn_h.setVisibility(View.VISIBLE);
                    ll_right_btn_h.setVisibility(View.VISIBLE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                    // 将屏幕方向设置为横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // Leaving fullscreen: the scale returns to 1 and updateScaleWithAnimation
                    // calls fixTranslation, whose limit is 0 at scale 1, so any pan offset is
                    // clamped back to 0 as well.
                    isScalingEnabled = false;
                    // 重置缩放
                    currentScale = 1.0f;
                    updateScaleWithAnimation();

                    // btn_full comes back only if the portrait control bar is still showing.
                    if (rl_btn.getVisibility() == View.VISIBLE) {
                        btn_full.setVisibility(View.VISIBLE);
                    } else {
                        btn_full.setVisibility(View.GONE);
                    }

                    ll_battery.setVisibility(View.GONE);


                    ll_bottom.setVisibility(View.VISIBLE);
                    rl_surfaceView2.setVisibility(View.VISIBLE);

                    btn_unmute_h.setVisibility(View.GONE);
                    btn_pet_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    linear_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    ll_left_btn_h.setVisibility(View.GONE);
                    ll_right_btn_h.setVisibility(View.GONE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                    // 将屏幕方向恢复为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // selected flips last, so the branches above read the state from before the tap.
                v.setSelected(!v.isSelected());
            }
        });


        btn_full2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(btn_videoType){
                    runOnUiThread(() -> Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show());
                    return;
                }

                if (!v.isSelected()) {
                    isScalingEnabled2 = true;
                    ll_bottom.setVisibility(View.GONE);
                    rl_surfaceView.setVisibility(View.GONE);
                    rl_btn.setVisibility(View.GONE);
                    btn_full.setVisibility(View.GONE);

                    btn_unmute_h.setVisibility(View.VISIBLE);
                    btn_pet_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    linear_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    btn_hd_h.setVisibility(View.VISIBLE);
                    ll_left_btn_h.setVisibility(View.VISIBLE);
                    ll_right_btn_h.setVisibility(View.VISIBLE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                    // 将屏幕方向设置为横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                } else {
                    // Same reset as btn_full for the second renderer; in this branch btn_full is
                    // shown again unconditionally.
                    isScalingEnabled2 = false;
                    // 重置缩放
                    currentScale2 = 1.0f;
                    updateScaleWithAnimation2();

                    ll_bottom.setVisibility(View.VISIBLE);
                    rl_surfaceView.setVisibility(View.VISIBLE);

                    btn_full.setVisibility(View.VISIBLE);
                    btn_unmute_h.setVisibility(View.GONE);
                    btn_pet_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    linear_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    btn_hd_h.setVisibility(View.GONE);
                    ll_left_btn_h.setVisibility(View.GONE);
                    ll_right_btn_h.setVisibility(View.GONE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                    // 将屏幕方向恢复为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                v.setSelected(!v.isSelected());
            }
        });


        /***
         * 定时获取系统时间
         */

        handlerTime.post(new Runnable() {
            @Override
            public void run() {
                // A new formatter each second formats the phone's current time in the default
                // locale; the runnable reposts itself on handlerTime.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String time = sdf.format(new Date());
                tv_topTime.setText(time);
                handlerTime.postDelayed(this, 1000);
            }
        });

        /***
         * 跳转
         */
        ll_wonderful_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the with-status response has set deviceMessage, the tap does nothing. A
                // shared device opens the page as non-owner and passes subValue as the owner.
                if (deviceMessage == null || deviceMessage.getData() == null) return;
                if (deviceMessage.getData().isShared()) {
                    StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/record_v2?usn="+deviceInfo.getUsn()+"&isOwner=false&owner="+subValue, null);
                } else {
                    StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/record_v2?usn="+deviceInfo.getUsn()+"&isOwner=true", null);
                }
            }
        });


        ll_playback_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as the highlights entry: nothing opens until the device status has
                // loaded.
                if (deviceMessage == null || deviceMessage.getData() == null) return;
                // 这些设备使用30天回放页面
                if("GF00F3A24081200020".equals(deviceInfo.getSn()) || "GF00F3A24102903025".equals(deviceInfo.getSn()) || "GF00F3A24102901217".equals(deviceInfo.getSn()) ){
                    if (deviceMessage.getData().isShared()) {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay_30d?usn="+deviceInfo.getUsn()+"&isOwner=false&owner="+subValue, null);
                    } else {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay_30d?usn="+deviceInfo.getUsn()+"&isOwner=true", null);
                    }
                }else {
                    if (deviceMessage.getData().isShared()) {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay?usn="+deviceInfo.getUsn()+"&isOwner=false&owner="+subValue, null);
                    } else {
                        StartWebViewActivity.startAct(mBaseActivity,"https://app.vendor.example/zh/pixelbot/device/replay?usn="+deviceInfo.getUsn()+"&isOwner=true", null);
                    }
                }
            }
        });

        // Attach pinch and pan handling to the overlay views above each renderer.
        gestureRemoteVideoView();
        gestureRemoteVideoView2();
    }

  /**
   * Feeds every touch on gesture_video_view to a pinch detector and a tap and scroll detector.
   * Pinch changes currentScale only in fullscreen, scrolling pans only while zoomed in, and a
   * single tap toggles the overlay controls.
   */
  private void gestureRemoteVideoView() {
    // 初始化手势检测器
    scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        gestureStartSpan = detector.getCurrentSpan();
        hasScaledThisGesture = false; // 标记开始缩放
        // Returning isScalingEnabled makes the detector drop pinches that start outside
        // fullscreen.
        return isScalingEnabled;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        if (!isScalingEnabled) return false;

        float scaleFactor = detector.getScaleFactor();
        float newScale = currentScale * scaleFactor;

        // 限制缩放范围
        newScale = Math.max(minScale, Math.min(newScale, maxScale));

        // Example: at scale 2 a factor of 1.5 gives 3; at 6 a factor of 2 gives 12, clamped to 8.
        // A change of 0.01 or less is skipped, so small finger jitter does not start a new
        // animation on every event.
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
        // The pan position at touch-down is kept in lastPosX and lastPosY.
        lastPosX = posX;
        lastPosY = posY;
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // Outside fullscreen a tap shows the portrait overlays and starts the 5 s hide timer; in
        // fullscreen it toggles the landscape buttons, taking btn_unmute_h's visibility as the
        // current state, and restarts the timer only when showing them.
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
          // subtracting them moves the video with the finger.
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
      boolean scaleResult = scaleGestureDetector.onTouchEvent(event);
      boolean dragResult = gestureDetector.onTouchEvent(event);
      // Both detectors see every event; the touch counts as handled if either of them handles it.
      return scaleResult || dragResult;
    });
  }

  /**
   * Same gesture scheme for remoteVideoView2 through gesture_video_view_two, with its own scale,
   * pan state and fullscreen flag.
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
        newScale = Math.max(minScale, Math.min(newScale, maxScale));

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

  // 缩放控制逻辑
    private void updateScaleWithAnimation() {
    // 平滑过渡
    remoteVideoView.animate()
      .scaleX(currentScale)
      .scaleY(currentScale)
      .setDuration(100) // 动画时长
      .start();

    // The clamp runs right after the scale change, using the target scale rather than the animated
    // one, so the pan offset is already valid for the new size while the 100 ms animation plays.
    fixTranslation(); // 调整位置
  }

  /**
   * With the default centre pivot, a view scaled by s overhangs each side by size times (s − 1) /
   * 2, which is the furthest it may shift. Example: width 1000 at scale 3 allows ±1000 px, so posX
   * 1500 becomes 1000; at scale 1 the limit is 0.
   */
  private void fixTranslation() {
    float maxTranslateX = (remoteVideoView.getWidth() * (currentScale - 1)) / 2;
    float maxTranslateY = (remoteVideoView.getHeight() * (currentScale - 1)) / 2;

    posX = Math.max(-maxTranslateX, Math.min(posX, maxTranslateX));
    posY = Math.max(-maxTranslateY, Math.min(posY, maxTranslateY));

    remoteVideoView.setTranslationX(posX);
    remoteVideoView.setTranslationY(posY);
  }

  // 缩放控制逻辑
  private void updateScaleWithAnimation2() {
    // 平滑过渡
    remoteVideoView2.animate()
      .scaleX(currentScale2)
      .scaleY(currentScale2)
      .setDuration(100) // 动画时长
      .start();

    // Same clamp for the second renderer after its scale change.
    fixTranslation2(); // 调整位置
  }

  /**
   * Same bounds as fixTranslation, using remoteVideoView2's size and currentScale2.
   */
  private void fixTranslation2() {
    float maxTranslateX = (remoteVideoView2.getWidth() * (currentScale2 - 1)) / 2;
    float maxTranslateY = (remoteVideoView2.getHeight() * (currentScale2 - 1)) / 2;

    posX2 = Math.max(-maxTranslateX, Math.min(posX2, maxTranslateX));
    posY2 = Math.max(-maxTranslateY, Math.min(posY2, maxTranslateY));

    remoteVideoView2.setTranslationX(posX2);
    remoteVideoView2.setTranslationY(posY2);
  }

  /**
   * Fetches temporary STS credentials for camera previews and uploads the file at path as this
   * device's preview image. The object key is built only from the current user's id and the USN,
   * so every upload for a device uses the same key. Credential or preparation errors end in a
   * toast.
   */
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
            // 初始化 OSS 客户端
            OSSStsTokenCredentialProvider ossStsTokenCredentialProvider = new OSSStsTokenCredentialProvider(
              accessKeyId, accessKeySecret, securityToken);
            ClientConfiguration conf = new ClientConfiguration();
            conf.setSignVersion(SignVersion.V4);
            // The client is stored in the shared ossClient field, which aliyunOSSUP also replaces.
            ossClient = new OSSClient(mBaseActivity, "https://oss-cn-shanghai.aliyuncs.com", ossStsTokenCredentialProvider);

            UserManager.getInstance().getCurrentUser().get_id();
            try {
              // 生成文件路径
              String objectKey =
                "camera_preview/" + UserManager.getInstance().getCurrentUser().get_id() + "/" +
                  deviceInfo.getUsn();
              PutObjectRequest put = new PutObjectRequest("jujiu-prod", objectKey, path);

              // 添加上传进度回调
              Log.d("OSS", "开始上传图片: " + path);
              put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                  // Example: 512 of 2048 bytes sent gives 25%.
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
                  runOnUiThread(() -> Toast.makeText(mBaseActivity, finalErrorMsg, Toast.LENGTH_SHORT).show());
                }
              });
            } catch (Exception e) {
              Log.e("OSS", "准备上传文件失败: " + e.getMessage());
              // Rethrown so the outer catch logs it and shows the failure toast.
              throw e; // 重新抛出异常以触发外层的错误处理
            }
          } else {
            // A response without credentials is turned into an exception for the same outer catch.
            throw new Exception("获取 STS 凭证失败");
          }
        } catch (Exception e) {
          Log.e("OSS", "上传过程出错: " + e.getMessage());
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

  /**
   * The first tick is posted on handler and later ticks reschedule on handlerVideo;
   * isRecordingVideo must be set before the post, or the first tick would end the chain.
   */
  private void startTimer() {
    isRecordingVideo = true;
    startTime = System.currentTimeMillis();
    handler.post(updateTimerRunnable);
  }

  /**
   * Clearing isRecordingVideo is what stops the loop: a tick already queued on handlerVideo sees
   * false and neither updates the label nor reposts. The label is reset to 00:00:00.
   */
  private void stopTimer() {
    isRecordingVideo = false;
    handler.removeCallbacks(updateTimerRunnable);
    tv_video_time.setText("00:00:00");
  }

  // 获取 RTC 统计信息
  private void getWebRTCStats() {
    // Takes one stats sample: it sums bytesReceived over all inbound-rtp entries, divides the
    // growth since the last sample by the elapsed time and shows the result in rate. Samples are
    // taken only while ICE is CONNECTED.
    try {
      if (isFinishing() || isDestroyed()) {
        stopStatsTimer();
        return;
      }
      if (peerConnection != null && 
          peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED) {
        // getStats answers asynchronously, so the label update inside is posted with
        // runOnUiThread.
        peerConnection.getStats(report -> {
          if (report == null) {
            Log.e(TAG, "Stats report is null");
            return;
          }
          
          long currentTime = System.currentTimeMillis();
          // The first report only records a start time and the second the bytes. No bitrate is
          // shown until a third sample exists.
          if (lastTimestamp == 0) {
            lastTimestamp = currentTime;
            return;
          }
          
          double timeDiff = (currentTime - lastTimestamp) / 1000.0; // 转换为秒
          
          // Both streams' inbound-rtp entries are summed into one rate.
          long bytesReceived = 0;
          for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
            RTCStats stats = entry.getValue();
            String statsType = stats.getType();
            
            if ("inbound-rtp".equals(statsType)) {
              Map<String, Object> members = stats.getMembers();
              // 获取当前已接收字节数
              BigInteger bytesReceivedBigInt = (BigInteger) members.get("bytesReceived");
              bytesReceived += bytesReceivedBigInt.longValue();
            }
          }

          // 计算码率
          if (bytesReceived >= lastBytesReceived && timeDiff > 0) {
            // Example: 1,000,000 bytes and then 1,250,000 bytes 1.0 s later is 250,000 × 8 =
            // 2,000,000 b/s, shown as 1.91 Mb/s. If the total falls below the last value, nothing
            // is shown and the old baseline stays until the total passes it again.
            long bitsPerSecond = (long) ((bytesReceived - lastBytesReceived) * 8.0 / timeDiff);

            // 更新UI
            String bitrate = formatBitrate(bitsPerSecond);
            if (lastBytesReceived > 0) runOnUiThread(() -> rate.setText(bitrate));

            // 更新上一次的数据
            lastBytesReceived = bytesReceived;
          }
          
          // The timestamp advances on every sample, even when the byte check above fails.
          lastTimestamp = currentTime;
        });
      }
    } catch (Exception e) {
      Log.e(TAG, "获取 WebRTC 统计信息错误: " + e.getMessage());
    }
  }

  // 格式化码率显示
  private String formatBitrate(long bitsPerSecond) {
    // Units step by powers of 1024: 1500 b/s prints as 1.46 Kb/s. String.format uses the default
    // locale, so the decimal separator can be a comma.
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

  /**
   * Pins the horizontal handle to the left end of its row.
   */
  private void moveMiddleToLeft() {
    btnMiddle.setX(0); // 直接设置到最左边
    Log.d("MainActivity", "向左移动了");
  }

  private void moveMiddleToRight() {
    // Right end: the row width minus the handle width, e.g. 300 − 100 = 200.
    btnMiddle.setX(ll_right_btn_h.getWidth() - btnMiddle.getWidth()); // 直接设置到最右边
    Log.d("MainActivity", "向右移动了");
  }

  private void resetMiddleButton() {
    // Centre: half of the free width, e.g. (300 − 100) / 2 = 100. It reads ll_right_btn_h's width,
    // which is 0 before layout.
    int centerX = (ll_right_btn_h.getWidth() - btnMiddle.getWidth()) / 2;
    btnMiddle.setX(centerX); // 恢复到中间位置
    Log.d("MainActivity", "中间按钮恢复到中间位置");
  }

  private void moveMiddleUp() {
    btn_left_Middle.setY(0); // 直接设置到最上边
    Log.d("MainActivity", "向上移动了");
  }

    private void moveMiddleDown() {
        // Bottom end: the column height minus the handle height.
        int parentHeight = ll_left_btn_h.getHeight();
        int buttonHeight = btn_left_Middle.getHeight();
        btn_left_Middle.setY(parentHeight - buttonHeight);
        Log.d("MainActivity", "向下移动了");
    }

    private void resetMiddleButton2() {
        // Centre of the column with integer division, e.g. (301 − 100) / 2 = 100.
        int parentHeight = ll_left_btn_h.getHeight();
        int buttonHeight = btn_left_Middle.getHeight();
        // 计算中间位置
        btn_left_Middle.setY((parentHeight - buttonHeight) / 2);
        Log.d("MainActivity", "中间按钮恢复到中间位置");
    }


    /**
     * Dims and disables the streaming controls during privacy mode, on ICE DISCONNECTED and after
     * the device stays offline; btn_recharge and btn_operatingPanel keep their current state.
     */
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
     * Re-enables the controls when ICE connects or privacy mode ends, including btn_recharge and
     * btn_operatingPanel, which stopUI leaves alone.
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

    /**
     * Circular joystick: redDot is dragged inside blueView, its angle from the centre is sent as a
     * platform command once it reaches the rim, and on release it springs back and a stop command
     * goes out.
     */
    private void ptzUI() {

        // 在布局完成后初始化红点位置
        blueView.post(() -> {
            // 设置红点位置为蓝点的中心
            redDot.setX(blueView.getWidth() / 2f - redDot.getWidth() / 2f);
            // Runs after layout through blueView.post, so the widths and heights are real rather
            // than 0; radius is set here as well.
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
                        // initialX and initialY store the finger's offset from the dot's position,
                        // so the dot keeps its place under the finger.
                        initialY = event.getRawY() - v.getY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Repeated on each move so the ScrollView does not take over a vertical
                        // drag.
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
                        // Example: blueView 200 px and redDot 40 px give maxRadius 80; a drag to
                        // 120 px from the centre is scaled by 80/120 back onto the 80 px circle in
                        // the same direction.
                        if (distance > maxRadius) {
                            float ratio = maxRadius / distance;
                            newX = centerX + dx * ratio - redDot.getWidth() / 2f;
                            newY = centerY + ratio * dy - redDot.getHeight() / 2f;
                        }

                        // 计算角度
                        float angle = (float) Math.toDegrees(Math.atan2(dx, -dy));
                        // atan2(dx, -dy) measures clockwise from straight up with screen y
                        // pointing down: up is 0, right 90, down 180, and left gives -90, which
                        // becomes 270.
                        if (angle < 0) angle += 360;

                        // 检查是否到达边缘（考虑一定的误差范围）
                        boolean isAtEdge = distance >= maxRadius - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, v.getResources().getDisplayMetrics());

                        // 只在非边缘位置发送角度更新
                        if (!isAtEdge) {
                            dataSendMessage(String.valueOf(angle), null, 20, null);
                        }

                        // 只在达到边缘且（是第一次检测到边缘或角度变化超过阈值）时才发送云台旋转命令
                        if (isAtEdge && (lastAngle == -1 || Math.abs(angle - lastAngle) > 5)) {
                            // At the rim command 9 goes out on the first reading and then only
                            // when the angle moves more than 5 degrees: from 90, a reading of 93
                            // is skipped and 96 is sent; 358 after 2 differs by 356 and is sent.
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

                        // Command 10 stops the motion; lastAngle was reset to -1 just before, so
                        // the next drag sends its first rim angle.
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
                        // The dot glides back to the centre over 200 ms, with x and y animated
                        // together.
                        animatorSet.start();

                        return true;

                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Called only right after lastAngle is updated, so the logged degree matches the command 9
     * that follows.
     */
    private void trackEventForPanControl() {
        HashMap<String, Object> data = new HashMap<>();
        // The slider's share of its maximum: progress 40 gives 0.4.
        data.put("force", (float) seekBar_speed.getProgress() / 100); // 添加力度参数
        data.put("degree", lastAngle); // 添加角度参数
        umami.trackEvent(this, "pan_control", data);
    }

    /**
     * cancel stops future runs, purge drops the cancelled tasks from the queue, and the field is
     * cleared so a new Timer can be created.
     */
    private void stopLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer.purge();
            longPressTimer = null;
        }
        isLongPressing = false;
    }

    /**
     * Stops the recorder in the mediaRecorder field, detaches the recording surface from
     * remoteVideoView and copies videoFilePath to the gallery; it acts only while isRecording is
     * set and clears it even if stopping throws.
     */
    private void stopRecording() {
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
                    btn_video.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon4, 0, 0);
                    btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon4, 0, 0);
                    ToastUtil.ToastBottow(this, "录制已保存到相册");
                });

            } catch (Exception e) {
                Log.e(TAG, "停止录制时出错: " + e.getMessage());
                e.printStackTrace();
            }
            isRecording = false;
        }
    }

    /**
     * Second-renderer variant: videoFilePath is pointed at videoFilePath2 before saving, because
     * saveToGallery() reads that field.
     */
    private void stopRecording2() {
        if (mediaRecorder2 != null && isRecording2) {
            try {
                mediaRecorder2.stop();
                mediaRecorder2.reset();
                mediaRecorder2.release();
                mediaRecorder2 = null;
                remoteVideoView2.removeRecordingSurface();
                videoFilePath = videoFilePath2;
                saveToGallery();

                runOnUiThread(() -> {
                    // 恢复录制按钮图标
                    btn_video.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon4, 0, 0);
                    btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon4, 0, 0);
                    ToastUtil.ToastBottow(this, "录制已保存到相册");
                });

            } catch (Exception e) {
                Log.e(TAG, "停止录制时出错: " + e.getMessage());
                e.printStackTrace();
            }
            isRecording2 = false;
        }
    }

    /**
     * Copies the file named by videoFilePath into a new MediaStore video row and then uploads it
     * as a recording. On Android 10 and above the row is inserted as pending and released only
     * after the copy; an IOException deletes the row.
     */
    private void saveToGallery() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, "WebRTC Recording");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        String fileName = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()) + ".mp4";
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);

        ContentResolver resolver = getContentResolver();
        Uri contentUri;

        // IS_PENDING keeps the row hidden from other apps until it is cleared below; the column
        // exists from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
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
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }

                // The file is checked after the copy; a missing or empty file throws, which
                // deletes the row just published and skips the upload.
                File videoFile = new File(videoFilePath);
                if (!videoFile.exists() || videoFile.length() <= 0) {
                    throw new IOException(videoFile.exists() ? "视频文件大小为0" : "视频文件不存在");
                }

                aliyunOSSUP(videoFilePath, 1, null); // 1 表示视频上传

                runOnUiThread(() -> {

                });


            } catch (IOException e) {
                resolver.delete(uri, null, null);
                Log.e(TAG, "Error saving to gallery: " + e.getMessage());
            }
        }

    }

    /**
     * 开始录制视频
     */
    private void startRecording(int index) {
        // Creates MediaRecorder instances whose video input is a Surface fed by a renderer: index
        // 1 records remoteVideoView, 2 records remoteVideoView2, and 3 both. The setter order
        // follows MediaRecorder's state machine: sources, output format, encoders, size and file,
        // then prepare, getSurface and start.
        try {

            // 获取时间戳作为时间
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

            // 获取应用专属外部存储目录
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WebRTC_Recordings");
            // Files go to a WebRTC_Recordings folder inside the app's external Movies directory,
            // which needs no storage permission.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "Failed to create directory");
                return;
            }

            // 设置视频文件路径 时间戳+_+1或2+.mp4
            videoFilePath1 = dir.getPath() + File.separator + "VID_" + timestamp + "_1.mp4";
            // Both paths are computed for any index and share one timestamp, giving
            // VID_<stamp>_1.mp4 and VID_<stamp>_2.mp4.
            videoFilePath2 = dir.getPath() + File.separator + "VID_" + timestamp + "_2.mp4";


            if (index == 1) {
                mediaRecorder1 = new MediaRecorder();
                // Audio comes from the microphone, which needs RECORD_AUDIO; the video size comes
                // from the decoded frame, so it is 0 by 0 when no frame has arrived yet. The
                // 180-degree hint is stored in the output file for players.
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
                // The renderer draws into the recorder's surface; it is attached after prepare,
                // because getSurface is only valid from then on, and before start.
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


                // For index 3 the second recorder is set up the same way after the first one has
                // started.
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
            // isRecording is set for any index once setup completes without an IOException.
            isRecording = true;
            runOnUiThread(() -> {
                // 改变录制按钮图标
                btn_video.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_on, 0, 0);
                btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_on, 0, 0);
                ToastUtil.ToastBottow(this, "开始录制");
            });
        } catch (IOException e) {
            // Setup failure releases whichever recorders exist and detaches both surfaces, so no
            // half-started recorder stays attached.
            Log.e(TAG, "录制启动失败: " + e.getMessage());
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
            remoteVideoView.removeRecordingSurface();
            remoteVideoView2.removeRecordingSurface();
        }
    }

    /**
     * Stops and releases the recorders started with the same index, detaches their surfaces and
     * hands each file to saveToGallery(String). The caller must pass the index used to start,
     * because the recorder fields are dereferenced without checks.
     */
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
                mediaRecorder1.stop();
                mediaRecorder1.reset();
                mediaRecorder1.release();
                mediaRecorder1 = null;
                // For index 3 both recorders are stopped and released before either file is
                // copied.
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
                btn_video.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon4, 0, 0);
                btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon4, 0, 0);
                ToastUtil.ToastBottow(this, "录制已保存到相册");
            });

        } catch (Exception e) {
            Log.e(TAG, "停止录制时出错: " + e.getMessage());
            e.printStackTrace();
            // stop throws when no frame was encoded yet; the recorders and surfaces are still let go.
            if (mediaRecorder1 != null) {
                mediaRecorder1.release();
                mediaRecorder1 = null;
            }
            if (mediaRecorder2 != null) {
                mediaRecorder2.release();
                mediaRecorder2 = null;
            }
            remoteVideoView.removeRecordingSurface();
            remoteVideoView2.removeRecordingSurface();
        }
        // Cleared on both success and failure.
        isRecording = false;
    }

    /**
     * Same copy-and-upload as saveToGallery(), but for the given path; the two files of a
     * two-renderer recording go through it one after the other.
     */
    private void saveToGallery(String videoPath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, "WebRTC Recording");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date())  + ".mp4");

        ContentResolver resolver = getContentResolver();
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        Uri uri = resolver.insert(collection, values);
        if (uri != null) {
            try {
                try (
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    InputStream inputStream = new FileInputStream(videoPath)
                ) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }

                // 文件保存完成后上传到阿里云OSS
                File videoFile = new File(videoPath);
                // Missing and empty files raise separate messages; either one deletes the row in
                // the catch below and skips the upload.
                if (videoFile.exists()) {
                    if (videoFile.length() > 0) {
                        aliyunOSSUP(videoPath, 1,null);
                    } else {
                        throw new IOException("视频文件大小为0");
                    }
                } else {
                    throw new IOException("视频文件不存在");
                }

                runOnUiThread(() -> {
                });
            } catch (IOException e) {
                // 如果保存失败，删除URI
                resolver.delete(uri, null, null);
                Log.e(TAG, "Error saving to gallery: " + e.getMessage());
            }
        }
    }

    /**
     * Starts two-way talk: builds an audio source with echo cancellation, noise suppression, gain
     * control and high-pass filtering, adds the track under stream0, then tells the device with
     * command 4. It does nothing without a factory and peer connection, or while already sending.
     */
    private void startSendingAudio() {
        if (factory == null || peerConnection == null || isSendingAudio) return;

        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));

        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack("audio0", audioSource);
        localAudioTrack.setEnabled(true);

        // 添加音轨到新流
        peerConnection.addTrack(localAudioTrack, Arrays.asList("stream0"));

        isSendingAudio = true;
        Log.d(TAG, "Started sending audio");

        // The device is told to start only after the local track has been added.
        dataSendMessage(null, null, 4, null);
    }

    /**
     * Command 5 goes out first, even when nothing is being sent. Then every sender carrying an
     * audio track is removed before the track and its source are disposed.
     */
    private void stopSendingAudio() {
        dataSendMessage(null, null, 5, null);
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);

            // 通过遍历所有发送者来找到音轨并移除
            List<RtpSender> senders = peerConnection.getSenders();
            for (RtpSender sender : senders) {
                if (sender.track() != null && sender.track().kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                    peerConnection.removeTrack(sender);
                }
            }

            // The track is disposed before its source, the reverse of creation, and both fields
            // are cleared so the next talk builds new ones.
            localAudioTrack.dispose();
            localAudioTrack = null;
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            isSendingAudio = false;
            Log.d(TAG, "Stopped sending audio");
        }
    }

    /**
     * Applies the device's SDP as the ANSWER to the current peer connection's offer; success and
     * failure are only logged.
     */
    private void setRemoteDescription(String sdp) {
        Log.d(TAG, "设置远端描述: " + sdp);
        SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(TAG, "远端描述创建成功.");
            }

            @Override
            public void onSetSuccess() {
                Log.d(TAG, "远程描述设置成功.");
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "设置远端会话描述错误: " + error);
            }

            @Override
            public void onSetFailure(String error) {
                Log.e(TAG, "设置远端会话描述错误: " + error);
            }
        }, remoteSdp);
    }

    /**
     * Builds a peer connection and sends its offer. The first call also sets up audio routing, the
     * EGL context, the factory and both renderers; later calls, after each resubscription, reuse
     * them. Transceivers are added in a fixed order, audio both ways and then two receive-only
     * video lines, so the offer has one audio and two video sections.
     */
    private void createPeerConnection() {
        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity is finishing or destroyed, skipping createPeerConnection");
            return;
        }
        if (factory == null) {
            // 设置通话模式并打开扬声器
            AudioManager audioManager = (AudioManager)

                    getSystemService(Context.AUDIO_SERVICE);
            // Communication mode with the speakerphone on routes the remote audio to the
            // loudspeaker.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            // 在创建 PeerConnectionFactory 之前确保 EGL 环境已初始化
            eglBase = EglBase.create();
            // The decoder and encoder factories share eglBase's context with the renderers
            // initialised below, so decoding and drawing use the same EGL context.
            factory = PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, true))
                    .setOptions(null)
                    .createPeerConnectionFactory();

            // Renderers are initialised only together with the factory, so a rebuilt connection
            // does not initialise them a second time.
            remoteVideoView.init(eglBase.getEglBaseContext(), null);
            remoteVideoView.setEnableHardwareScaler(true);
            remoteVideoView.setMirror(false);

            remoteVideoView2.init(eglBase.getEglBaseContext(), null);
            remoteVideoView2.setEnableHardwareScaler(true);
        }

        // Two ICE servers: the STUN URL on its own, and the TURN URL with ICE_Username and
        // ICE_Credential.
        List<PeerConnection.IceServer> iceServers = Arrays.asList(PeerConnection.IceServer.builder(stunUrl).createIceServer(), PeerConnection.IceServer.builder(turnUrl).setUsername(ICE_Username).setPassword(ICE_Credential).createIceServer());

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // MAXBUNDLE and required RTCP mux put all media on one transport; continual gathering
        // keeps collecting candidates after the first set, and onIceCandidate publishes each one.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // CustomPeerConnectionObserver publishes candidates and drives the UI on ICE state
        // changes.
        peerConnection = factory.createPeerConnection(rtcConfig, new CustomPeerConnectionObserver());

        RtpTransceiver.RtpTransceiverInit audioTransceiverInit = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);

        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, audioTransceiverInit);

        RtpTransceiver.RtpTransceiverInit videoTransceiverInit = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);

        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoTransceiverInit);

        RtpTransceiver.RtpTransceiverInit videoTransceiverInit2 = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);

        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoTransceiverInit2);

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        // setupDataChannel
        setupDataChannel();

        // The data channel is created above before createOffer, so the offer already includes it.
        // On success the same observer is passed to setLocalDescription, so its set callbacks
        // report that step, and the offer is published right away.
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(this, sessionDescription);
                sendOfferToSignalingServer(sessionDescription);
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "Create offer failed: " + error);
            }

            @Override
            public void onSetSuccess() {
                Log.d(TAG, "设置本地描述成功");
            }

            @Override
            public void onSetFailure(String error) {
                Log.e(TAG, "设置本地描述失败: " + error);
            }
        }, constraints);

        // 记录远端视频帧的尺寸，并标记远端视频已显示
        remoteVideoView.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                // The frame listener, at scale 1f, records the decoded frame size used for
                // recording and marks the video as shown.
                videoWidth = bitmap.getWidth();
                videoHeight = bitmap.getHeight();
                remoteVideoViewVisible = true;
            }
        },1f);
    }

    /**
     * Opens the ordered realtime-signal channel used for commands and parses the device's JSON
     * replies: resolution goes to resolutionType, and a msg object can carry privacyMode,
     * batteryInfo and backcharge. View changes are posted to the main thread.
     */
    private void setupDataChannel() {
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        dataChannelInit.ordered = true; // 保证消息按序到达
        dataChannel = peerConnection.createDataChannel("realtime-signal", dataChannelInit);

        // 注册观察者来处理事件
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                // 当缓冲区数据量变化时的回调
            }

            @Override
            public void onStateChange() {
                // 当通道的状态（如打开、关闭）发生变化时的回调
            }
            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // 收到消息时的回调
                if (buffer.binary) {
                    // Binary messages are only logged.
                    Log.d(TAG, "Received binary message.");
                } else {
                    ByteBuffer data = buffer.data;
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    // new String(bytes) decodes with the platform default charset, which is UTF-8
                    // on Android.
                    String message = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        Log.d(TAG, "Received JSON: " + jsonObject.toString(2));
                        if (jsonObject.has("resolution")) {
                            // resolutionType is the value the quality menus pre-select.
                            resolutionType = jsonObject.getString("resolution");
                        }
                        // 检查 "msg" 是否存在
                        if (jsonObject.has("msg")) {
                            JSONObject msgObject = jsonObject.getJSONObject("msg");

                            // 检查 "privacyMode" 是否存在
                            if (msgObject.has("privacyMode")) {
                                privacyMode = msgObject.getBoolean("privacyMode");
                            }
                            // 检查 "batteryInfo" 是否存在
                            if (msgObject.has("batteryInfo")) {
                                JSONObject batteryInfo = msgObject.getJSONObject("batteryInfo");

                                // 检查 "level" 是否存在
                                if (batteryInfo.has("level")) {
                                    int level = batteryInfo.getInt("level");
                                    // status is read together with level; a batteryInfo with level
                                    // but no status throws, and the catch below skips the rest of
                                    // the message, including backcharge.
                                    int status = batteryInfo.getInt("status");
                                    deviceInfo.setLevel(level);
                                    deviceInfo.setStatus(status);
                                }
                            }

                            // The UI update is posted for every msg object, even one without
                            // battery data, reusing the level and status already stored in
                            // deviceInfo.
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    if (privacyMode){
                                        LLPrivacy.setVisibility(View.VISIBLE);
                                        stopUI();
                                    }else{
                                        LLPrivacy.setVisibility(View.GONE);
                                        startUI();
                                    }

                                    // 获取资源 ID
                                    String iconName = "battery_icon" + deviceInfo.getLevel();
                                    // Resolves battery_icon plus the level, e.g. level 3 gives
                                    // battery_icon3; getIdentifier returns 0 when no such drawable
                                    // exists.
                                    int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
                                    iv_battery.setImageResource(resId);
                                    iv_battery.setVisibility(View.VISIBLE);

                                    // Status 1 replaces the level icon with the animated lightning
                                    // GIF; status 2 at level 4 shows the charged icon; status 0
                                    // keeps the level icon.
                                    if (deviceInfo.getStatus() == 1) {
                                        iv_battery.setVisibility(View.VISIBLE);
                                        Glide.with(L1WebrtcActivity.this)
                                        .asGif()
                                        .load(R.drawable.lightning_gif)
                                        .into(iv_battery);
                                    } else if (deviceInfo.getStatus() == 2 && deviceInfo.getLevel()==4) {
                                        iv_battery.setImageResource(R.drawable.battery_icon4_charge);
                                    } else if (deviceInfo.getStatus() == 0) {
                                        deviceInfo.getLevel();
                                    }
                                }
                            });
                            
                            // 检查 "backcharge" 是否存在
                            if (msgObject.has("backcharge")) {
                                backcharge = msgObject.getInt("backcharge");
                                // 0 clears the recharge button, 1 selects it, and 3 to 6 show a
                                // failure toast and clear it; any other value leaves the button
                                // unchanged.
                                switch (backcharge) {
                                    case 0:
                                        runOnUiThread( () -> {
                                            btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6, 0, 0);
                                            btn_recharge.setTextColor(ContextCompat.getColor(mBaseActivity, R.color.black)); // 设置文字颜色为黑色
                                            btn_recharge.setSelected(false);
                                        });
                                        break;
                                    case 1:
                                        runOnUiThread( () -> {
                                            btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6_yes, 0, 0);
                                            btn_recharge.setTextColor(ContextCompat.getColor(mBaseActivity, R.color.colorPrimary));
                                            if (!btn_recharge.isSelected()) {
                                                btn_recharge.setSelected(!btn_recharge.isSelected());
                                            }
                                        });
                                        break;
                                    case 3:
                                        runOnUiThread(() -> {
                                            ToastUtil.ToastBottow(mBaseActivity,"回充失败：电机过热");
                                            btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6, 0, 0);
                                            btn_recharge.setTextColor(ContextCompat.getColor(mBaseActivity, R.color.black)); // 设置文字颜色为黑色
                                            if (btn_recharge.isSelected()) {
                                                btn_recharge.setSelected(!btn_recharge.isSelected());
                                            }
                                        });
                                        break;
                                    case 4:
                                        runOnUiThread( () -> {
                                            ToastUtil.ToastBottow(mBaseActivity,"回充失败：电机过流/转不动了");
                                            btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6, 0, 0);
                                            btn_recharge.setTextColor(ContextCompat.getColor(mBaseActivity, R.color.black)); // 设置文字颜色为黑色
                                            if (btn_recharge.isSelected()) {
                                                btn_recharge.setSelected(!btn_recharge.isSelected());
                                            }
                                        });
                                        break;
                                    case 5:
                                        runOnUiThread( () -> {
                                            ToastUtil.ToastBottow(mBaseActivity,"回充失败：卡住了");
                                            btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6, 0, 0);
                                            btn_recharge.setTextColor(ContextCompat.getColor(mBaseActivity, R.color.black)); // 设置文字颜色为黑色
                                            if (btn_recharge.isSelected()) {
                                                btn_recharge.setSelected(!btn_recharge.isSelected());
                                            }
                                        });
                                        break;
                                    case 6:
                                        runOnUiThread( () -> {
                                            ToastUtil.ToastBottow(mBaseActivity,"回充失败：找不到家了");
                                            btn_recharge.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon6, 0, 0);
                                            btn_recharge.setTextColor(ContextCompat.getColor(mBaseActivity, R.color.black)); // 设置文字颜色为黑色
                                            if (btn_recharge.isSelected()) {
                                                btn_recharge.setSelected(!btn_recharge.isSelected());
                                            }
                                        });
                                        break;
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse JSON: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends text on the data channel; while the channel is missing or not OPEN the message is
     * dropped without notice, so commands sent during connection setup are lost.
     */
    private void sendMessage(String message) {
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            // getBytes encodes with the platform default charset, UTF-8 on Android, matching the
            // decode in onMessage.
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes());
            dataChannel.send(new DataChannel.Buffer(buffer, false));
        }
    }

    /**
     * Wraps the local SDP in a webrtc_signal offer for the device topic. The payload repeats the
     * ICE servers and credentials this side uses, asks for video, carries a 5000 timeout and uses
     * randomStr as id and source; userId joins the current user's id and this phone's device id
     * with an underscore.
     */
    private void sendOfferToSignalingServer(SessionDescription sdp) {
        List urls = new ArrayList<>();
        urls.add(stunUrl);
        urls.add(turnUrl);

        Map iceServer = new HashMap<>();
        iceServer.put("urls", urls);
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
        signal.put("userId", UserManager.getInstance().getCurrentUser().get_id() + "_" + DeviceUtils.getDeviceId(this));

        Log.d(TAG, "Sending SDP Offer: " + signal.toString());

        Gson gson = new Gson();
        String json = gson.toJson(signal);
        // Published to the device topic; the answer comes back through the message callback set in
        // onCreate.
        MqttUtils.getInstance(this).publish("/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn(), json);
    }

    /**
     * Returns a capturer for the first front-facing camera, using the Camera2 API when it is
     * supported and Camera1 otherwise, or null when no front camera exists.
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
     * Closes the current peer connection without disposing it and builds a new one, which sends a
     * new offer.
     */
    private void reconnect() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        createPeerConnection();
    }

    /**
     * Also called on ICE DISCONNECTED, which restarts the resubscribe cycle with the counter back
     * at 0.
     */
    private void startWakeupTimer() {
        wakeupNumberTimes = 0;
        // wakeupRunnable must be assigned before this call. The first run comes wakeupInterval
        // seconds later, for example 8 → 8000 ms.
        handler.postDelayed(wakeupRunnable, wakeupInterval * 1000L);
    }

    /**
     * Cancels only the pending run; the counter keeps its value until the next startWakeupTimer.
     */
    private void stopWakeupTimer() {
        handler.removeCallbacks(wakeupRunnable);
    }

    /**
     * Runs when the wakeup cycle gives up: on the UI thread it closes the peer connection,
     * disables the controls, swaps the spinner for the warning and opens the offline dialog.
     */
    private void performFinalActions() {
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

    /**
     * Offline help dialog: the device name at the start of the first line is underlined, the tail
     * of step 3 links to device binding, and the tail of the last line is underlined without an
     * action.
     */
    private void bottomOfflineView() {
        BottomDialog.show("", "", new OnBindView<BottomDialog>(R.layout.device_offline_layout) {
            @Override
            public void onBind(BottomDialog dialog, View v) {
                TextView text0 = v.findViewById(R.id.text0);
                TextView text3 = v.findViewById(R.id.text3);
                TextView text4 = v.findViewById(R.id.text4);

                Button btn = v.findViewById(R.id.btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The first span covers exactly deviceInfo.getDesc()'s length, because the message
                // begins with the description.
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
                // LinkMovementMethod is what lets the ClickableSpan receive taps.
                text0.setMovementMethod(LinkMovementMethod.getInstance());

                // The link starts at character 20 of this message and runs to its end, so the
                // offset has to change whenever the text does.
                String message3 = "3.若修改过家庭Wi-Fi名称或密码,请重新配置设备网络;";
                // 创建 SpannableString
                SpannableString spannableString3 = new SpannableString(message3);
                // 定义不同样式的 ClickableSpan
                ClickableSpan clickableSpan3 = new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(v.getContext(), R.color.colorPrimary));
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent();
                        // Tapping the step-3 link opens BindingStep1Activity.
                        intent.setClass(mBaseActivity, BindingStep1Activity.class);
                        mBaseActivity.startActivity(intent);
                    }
                };

                // 设置不同样式的 Span
                spannableString3.setSpan(clickableSpan3, 20, message3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 应用到 TextView
                text3.setText(spannableString3);
                text3.setMovementMethod(LinkMovementMethod.getInstance());

                // Its span starts at character 10 and runs to the end of the message.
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

    /**
     * Attaches the incoming stream's video tracks to the renderers on the UI thread and stores its
     * first audio track, disabled until the user unmutes.
     */
    private void handleRemoteStream(MediaStream mediaStream) {
        if (mediaStream == null) {
            return;
        }
        if (!mediaStream.videoTracks.isEmpty()) {
            VideoTrack remoteVideoTrack = mediaStream.videoTracks.get(0);
            // The second video track goes to remoteVideoView2, and the first to remoteVideoView.
            // A stream with one video track leaves remoteVideoView2 without a sink.
            VideoTrack remoteVideoTrack2 = mediaStream.videoTracks.size() > 1 ? mediaStream.videoTracks.get(1) : null;
            // 在这里添加Renderer来渲染这个视频轨道
            if (remoteVideoTrack != null) {

                Log.d(TAG, "Adding remote video track to renderer");
                runOnUiThread(() -> {
                    remoteVideoTrack.addSink(remoteVideoView);
                });
            }

            if (remoteVideoTrack2 != null) {

                Log.d(TAG, "Adding remote video track to renderer");
                runOnUiThread(() -> {
                    remoteVideoTrack2.addSink(remoteVideoView2);
                });
            }
        }

        if (!mediaStream.audioTracks.isEmpty()) {
            remoteAudioTrack = mediaStream.audioTracks.get(0);
            // Remote audio starts muted; setupAudioTrack enables it when the unmute button is
            // toggled.
            remoteAudioTrack.setEnabled(false);
        } else {
            Log.e(TAG, "No audio tracks available in the media stream");
        }

    }


    /**
     * Enables the remote track with gain 5 on WebRTC's 0 to 10 volume scale, or disables it;
     * nothing happens before a remote audio track has arrived.
     */
    private void setupAudioTrack(boolean isEnable) {
        // 启用或关闭远程音频轨道
        if (remoteAudioTrack != null) {
            if (isEnable) {
                remoteAudioTrack.setEnabled(true);
                remoteAudioTrack.setVolume(5D);
            } else {
                remoteAudioTrack.setEnabled(false);
            }

        }
    }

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
    public void dataSendMessage(String resolution, String platform, Integer commandType, Integer teasingPets) {
        // The display label 自动 is mapped back to the wire value auto, so menu labels can be passed
        // in as they are.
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
            // Every message this method sends carries timestamp, source, destination, type
            // camera_signal and id; the subtype and its arguments follow.
            json.put("id", randomStr);

            // commandType takes precedence over teasingPets. If both are null, the message
            // still goes out with only the common fields and no subtype.
            if (commandType != null) {
                // Example: command 14 with the slider at 65 sends subtype platform, speed 0.65 and
                // direction left; command 15 at the same speed adds platform end.
                switch (commandType) {
                    case 0:
                        json.put("subtype", "platform");
                        // org.json removes a key whose value is null, so a null platform leaves
                        // the field out.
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
                        // Reads the recharge button's selected state, so the caller flips it
                        // before calling.
                        json.put("backcharge", btn_recharge.isSelected() ? 1 : 0);
                        break;
                    case 9:
                        json.put("subtype", "platform");
                        // Joystick rim command: force is the slider's share of 100, degree is
                        // lastAngle, and version is fixed at 2.
                        float speed = (float) seekBar_speed.getProgress() / 100;
                        json.put("force", speed);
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
                        // An unknown command prints a notice and returns before anything is sent.
                        System.out.println("Invalid type");
                        return;
                }
            } else if (teasingPets != null) {
                // Pet grid positions: 0 and 1 become the two laser modes, and any other position
                // is sent as the raw index.
                json.put("subtype", "platform");
                if (teasingPets == 0) {
                    json.put("platform", "manualLaser");
                } else if (teasingPets == 1) {
                    json.put("platform", "laser");
                } else {
                    json.put("teasingPets", teasingPets);
                }
            }
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked.
            throw new RuntimeException(e);
        }

        // Goes out on the data channel; sendMessage drops it if the channel is not open.
        sendMessage(json.toString());
    }

    // 开始计时器
    private void startCountDownTimer() {
        // Restarting cancels any running countdown first, so each tap gives the overlays a fresh 5
        // s.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Only onFinish matters: after 5000 ms it hides the portrait overlays and status icons;
        // the landscape buttons are left as they are.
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
        // Cancels the pending hide without changing any visibility.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Treats a bitmap as black when its four corners and centre all have red, green and blue at 10
     * or below; a sample of (8, 9, 12) fails on blue, so that bitmap counts as not black. Only
     * five pixels are read, and a null bitmap counts as black.
     */
    private boolean isBlackBitmap(Bitmap bitmap) {
        if (bitmap == null) return true;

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
            if (Color.red(pixel) > 10 || Color.green(pixel) > 10 || Color.blue(pixel) > 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * Second capture path: draws remoteVideoView into a new bitmap. View.draw does not include a
     * SurfaceView's own surface content, so the result can be black, in which case the window
     * screenshot is tried; a zero-size view makes createBitmap throw, which leads there too.
     */
    private void captureScreenUsingView(View view) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            // 检查截图是否为黑屏
            if (isBlackBitmap(bitmap)) {
                // 如果是黑屏，尝试使用另一种方法
                captureScreenUsingScreenshot();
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
        // Last capture path: copies the root view's drawing cache and crops it to
        // remoteVideoView's on-screen rectangle when that fits inside; otherwise the whole screen
        // is saved. Any exception shows a failure toast and resets the photo icons.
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
                    // Example: a 1080 by 600 renderer at (0, 300) fits a 1080 by 2340 capture,
                    // since 300 + 600 is at most 2340.
                    Bitmap croppedBitmap = Bitmap.createBitmap(screenshot, x, y, width, height);
                    // After cropping, the full-screen bitmap is no longer needed, so it is
                    // released before the reference is swapped, unless the crop is the whole image
                    // and createBitmap returned it.
                    if (croppedBitmap != screenshot) screenshot.recycle(); // 回收原始的Bitmap
                    screenshot = croppedBitmap;
                }
            }

            saveImageToGallery(screenshot);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                ToastUtil.ToastBottow(L1WebrtcActivity.this, "截图失败");
                btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
            });
        }
    }


    /**
     * 将 Bitmap 保存到相册，并确认路径
     */
    private void saveImageToGallery(Bitmap bitmap) {
        // Writes a snapshot as JPEG at quality 90 on a background thread, either into the
        // MediaStore followed by an upload, or, when localImageUrlType is set, into app storage
        // for the device list before hanging up and finishing. The bitmap is recycled when the
        // thread ends, so callers must not use it after this call.
        if (bitmap == null) {
            runOnUiThread(() -> {
                ToastUtil.ToastBottow(L1WebrtcActivity.this, "\u622a\u56fe\u5931\u8d25\uff1a\u4f4d\u56fe\u4e3a\u7a7a");
                btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
            });
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The name holds only the SN, so snapshots saved through this method on one device
                // share a display name; saveImageToGallery2 adds the time.
                String fileName = "IMG_" + L1WebrtcActivity.this.deviceInfo.getSn() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

                ContentResolver resolver = L1WebrtcActivity.this.getContentResolver();

                Uri imageUri = null;

                try {
                    // 使用外部主存储 URI
                    Uri collectionUri;
                    // Android 10 and above insert the row as pending until the JPEG has been
                    // written.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        collectionUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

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
                                    // Closed before the row stops being pending and the upload reads it.
                                    out.close();

                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                        values.clear();
                                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                        resolver.update(imageUri, values, null, null);
                                    }

                                    // Upload type 2 takes the content URI rather than a file path.
                                    L1WebrtcActivity.this.aliyunOSSUP(null, 2, imageUri);
                                    // 成功
                                    L1WebrtcActivity.this.runOnUiThread(() -> {
                                        ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u622a\u56fe\u5df2\u4fdd\u5b58\u5230\u76f8\u518c");
                                        // This Handler is created inside runOnUiThread, so it uses
                                        // the main looper; the photo icons reset one second after
                                        // the toast.
                                        new Handler().postDelayed(() -> {
                                            L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                            L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                                        }, 1000); // 1秒
                                    });

                                }
                            } catch (Exception e) {
                                // A failed write deletes the half-made row.
                                resolver.delete(imageUri, null, null); // 删除失败条目
                                Log.e(TAG, "\u4fdd\u5b58\u622a\u56fe\u5931\u8d25: " + e.getMessage());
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

                    // Local-thumbnail mode: the flag is reset first, the image is written to app
                    // storage, its path is stored on every device entry with this SN, and then the
                    // call is hung up and the activity finished.
                    if(localImageUrlType){
                        localImageUrlType = false;
                        // 保存图片到本地存储
                        File file = saveImageToLocalStorage(bitmap,fileName);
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
                    Log.e(TAG, "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                    L1WebrtcActivity.this.runOnUiThread(() -> {
                        ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                        L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                    });

                } finally {
                    // Recycled here because the worker thread owns the bitmap once started.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

            }
        }).start();
    }

    private void captureScreenUsingView2(View view) {
        // Same two-step capture as captureScreenUsingView, for remoteVideoView2, falling back to
        // captureScreenUsingScreenshot2.
        try {
            // 1. 获取视图截图
            final Bitmap bitmap = Bitmap.createBitmap(
                    view.getWidth(),
                    view.getHeight(),
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            // 2. 检查是否为黑屏
            if (isBlackBitmap(bitmap)) {
                // 如果是黑屏，尝试使用全屏截图
                captureScreenUsingScreenshot2();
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
        // Crops the window capture to remoteVideoView2's rectangle when it fits. The result goes
        // to saveImageToGallery, so it gets that method's SN-only file name.
        try {
            // 通过 DecorView 截图
            View decorView = getWindow().getDecorView();
            View rootView = decorView.getRootView();

            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            if ( this.remoteVideoView2 != null) {
                // 获取 SurfaceViewRenderer 在屏幕中的位置
                int[] location = new int[2];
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
        // Same as saveImageToGallery, but the file name puts the capture time before the SN, as
        // IMG_<yyyyMMdd_HHmmss><sn>.jpg, so repeated snapshots get different names.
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
                                    out.close();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
                                resolver.delete(imageUri, null, null);
                                Log.e(TAG, "\u4fdd\u5b58\u622a\u56fe\u5931\u8d25: " + e.getMessage());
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
                        localImageUrlType = false;
                        // 保存图片到本地存储
                        File file = saveImageToLocalStorage(bitmap,fileName);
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
                    Log.e(TAG, "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                    runOnUiThread(() -> {
                        ToastUtil.ToastBottow(L1WebrtcActivity.this.mBaseActivity, "\u4fdd\u5b58\u56fe\u7247\u8fc7\u7a0b\u51fa\u9519: " + e.getMessage());
                        L1WebrtcActivity.this.btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                        L1WebrtcActivity.this.btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                    });
                } finally {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }).start();
    }

    /**
     * Fetches gallery STS credentials, then uploads asynchronously: type 1 uploads the video file
     * at path, type 2 the image behind imageUri. The object key is gallery/<user
     * id>/<millis>-video-record.mp4 or gallery/<user id>/<millis>-video-snapshot.jpg. Any failure,
     * including a type that does not match its argument, ends in a toast.
     */
    private void aliyunOSSUP(String path, int type, Uri imageUri) {
        // 获取STS凭证
        NetworkManager.getInstance().get("web/ipc/saas/gallery/v1/sts", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // 解析STS响应
                    StsResponse stsResponse = new Gson().fromJson(response, StsResponse.class);
                    if (stsResponse == null || stsResponse.getData() == null || stsResponse.getData().getCredentials() == null) {
                        throw new Exception("获取 STS 凭证失败");
                    }

                    String accessKeyId = stsResponse.getData().getCredentials().getAccessKeyId();
                    String accessKeySecret = stsResponse.getData().getCredentials().getAccessKeySecret();
                    String securityToken = stsResponse.getData().getCredentials().getSecurityToken();

                    // 初始化OSS客户端
                    OSSStsTokenCredentialProvider ossStsTokenCredentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

                    ClientConfiguration conf = new ClientConfiguration();
                    conf.setSignVersion(SignVersion.V4);

                    ossClient = new OSSClient(mBaseActivity, "https://oss-cn-shanghai.aliyuncs.com", ossStsTokenCredentialProvider);

                    // 获取用户ID
                    String userId = UserManager.getInstance().getCurrentUser().get_id();
                    long timestamp = System.currentTimeMillis();

                    try {
                        PutObjectRequest put;
                        String objectKey;

                        // type 1 needs path and type 2 needs imageUri; the other argument is
                        // ignored.
                        if (type == 1 && path != null) {
                            objectKey = String.format("gallery/%s/%d-video-record.mp4", userId, timestamp);
                            put = new PutObjectRequest("jujiu-prod", objectKey, path);
                            Log.d("OSS", "开始上传视频: " + path);
                        } else if (type == 2 && imageUri != null) {
                            objectKey = String.format("gallery/%s/%d-video-snapshot.jpg", userId, timestamp);
                            put = new PutObjectRequest("jujiu-prod", objectKey, imageUri);
                            Log.d("OSS", "开始上传图片: " + imageUri);
                        } else {
                            throw new Exception("无效的上传参数");
                        }

                        put.setProgressCallback((request, currentSize, totalSize) -> {
                            Log.d("OSS", String.format("上传进度: %d%%", (int) (currentSize * 100 / totalSize)));
                            runOnUiThread(() -> {
                            });
                        });

                        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                Log.d("OSS", "上传成功: " + objectKey);
                                runOnUiThread(() -> {
                                    // The success toast names the kind of upload from type.
                                    String message = type == 1 ? "视频上传成功" : "图片上传成功";
                                    Toast.makeText(mBaseActivity, message, Toast.LENGTH_SHORT).show();
                                });
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                StringBuilder errorMessage = new StringBuilder("上传失败");
                                if (clientException != null) {
                                    errorMessage.append(": ").append(clientException.getMessage());
                                    Log.e("OSS", "客户端异常: " + clientException.getMessage());
                                }
                                if (serviceException != null) {
                                    errorMessage.append(": ").append(serviceException.getMessage());
                                    Log.e("OSS", "服务端异常: " + serviceException.getMessage());
                                }
                                String finalErrorMessage = errorMessage.toString();
                                runOnUiThread(() -> {
                                    Toast.makeText(mBaseActivity, finalErrorMessage, Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.e("OSS", "准备上传文件失败: " + e.getMessage());
                        throw e;
                    }
                } catch (Exception e) {
                    Log.e("OSS", "上传过程出错: " + e.getMessage());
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


    // 将图片保存到本地
    private File saveImageToLocalStorage(Bitmap bitmap, String fileName) {
        // Writes the bitmap as JPEG 90 into a pkb folder under Pictures: the app-specific
        // directory on Android 10 and above, the shared one below that. An existing file of the
        // same name is deleted first. The File is returned even when writing failed, so its
        // existence is not guaranteed.
        File picturesDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10及以上使用getExternalFilesDir
            picturesDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pkb");
        } else {
            // Android 10以下使用Environment.getExternalStoragePublicDirectory
            picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pkb");
        }
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }

        File imageFile = new File(picturesDir, fileName);
        if (imageFile.exists()) {
            imageFile.delete();
        }

        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            Log.d(TAG, "图片保存成功: " + imageFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "本地存储图片失败: " + e.getMessage());
        }
        return imageFile;
    }


    /**
     * 申请权限
     */
    void requestMediaPermissions() {
        // 检查Activity状态
        if (isFinishing() || isDestroyed()) {
            Log.e("WebrtcActivity", "Activity 正在结束，不再请求权限");
            return;
        }

        // Microphone access is for talking and recording audio, image access for snapshots. If
        // either is missing, an explanation dialog comes first and the system request follows only
        // on agree; cancel leaves both ungranted.
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Permission.RECORD_AUDIO);
        permissionList.add(Permission.READ_MEDIA_IMAGES);

        if (!XXPermissions.isGranted(mBaseActivity, permissionList)) {
            new AlertDialog.Builder(mBaseActivity)
                    .setTitle("权限申请说明")
                    .setMessage("需要获取您的【麦克风】和【相册】权限，用于语音通话和画面录制功能")
                    .setPositiveButton("同意", (dialog, which) -> XXPermissions.with(this)
                            .permission(permissionList)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // A partial grant only shows a toast; the screen keeps
                                    // running.
                                    if (all) {
                                        // 所有权限都已授予
                                    } else {
                                        ToastUtil.ToastBottow(mBaseActivity, "获取部分权限成功，但部分权限未正常授予");
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    // A permanent denial sends the user to the app's permission
                                    // settings.
                                    if (never) {
                                        ToastUtil.ToastBottow(mBaseActivity, "被永久拒绝授权，请手动授予");
                                        XXPermissions.startPermissionActivity(mBaseActivity, permissions);
                                    } else {
                                        ToastUtil.ToastBottow(mBaseActivity, "获取权限失败");
                                    }
                                }
                            }))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Resizes the video containers on rotation: in landscape the container of the fullscreen
     * renderer takes the full real screen height, rl_surfaceView when btn_full is selected and
     * rl_surfaceView2 otherwise; in portrait both go back to 200 dp.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("ScreenRotation", "切换为横屏");
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            // getRealSize includes the system bar areas, matching the immersive mode set by the
            // fullscreen buttons.
            display.getRealSize(point);
            int screenHeight = point.y;
            if (btn_full.isSelected()) {
                ViewGroup.LayoutParams layoutParams = rl_surfaceView.getLayoutParams();
                layoutParams.height = screenHeight;
                rl_surfaceView.setLayoutParams(layoutParams);
                rl_surfaceView.invalidate();
            } else {
                ViewGroup.LayoutParams layoutParams = rl_surfaceView2.getLayoutParams();
                layoutParams.height = screenHeight;
                rl_surfaceView2.setLayoutParams(layoutParams);
                rl_surfaceView2.invalidate();
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("ScreenRotation", "切换为竖屏");
            ViewGroup.LayoutParams layoutParams = rl_surfaceView.getLayoutParams();
            layoutParams.height = DisplayUtil.dip2px(mBaseActivity, 200);
            rl_surfaceView.setLayoutParams(layoutParams);
            rl_surfaceView.invalidate();
            ViewGroup.LayoutParams layoutParams2 = rl_surfaceView2.getLayoutParams();
            layoutParams2.height = DisplayUtil.dip2px(mBaseActivity, 200);
            rl_surfaceView2.setLayoutParams(layoutParams2);
            rl_surfaceView2.invalidate();
        }
    }


    //唤醒设备
    private void wakeupDevice(DeviceInfoBean deviceInfoBean) {
        // Publishes a wakeup command with the current auth token to the wakeup topic for the
        // device's USN.
        long timestamp = System.currentTimeMillis();

        Map<String, Object> wakeupPayload = new HashMap<>();
        wakeupPayload.put("type", "wakeup");
        wakeupPayload.put("command", "wakeup");
        wakeupPayload.put("timestamp", timestamp);
        wakeupPayload.put("token", AuthManager.getInstance().getTokenStr());

        Gson gson = new Gson();
        String message = gson.toJson(wakeupPayload);
        String topic = "/jujiucloud/wakeup/" + deviceInfoBean.getUsn();
        MqttUtils.getInstance(mBaseActivity).publish(topic, message);
    }


    /**
     * Publishes a webrtc_signal hangup with the current randomStr through MqttUtils.hangupVideo.
     * It runs in onDestroy, and the local-thumbnail path also calls it right before finish, which
     * then reaches onDestroy.
     */
    void hangupVideo() {
        long timestamp = System.currentTimeMillis();

        Map<String, Object> hangupPayload = new HashMap<>();
        hangupPayload.put("type", "webrtc_signal");
        hangupPayload.put("subtype", "hangup");
        hangupPayload.put("id", randomStr);
        hangupPayload.put("timestamp", timestamp);
        hangupPayload.put("source", "/jujiucloud/jujiuvision/web/" + randomStr);
        hangupPayload.put("destination", "/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn());

        Gson gson = new Gson();
        String message = gson.toJson(hangupPayload);
        mqttUtils.hangupVideo(deviceInfo.getUsn(), message);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Teardown order: the hangup goes out first while MQTT is still in use, then callbacks and
     * timers are cleared, then mHandler is nulled so late network and ICE callbacks drop their UI
     * work, and last the WebRTC objects are released from peer connection to factory to EGL
     * context.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hangupVideo();
        // The MQTT client outlives this screen, so a later subscription must not rebuild a
        // connection here. The message callback is left: Home sets its own again on resume,
        // which may come before this.
        mqttUtils.setSubscribeCallback(null);
        // 停止并清理WakeupTimer
        stopWakeupTimer();
        if (mHandler != null) {
            // removeCallbacksAndMessages(null) drops every pending runnable on mHandler, including
            // a queued createPeerConnection.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (statsHandler != null) {
            statsHandler.removeCallbacksAndMessages(null);
            statsHandler = null;
        }
        // 先关闭并释放 PeerConnection，再释放 Factory
        if (peerConnection != null) {
            // close and dispose are guarded separately, so a failure in one still lets the other
            // run and the field be cleared.
            try {
                peerConnection.close();
            } catch (Exception e) {
                Log.w(TAG, "peerConnection close failed: " + e.getMessage());
            }
            try {
                peerConnection.dispose();
            } catch (Exception e) {
                Log.w(TAG, "peerConnection dispose failed: " + e.getMessage());
            }
            peerConnection = null;
        }
        if (factory != null) {
            // The factory is disposed only after its peer connection, and the EGL base after the
            // factory whose codec factories use its context.
            factory.dispose();
            factory = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }


    /**
     * Receives WebRTC's callbacks, which arrive on WebRTC's own threads rather than the UI thread:
     * it publishes each local ICE candidate over MQTT, passes the remote stream to the renderers
     * and turns ICE state changes into UI work posted through mHandler.
     */
    private class CustomPeerConnectionObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            // 当ICE连接接收状态发生变化时调用（例如，从网络不可达到可达）
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

        }

        /**
         * Trickle ICE: each candidate is published to the device topic as soon as it is found,
         * with sdpMid, the m-line index, the SDP text and its ufrag.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Log.d(TAG, "生成了一个新的 ICE 候选地址时: " + candidate.toString());

            // 使用正则表达式解析 SDP 候选地址字符串
            String candidateSdp = candidate.sdp;

            // 查找 "ufrag "
            String usernameFragment = "";
            // Example: a candidate containing ufrag abcd network-id 1 yields abcd; without a ufrag
            // the field is sent as an empty string.
            Pattern ufragPattern = Pattern.compile("ufrag\\s+(\\S+)");
            Matcher matcher = ufragPattern.matcher(candidateSdp);

            if (matcher.find()) {
                usernameFragment = matcher.group(1);
                Log.d(TAG, "Username fragment: " + usernameFragment);
            } else {
                Log.d(TAG, "No ufrag found");
            }

            Map<String, Object> candidatePayload = new HashMap<>();
            candidatePayload.put("sdpMid", candidate.sdpMid);
            candidatePayload.put("sdpMLineIndex", candidate.sdpMLineIndex);
            candidatePayload.put("candidate", candidate.sdp);
            candidatePayload.put("usernameFragment", usernameFragment);

            long timestamp = System.currentTimeMillis(); // Unix timestamp in milliseconds
            Map<String, Object> payload = new HashMap<>();
            payload.put("type", "webrtc_signal");
            payload.put("subtype", "candidate");
            payload.put("timestamp", timestamp);
            payload.put("source", "/jujiucloud/jujiuvision/web/" + randomStr);
            payload.put("destination", "/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn());
            payload.put("candidate", candidatePayload);
            payload.put("id", randomStr);

            Gson gson = new Gson();
            String message = gson.toJson(payload);

            MqttUtils.getInstance(L1WebrtcActivity.this).publish("/jujiucloud/jujiuvision/device/" + deviceInfo.getUsn(), message);
        }

        @Override
        public void onIceCandidateError(IceCandidateErrorEvent event) {
            // ICE 在收集本地候选项时发生错误时调用
            PeerConnection.Observer.super.onIceCandidateError(event);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {

        }

        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
            // 当所选候选对发生变化时调用（例如，从中继候选到主机候选的切换）
            PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // 当ICE连接状态发生变化时调用
            Log.d(TAG, "ICE连接状态变化: " + newState);
            // Each state change is also passed to the log uploader.
            UploadLogUtils.getInstance().logUploading("ICE连接状态变化" + newState);
            // onDestroy nulls mHandler before it closes the connection, so a change arriving in
            // between is dropped instead of posted.
            Handler uiHandler = mHandler;
            if (uiHandler == null) {
                return;
            }

            switch (newState) {
                // Only CONNECTED, FAILED and DISCONNECTED change the UI.
                case NEW:
                case CHECKING:
                    break;
                case CONNECTED:
                    // ICE连接成功建立并可以开始传输数据
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because the activity may have
                            // started finishing after the post.
                            if (isFinishing() || isDestroyed() || remoteVideoView == null) {
                                return;
                            }
                            // Connection reached: stop resubscribing, mark the video shown, enable
                            // the controls, start the overlay hide timer and begin stats polling
                            // one second later.
                            stopWakeupTimer();  // 停止计时器
                            remoteVideoViewVisible = true;  // 设置可见状态
                            spin_kit.setVisibility(View.GONE);
                            startUI();
                            startCountDownTimer();  // 开始倒计时
                            // 启动统计信息轮询
                            if (statsHandler != null) {
                                statsHandler.postDelayed(statsRunnable, 1000);
                            }
                        }
                    });
                    break;
                case COMPLETED:
                    // 所有ICE候选项都已检查完毕，并且找到了最佳的候选对
                    break;
                case FAILED:
                    // 所有可能的候选对已经测试过，但没有找到可用的连接
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // FAILED only shows the spinner again; it neither rebuilds the
                            // connection nor restarts the wakeup cycle.
                            spin_kit.setVisibility(View.VISIBLE);
                        }
                    });
                    Log.e(TAG, "ICE连接失败了>>>>>>>");
                    break;
                case DISCONNECTED:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // DISCONNECTED disables the controls and restarts the wakeup cycle,
                            // whose resubscriptions rebuild the peer connection.
                            stopUI();
                            startWakeupTimer();
                            spin_kit.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case CLOSED:
                    // ICE 代理被关闭
                    break;
            }
        }

        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // 当ICE连接状态发生变化时调用（标准化版本）
            PeerConnection.Observer.super.onStandardizedIceConnectionChange(newState);
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            // 当对等连接状态发生变化时调用
            PeerConnection.Observer.super.onConnectionChange(newState);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The remote stream arrives here and goes to handleRemoteStream.
            handleRemoteStream(stream);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {

        }

        /**
         * Nothing to do here: this side creates the data channel itself in setupDataChannel.
         */
        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {
            // 当需要重新协商会话描述（SDP）时调用
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // 当远程RTP接收器被添加(接收到其媒体轨道)时调用
            PeerConnection.Observer.super.onAddTrack(receiver, mediaStreams);
        }

        @Override
        public void onRemoveTrack(RtpReceiver receiver) {
            // 当移除RTP接收器时调用
            PeerConnection.Observer.super.onRemoveTrack(receiver);
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            // 当远程RTP传输器被添加时调用
            PeerConnection.Observer.super.onTrack(transceiver);
        }
    }


}
