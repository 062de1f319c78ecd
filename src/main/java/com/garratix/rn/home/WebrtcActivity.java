/*
 * Shows a live WebRTC stream from one camera device and lets the user control it: pan, talk back,
 * mute, pick a resolution, trigger pet-play actions, take snapshots and record. Signaling runs
 * over MQTT. A random string names a reply topic, and the acknowledgement of that subscription
 * triggers an ICE-server request and a fresh peer connection. The offer and local candidates go to
 * the device topic, and the answer and remote candidates come back through the message callback. A
 * retry runnable renews the topic every few seconds until ICE reports CONNECTED or a time limit
 * marks the device offline. Once connected, commands leave through an ordered data channel, and
 * the device's laser, privacy, battery and resolution status returns on it to drive the controls;
 * snapshots and recordings are saved locally and uploaded to object storage with temporary
 * credentials fetched per upload.
 */
package com.garratix.rn.home;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.signer.SignVersion;
import com.bumptech.glide.Glide;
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
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.kongzue.dialogx.util.TextInfo;
import com.garratix.rn.R;
import com.garratix.rn.RockerView;
import com.garratix.rn.device.binding.BindingStep1Activity;
import com.garratix.rn.home.bean.AnswerMessage;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.DeviceMessage;
import com.garratix.rn.home.bean.StsResponse;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.home.bean.WebrtcCandidate;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.UmamiClient;
import com.garratix.rn.utils.UmamiUrl;
import com.garratix.rn.utils.VersionUtils;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.File;
import java.io.FileInputStream;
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
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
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
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import tool.DeviceUtils;
import tool.DisplayUtil;
import tool.LogUtil;
import tool.RandomUtils;
import tool.ToastUtil;
import tool.UploadLogUtils;

/**
 * Connection, control and recording state all live in fields of this activity. WebRTC observer
 * callbacks write some of them from the library's own threads, so their view changes are posted
 * through mHandler or runOnUiThread.
 */
@UmamiUrl("/pixelbot/device/streaming")
public class WebrtcActivity extends BaseActivity {

    private static final String TAG = "WebRTCExample";

    /**
     * These are default ICE settings. initData overwrites them from the server's list before each
     * connection. createPeerConnection and sendOfferToSignalingServer both read them, so the offer
     * echoes exactly the servers the local connection uses.
     */
    private String stunUrl = "stun:203.0.113.10:3478";
    private String turnUrl = "turn:203.0.113.10:3478";
    /**
     * The TURN username and credential. initData replaces them only from an entry that carries
     * both fields. They go into the TURN server of the local configuration and into the offer
     * payload.
     */
    private String ICE_Username = "YOUR_ICE_USERNAME";
    private String ICE_Credential = "YOUR_ICE_CREDENTIAL";
    private Boolean ifAudioTrack = false;
    /**
     * Guards startSendingAudio so a second start cannot add a second microphone track.
     * stopSendingAudio clears it after the track has been removed and disposed.
     */
    private boolean isSendingAudio = false;
    /**
     * True only between a successful mediaRecorder.start and the end of stopRecording. The record
     * buttons read it to decide whether to start the elapsed-time display, and onDestroy reads it
     * to decide whether to finalise a recording.
     */
    private boolean isRecording = false;
    private LinearLayout ll_warning;
    //顶部栏
    private LinearLayout llLeft;
    private RelativeLayout rl_title_bar;
    private TextView tv_title, tv_sub_title, tv_right;
    //画面
    private CustomSurfaceViewRenderer remoteVideoView;
    private Button btn_unmute, btn_hd, btn_full;
    private boolean is_rl_top = false;
    private SpinKitView spin_kit;
    /**
     * Set by the frame listener once a frame has been rendered. The back button captures a
     * home-screen preview only when this is true, so leaving before any video appears skips the
     * capture.
     */
    private boolean remoteVideoViewVisible = false;
    /**
     * The size of the frame seen by the frame listener. startRecording passes it to setVideoSize,
     * so both values stay 0 until a frame has arrived.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    //视频
    private RelativeLayout rl_surfaceView;
    private LinearLayout ll_topVideo;
    private TextView rate, tv_video_time;
    //底部
    private LinearLayout ll_bottom;

    private Button btn_pet, btn_voice, btn_photo, btn_video;
    private ImageView iv_pet, iv_voice, iv_photo, iv_video, iv_unmute, iv_battery;
    private TextView tv_pet, tv_voice, tv_photo, tv_video, tv_unmute;

    private LinearLayout ll_wonderful_push;
    private LinearLayout ll_playback_video;

    //顶部灰色栏
    private RelativeLayout rl_top;
    private TextView tv_topTime;
    /**
     * Hides the top info bar five seconds after it is shown. startCountDownTimer cancels any
     * running instance first, so only one hide is ever pending.
     */
    private CountDownTimer countDownTimer;

    //经典摇杆
    private RockerView rockerView;
    /**
     * A 21-character random id. It names this client's reply topic and fills the source and id
     * fields of every outgoing signal. The retry runnable replaces it, and only a subscription
     * acknowledgement for the current value starts a new connection.
     */
    private String randomStr;
    /**
     * The device passed in by the launching screen. Nearly every method reads its usn, sn or _id,
     * so the activity cannot work without this extra.
     */
    private DeviceInfoBean deviceInfo;
    /**
     * The parsed with-status response. It is null until the first response arrives, and the
     * highlight and playback buttons check for that before opening a page.
     */
    private DeviceMessage deviceMessage;
    private MqttUtils mqttUtils;

    // WebRTC相关
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * The ordered channel that setupDataChannel creates on each new connection. dataSendMessage
     * writes device commands to it, and the device's status replies arrive on its observer.
     */
    private DataChannel dataChannel;
    private List<Object> offerList = new ArrayList<>();
    private boolean resendOffer = false;

    // 媒体轨道
    private VideoTrack videoTrack, remoteVideoTrack;
    /**
     * localAudioTrack exists only while talk-back is on. remoteAudioTrack is the device's audio
     * and stays disabled until the user unmutes it.
     */
    private AudioTrack audioTrack, localAudioTrack, remoteAudioTrack;
    private AudioSource audioSource;
    private MediaRecorder mediaRecorder;
    /**
     * The recording toggle, shared by the portrait and landscape record buttons. While it is true,
     * the back and settings buttons refuse to leave the page.
     */
    private boolean btn_videoType = false;
    /**
     * The talk-back toggle, shared by both voice buttons so either one can switch off what the
     * other switched on.
     */
    private boolean btn_voiceType = false;


    //横屏
    private LinearLayout linear_h;
    private RockerView rockerView_h;
    private Button btn_voice_h, btn_photo_h, btn_video_h, btn_pet_h, btn_unmute_h;

    //全屏手势
    private View gesture_video_view;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * The zoom factor, in whole steps from minScale to maxScale. Each pinch moves it by at most
     * one step, and fixTranslation derives the allowed pan range from it.
     */
    private int currentScale = 1;
    private final int maxScale = 8;
    private final int minScale = 1;
    /**
     * The current pan offset of the video view in pixels. It is applied as translation and clamped
     * by fixTranslation to the current zoom.
     */
    private float posX = 0f;
    private float posY = 0f;
    private float lastPosX = 0f;
    private float lastPosY = 0f;
    /**
     * The finger span when the current pinch began. onScale measures the 50-pixel trigger distance
     * from it.
     */
    private float gestureStartSpan = 0f;
    /**
     * Limits each pinch to one zoom step. onScaleBegin clears it, and onScale sets it once a step
     * has been taken.
     */
    private boolean hasScaledThisGesture = false;
    /**
     * True only in full-screen mode. onScaleBegin returns it, so pinches in portrait are ignored.
     */
    private boolean isScalingEnabled = false;

    //隐私模式
    private TextView tv_out_privacy;
    private LinearLayout LLPrivacy;
    /**
     * The last privacy flag reported over the data channel. While it is true, the privacy overlay
     * is shown, the portrait controls are disabled, and leaving the page skips the preview
     * capture.
     */
    private boolean privacyMode = false;

    //长按
    private int ptzCode;
    private static final long LONG_PRESS_TIMEOUT = 300; // 长按判定时间（毫秒）
    private static final float TRIGGER_DISTANCE = 50f; // 触发缩放的距离
    private long touchStartTime;  // 记录触摸开始时间
    /**
     * Non-null from the first direction event of a rocker press until stopLongPressTimer runs. The
     * null check on it makes each press arm only one 300 ms long-press task.
     */
    private Timer longPressTimer = null;  // 定时器
    private boolean isLongPressing = false;  // 是否正在长按

    //宠物逗宠
    private CustomOperateDialogWebrtc codDialog;
    /**
     * The laser state reported by the device. The pet buttons show it, and the pet dialog
     * highlights the chosen mode only while it is on.
     */
    private boolean laser;
    /**
     * Which pet-play mode the user picked last. At most one of the two is true, and both are
     * cleared when the device reports the laser off.
     */
    private boolean auto_pet_type, pet_teasing_type;
    private Button button_item1, button_item2, button_item3, button_item4, button_item5, button_item6, button_item7, button_item8, button_item9, button_item10;
    private LinearLayout ll_pet_h;
    /**
     * Drives the one-second clock in the top bar. onDestroy clears its queue, which ends the
     * self-reposting update.
     */
    private final Handler handlerTime = new Handler();
    /**
     * A main-looper handler. It carries the connection retry runnable and the first run of the
     * recording timer.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // 每次重试的间隔（秒）
    private int wakeupInterval = 6;
    // 重试累计时间上限（秒）
    private int wakeupLimit = 24;
    // 已累计的重试时间（秒）
    private int wakeupNumberTimes = 0;
    private boolean localImageUrlType = false;

    /**
     * Reposts the recording timer every second after its first run on handler. That split is why
     * stopTimer clears both handlers.
     */
    private Handler handlerVideo = new Handler();
    private long startTime = 0;
    private boolean isRecordingVideo = false;

    private String videoFilePath;
    /**
     * The resolution options shown by btn_hd. It starts with a default list, and each device
     * response clears and refills it. An auto entry is relabelled for display and turned back
     * before it is sent.
     */
    private ArrayList resolution = new ArrayList<>(Arrays.asList("auto", "720p", "1080p", "2.5k"));
    /**
     * The owner id from the with-status response. It is appended as the owner parameter when a
     * shared device opens the highlight or replay page.
     */
    private String subValue;
    /**
     * The current resolution as reported by the device over the data channel. btn_hd preselects
     * the matching menu entry.
     */
    private String resolutionType;
    private ScrollView scrollView;
    /**
     * The baseline for the bit-rate display: the inbound byte count and the wall-clock time of the
     * previous stats sample.
     */
    private long lastBytesReceived = 0;
    private long lastTimestamp = 0;
    /**
     * Replaced on every upload by a client built from the credentials that upload has just
     * fetched.
     */
    private OSSClient ossClient;
    /**
     * Set when a status response reports a firmware version at or above the threshold checked
     * there, and never cleared here. While it is false, btn_hd drops the auto option from the
     * list.
     */
    private boolean linuxVersion = false;
    /**
     * Set when ICE reports FAILED.
     */
    private boolean videoError = false;
    private final UmamiClient umami = new UmamiClient();

    /**
     * Startup order matters here. Views come first, then the device requests, then the MQTT reply
     * topic. The connection itself starts only once the subscription to the current topic is
     * acknowledged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_webrtc);
        // Pads the root view by the system bar insets, because edge-to-edge drawing would
        // otherwise put content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 保持屏幕常亮，防止休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(WebrtcActivity.this, R.color.white));  // 设置状态栏颜色为白色

        // This extra must be present: initView and every request below dereference it.
        deviceInfo = getIntent().getParcelableExtra("msg_list_data");
        initView();
        // Both requests refill the resolution list, so whichever response arrives last decides its
        // contents.
        requestDeviceWithStatus();
        requestDeviceCapabilities();

        mqttUtils = MqttUtils.getInstance(this);
        // Shows the explanation dialog only when microphone or image permission is still missing.
        requestMediaPermissions();
        // If MQTT is already up, the reply topic is subscribed at once; otherwise subscription
        // waits for the connect callback. Either way a fresh random id names the topic.
        if (mqttUtils.isConnected()) {
            randomStr = RandomUtils.generateRandomString(21);
            String topic = "/acmecloud/acmevision/web/" + randomStr;
            mqttUtils.subscribe(topic, null);
        } else {
            mqttUtils.setConnectCallback(new MqttUtils.ConnectCallback() {
                @Override
                public void onConnectSuccess() {
                    Log.d("MainActivity", "MQTT 连接成功");
                    randomStr = RandomUtils.generateRandomString(21);
                    String topic = "/acmecloud/acmevision/web/" + randomStr;
                    mqttUtils.subscribe(topic, null);
                }

                @Override
                public void onConnectFailure(String error) {
                    Log.e("MainActivity", "MQTT 连接失败: " + error);
                }
            });
        }

        // 在连接尝试开始时启动计时器
        startWakeupTimer();

        // startWakeupTimer has already run, so the first retry comes six seconds after start
        // whatever this subscription does. An acknowledgement for the current randomStr closes and
        // disposes any existing connection, then initData fetches ICE servers and builds a new
        // offer. Acknowledgements for topics that a retry has already superseded fail the contains
        // check and start nothing.
        mqttUtils.setSubscribeCallback(new MqttUtils.SubscribeCallback() {
            @Override
            public void onSubscribeSuccess(String topic) {
                Log.d(TAG, "Successfully subscribed to topic: " + topic);
                // 订阅到当前主题后重新创建连接
                if(topic.contains(randomStr)) {
                    if (peerConnection != null) {
                        peerConnection.close();
                        peerConnection.dispose();
                        peerConnection = null;
                    }
                    initData();
                }
            }

            @Override
            public void onSubscribeFailure(String topic, String error) {
                Log.e(TAG, "Failed to subscribe to topic: " + topic + " Error: " + error);
            }
        });

        // Every message on the reply topic lands here. Messages with a signalType field are
        // treated as upgrade replies, and all others are parsed as WebRTC signals.
        mqttUtils.setMessageCallback(new MqttUtils.MessageCallback() {
            @Override
            public void onMessageReceived(String topic, String message) {
                Log.d(TAG, "传回的消息: " + topic + "======>>>>>>>" + message);

                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if (jsonObject.has("signalType")) {
                        String signalType = jsonObject.getString("signalType");
                        Log.d(TAG, "signalType: " + signalType);

                        // 处理 get_upgrade_info 消息
                        if (signalType.equals("get_upgrade_info") && jsonObject.has("info")) {
                            JSONObject infoObject = jsonObject.getJSONObject("info");
                            String currentVersion = infoObject.optString("currentVersion", "未知版本");
                            String upgradeVersion = infoObject.optString("upgradeVersion", "未知版本");
                            boolean canUpgrade = infoObject.optBoolean("canUpgrade");
                            Log.d(TAG, "升级版本: " + upgradeVersion);

                            // 解析 updateLog 中的中文更新日志
                            String updateLog = infoObject.optString("updateLog", "");
                            String zhHansCnLog = "";
                            // The log arrives as a quoted, escaped JSON string. For example,
                            // "{\"zh-Hans-CN\":\"x\"}" loses its outer quotes and gets its escaped
                            // quotes restored, which gives {"zh-Hans-CN":"x"}. A log without that
                            // key throws JSONException, which the catch below only logs, so no
                            // dialog appears.
                            if (!updateLog.isEmpty()) {
                                // 去除外层引号并解析 JSON
                                updateLog = updateLog.startsWith("\"") && updateLog.endsWith("\"") ?
                                        updateLog.substring(1, updateLog.length() - 1) : updateLog;
                                updateLog = updateLog.replace("\\\"", "\"");
                                JSONObject updateLogJson = new JSONObject(updateLog);
                                zhHansCnLog = updateLogJson.getString("zh-Hans-CN");
                            }
                            Log.d(TAG, "中文更新日志: " + zhHansCnLog);

                            // 可以升级时弹出升级提示
                            if (canUpgrade) {
                                showUpgradeDialog(currentVersion, upgradeVersion, zhHansCnLog);
                            }
                        }
                    } else {
                        // 其他 WebRTC 信号（answer 或 candidate）
                        Gson gson = new Gson();
                        AnswerMessage data = gson.fromJson(message, AnswerMessage.class);
                        // An answer is applied to the current connection and then logged. Any
                        // other signal is logged and then tried as a candidate.
                        if ("webrtc_signal".equals(data.getType()) && "answer".equals(data.getSubtype())) {
                            String sdp = data.getAnswer().getSdp();
                            setRemoteDescription(sdp);
                            // 上传日志
                            UploadLogUtils.getInstance().logUploading(message);
                        } else {
                            UploadLogUtils.getInstance().logUploading(message);
                            // A signal that carries a candidate is added to the current connection;
                            // other signals, and candidates while a retry has none, are only logged.
                            WebrtcCandidate candidateMessage = gson.fromJson(message, WebrtcCandidate.class);
                            if (candidateMessage.getCandidate() != null && peerConnection != null) {
                                peerConnection.addIceCandidate(new IceCandidate(candidateMessage.getCandidate().getSdpMid(), candidateMessage.getCandidate().getSdpMLineIndex(), candidateMessage.getCandidate().getCandidate()));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "解析 JSON 出错: " + e.getMessage());
                }
            }
        });

        //启动也看是否需要升级
        requestUpgrade();
    }

    // 表示检查是否有升级
    void requestUpgrade() {
        // Asks the device for upgrade information: it publishes an ota_signal/get_upgrade_info
        // request to the device topic, with the reply topic as source. The reply comes back
        // through the message callback in onCreate. randomStr is read as it stands when this runs
        // at the end of onCreate.
        long timestamp = System.currentTimeMillis();
        Map<String, Object> data = new HashMap<>();
        data.put("type", "ota_signal");
        data.put("subtype", "get_upgrade_info");
        data.put("timestamp", timestamp);
        data.put("source", "/acmecloud/acmevision/web/" + randomStr);
        data.put("destination", "/acmecloud/acmevision/device/" + deviceInfo.getUsn());

        Gson gson = new Gson();
        String jsonPayload = gson.toJson(data);

        MqttUtils mqttUtils = MqttUtils.getInstance(this);
        String topic = "/acmecloud/acmevision/device/" + deviceInfo.getUsn();
        mqttUtils.publish(topic, jsonPayload);
    }

    //获取设备信息升级
    private void requestDeviceMessage() {
        // Fetches the device list filtered by usn and uses only the first entry. From it the
        // method may set the firmware flag, replaces the resolution list, shows the description,
        // and copies the description into the DeviceManager entry with the same serial number. A
        // missing key throws JSONException, which is only printed, so updates made before that
        // point stay.
        Map<String, Object> map = new HashMap<>();
        map.put("usn", deviceInfo.getUsn());

        NetworkManager.getInstance().get("web/device/paas/device/v2/device/all", map, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    boolean ok = jsonResponse.getBoolean("ok");
                    if (ok) {
                        JSONArray dataArray = jsonResponse.getJSONArray("data");
                        if (dataArray.length() > 0) {
                            JSONObject deviceData = dataArray.getJSONObject(0);
                            // 检查版本
                            JSONObject versionObject = deviceData.getJSONObject("version");
                            String linuxVersion = versionObject.getString("linux");

                            if (VersionUtils.isAtLeast(linuxVersion, "1.1.41")) {
                                WebrtcActivity.this.linuxVersion = true;
                            }

                            // 获取分辨率
                            JSONObject capabilities = deviceData.getJSONObject("capabilities");
                            JSONArray resolutionArray = capabilities.getJSONArray("resolution");
                            resolution.clear();
                            for (int j = 0; j < resolutionArray.length(); j++) {
                                String res = resolutionArray.getString(j);
                                resolution.add(res);
                            }

                            String desc = deviceData.getString("desc");
                            runOnUiThread(() -> tv_sub_title.setText(desc));
                            //刷新列表
                            for (int k = 0; k < DeviceManager.getInstance().getDeviceList().size(); k++) {
                                // Stops at the first entry whose sn matches. The shared list is
                                // changed in place, so other screens reading DeviceManager see the
                                // new description.
                                if (DeviceManager.getInstance().getDeviceList().get(k).getSn().equals(deviceInfo.getSn())) {
                                    DeviceManager.getInstance().getDeviceList().get(k).setDesc(desc);
                                    break;
                                }
                            }

                        } else {
                            System.out.println("No devices found.");
                        }
                    } else {
                        System.out.println("Error: " + jsonResponse.getString("msg"));
                    }
                } catch (JSONException e) {
                    System.out.println("Error parsing JSON response: " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    //视频录制上传
    private void aliyunOSSUP(String path, int type) {
        // 1. 获取 STS 临时凭证
        NetworkManager.getInstance().get("web/ipc/saas/gallery/v1/sts", null, new NetworkManager.NetworkCallback() {
            // The upload runs in two asynchronous steps. It first fetches temporary STS
            // credentials, then puts the file into the bucket under the current user's gallery
            // prefix. Type 1 is a recording and type 2 a snapshot. Each call fetches its own
            // credentials and replaces ossClient, and failures at any step end in a toast.
            @Override
            public void onSuccess(String responseData) {
                try {
                    // 解析 STS 响应
                    StsResponse stsResponse = new Gson().fromJson(responseData, StsResponse.class);
                    // A response missing data or credentials becomes an exception, so the outer
                    // catch shows the same upload-failed toast as other errors.
                    if (stsResponse == null || stsResponse.getData() == null || stsResponse.getData().getCredentials() == null) {
                        throw new Exception("获取 STS 凭证失败");
                    }

                    // 提取凭证信息
                    String accessKeyId = stsResponse.getData().getCredentials().getAccessKeyId();
                    String accessKeySecret = stsResponse.getData().getCredentials().getAccessKeySecret();
                    String securityToken = stsResponse.getData().getCredentials().getSecurityToken();

                    // 2. 使用 STS 凭证创建 OSSClient
                    OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                            accessKeyId, accessKeySecret, securityToken);

                    ClientConfiguration conf = new ClientConfiguration();
                    conf.setSignVersion(SignVersion.V4);

                    ossClient = new OSSClient(mBaseActivity, "https://oss-cn-shanghai.aliyuncs.com", credentialProvider);


                    // Object keys use the user id and the upload time in milliseconds. For
                    // example, user id u1 at time 1234 gives gallery/u1/1234-video-record.mp4 for
                    // a recording, or gallery/u1/1234-video-snapshot.jpg for a snapshot.
                    String id = UserManager.getInstance().getCurrentUser().get_id();
                    long timestamp = System.currentTimeMillis();
                    // 3. 根据不同的type进行上传
                    try {
                        PutObjectRequest putRequest;
                        String objectKey;

                        // A recording needs a path. Any type other than 1 or 2, or type 1 with a
                        // null path, throws and ends in the outer catch's toast.
                        if (type == 1 && path != null) {
                            // 处理视频上传
                            objectKey = String.format("gallery/%s/%d-video-record.mp4",
                                    id, timestamp);

                            putRequest = new PutObjectRequest("acme-prod", objectKey, path);
                            Log.d("OSS", "开始上传视频: " + path);
                        } else if (type == 2) {
                            // 处理图片上传
                            objectKey = String.format("gallery/%s/%d-video-snapshot.jpg",
                                    id, timestamp);

                            putRequest = new PutObjectRequest("acme-prod", objectKey, path);
                            Log.d("OSS", "开始上传图片: " + path);
                        } else {
                            throw new Exception("无效的上传参数");
                        }

                        // 4.2 设置上传进度回调
                        putRequest.setProgressCallback((request, currentSize, totalSize) -> {
                            // Progress is logged as a whole percentage: 512 of 2048 bytes logs
                            // 25%.
                            int progress = (int) (currentSize * 100 / totalSize);
                            Log.d("OSS", String.format("上传进度: %d%%", progress));
                            runOnUiThread(() -> {
                            });
                        });

                        // 4.3 异步上传
                        // The upload runs in the background. Results reach the screen through
                        // runOnUiThread before any toast is shown.
                        ossClient.asyncPutObject(putRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                Log.d("OSS", "上传成功: " + objectKey );

                                // 更新UI
                                runOnUiThread(() -> {
                                    String message = type == 1 ? "视频上传成功" : "图片上传成功";
                                    Toast.makeText(mBaseActivity, message, Toast.LENGTH_SHORT).show();
                                });
                            }

                            @Override
                            public void onFailure(PutObjectRequest request,
                                                  ClientException clientException,
                                                  ServiceException serviceException) {
                                // 构建错误信息
                                StringBuilder errorMsg = new StringBuilder("上传失败");
                                // Both exception kinds can be present. Each one found appends its
                                // message, so the toast may carry two reasons.
                                if (clientException != null) {
                                    errorMsg.append(": ").append(clientException.getMessage());
                                    Log.e("OSS", "客户端异常: " + clientException.getMessage());
                                }
                                if (serviceException != null) {
                                    errorMsg.append(": ").append(serviceException.getMessage());
                                    Log.e("OSS", "服务端异常: " + serviceException.getMessage());
                                }

                                // 在UI线程显示错误信息
                                final String finalErrorMsg = errorMsg.toString();
                                runOnUiThread(() -> {
                                    Toast.makeText(mBaseActivity, finalErrorMsg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        });

                    } catch (Exception e) {
                        // This catch only adds a log line and rethrows, so the outer catch still
                        // shows the toast.
                        Log.e("OSS", "准备上传文件失败: " + e.getMessage());
                        throw e;
                    }

                } catch (Exception e) {
                    Log.e("OSS", "上传过程出错: " + e.getMessage());
                    // 在UI线程显示错误信息
                    runOnUiThread(() -> {
                        Toast.makeText(mBaseActivity, "上传失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e("OSS", "获取 STS 凭证失败: " + error.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(mBaseActivity, "获取上传凭证失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    //首页预览图上传
    private void aliyunOSSHomeImage(String localImageUrl) {
        // 1. 获取 STS 临时凭证
        NetworkManager.getInstance().get("web/ipc/saas/camera-preview/v1/sts", null, new NetworkManager.NetworkCallback() {
            // Uploads the exit preview the same way, but with credentials from the preview
            // endpoint. The key is fixed per user and device, camera_preview/<user id>/<usn>, so
            // each new preview is written over the last one for that device. Success only logs,
            // while failures toast as in aliyunOSSUP.
            @Override
            public void onSuccess(String responseData) {
                try {
                    // 解析 STS 响应
                    StsResponse stsResponse = new Gson().fromJson(responseData, StsResponse.class);
                    if (stsResponse == null || stsResponse.getData() == null || stsResponse.getData().getCredentials() == null) {
                        throw new Exception("获取 STS 凭证失败");
                    }

                    // 提取凭证信息
                    String accessKeyId = stsResponse.getData().getCredentials().getAccessKeyId();
                    String accessKeySecret = stsResponse.getData().getCredentials().getAccessKeySecret();
                    String securityToken = stsResponse.getData().getCredentials().getSecurityToken();

                    // 2. 使用 STS 凭证创建 OSSClient
                    OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                            accessKeyId, accessKeySecret, securityToken);

                    ClientConfiguration conf = new ClientConfiguration();
                    conf.setSignVersion(SignVersion.V4);

                    ossClient = new OSSClient(mBaseActivity, "https://oss-cn-shanghai.aliyuncs.com", credentialProvider);


                    String id = UserManager.getInstance().getCurrentUser().get_id();
                    try {
                        PutObjectRequest putRequest;

                        // 处理图片上传

                        String objectKey = "camera_preview/"+UserManager.getInstance().getCurrentUser().get_id()+"/"+deviceInfo.getUsn();

                        putRequest = new PutObjectRequest("acme-prod", objectKey, localImageUrl);
                        Log.d("OSS", "开始上传图片: " + localImageUrl);

                        // 4.2 设置上传进度回调
                        putRequest.setProgressCallback((request, currentSize, totalSize) -> {
                            int progress = (int) (currentSize * 100 / totalSize);
                            Log.d("OSS", String.format("上传进度: %d%%", progress));
                            runOnUiThread(() -> {
                            });
                        });

                        // 4.3 异步上传
                        ossClient.asyncPutObject(putRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                Log.d("OSS", "上传成功: " + objectKey );
                            }

                            @Override
                            public void onFailure(PutObjectRequest request,
                                                  ClientException clientException,
                                                  ServiceException serviceException) {
                                // 构建错误信息
                                StringBuilder errorMsg = new StringBuilder("上传失败");
                                if (clientException != null) {
                                    errorMsg.append(": ").append(clientException.getMessage());
                                    Log.e("OSS", "客户端异常: " + clientException.getMessage());
                                }
                                if (serviceException != null) {
                                    errorMsg.append(": ").append(serviceException.getMessage());
                                    Log.e("OSS", "服务端异常: " + serviceException.getMessage());
                                }

                                // 在UI线程显示错误信息
                                final String finalErrorMsg = errorMsg.toString();
                                runOnUiThread(() -> {
                                    Toast.makeText(mBaseActivity, finalErrorMsg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        });

                    } catch (Exception e) {
                        Log.e("OSS", "准备上传文件失败: " + e.getMessage());
                        throw e;
                    }

                } catch (Exception e) {
                    Log.e("OSS", "上传过程出错: " + e.getMessage());
                    // 在UI线程显示错误信息
                    runOnUiThread(() -> {
                        Toast.makeText(mBaseActivity, "上传失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e("OSS", "获取 STS 凭证失败: " + error.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(mBaseActivity, "获取上传凭证失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // 连接重试：每隔 wakeupInterval 秒换新主题重新订阅，超过 wakeupLimit 秒后判定离线
    private Runnable wakeupRunnable = new Runnable() {
        @Override
        public void run() {

            // A retry that fires after the activity began closing stops the chain instead of
            // subscribing again.
            if (isFinishing() || isDestroyed()) {
                stopWakeupTimer();
                return;
            }

            // Each pass adds wakeupInterval seconds. With 6 and 24, the topic is renewed at 6, 12, 18
            // and 24 seconds. The pass at 30 exceeds wakeupLimit and reports the device offline, about
            // 30 seconds after the last startWakeupTimer.
            wakeupNumberTimes += wakeupInterval;

            // The runnable reposts itself below. The chain ends only when stopWakeupTimer runs: on
            // CONNECTED, at this limit, when the activity is finishing, or in onDestroy.
            if (wakeupNumberTimes > wakeupLimit) {
                stopWakeupTimer();
                performFinalActions();
            } else {
                resendOffer = true;

                // 重新生成随机字符串并订阅新的主题
                randomStr = RandomUtils.generateRandomString(21);
                // The new id means the next acknowledgement starts a fresh connection in
                // onSubscribeSuccess. Late acknowledgements for the previous topic no longer match
                // randomStr, so they start nothing.
                String newTopic = "/acmecloud/acmevision/web/" + randomStr;
                mqttUtils.subscribe(newTopic, null);

                // 延迟一段时间后再次重试
                handler.postDelayed(wakeupRunnable, wakeupInterval * 1000L);
            }
        }
    };

    /**
     * Resets the budget, so each start, including the one after a DISCONNECTED, gets the full wait
     * before the offline verdict. The first retry fires one interval later.
     */
    private void startWakeupTimer() {
        wakeupNumberTimes = 0;
        handler.postDelayed(wakeupRunnable, wakeupInterval * 1000L);
    }

    // 停止重试计时器
    private void stopWakeupTimer() {
        // Removes the pending retry. Nothing else keeps the chain alive, so no further topic
        // renewal happens.
        handler.removeCallbacks(wakeupRunnable);
    }

    // 执行最终操作
    private void performFinalActions() {
        // Runs on the UI thread. It drops the current connection, so setRemoteDescription and the
        // candidate branch ignore late signals. It then greys out the controls, swaps the spinner
        // for the warning, and opens the offline sheet.
        runOnUiThread(() -> {
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection.dispose();
                peerConnection = null;
            }
            stopUI();
            spin_kit.setVisibility(View.GONE);
            ll_warning.setVisibility(View.VISIBLE);
            bottomOfflineView();
        });
    }


    /**
     * Refreshes the device status each time the page comes back, for example from the settings
     * page, so the description and resolution list pick up changes. On first start this repeats
     * the request onCreate has just made.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestDeviceWithStatus();
    }

    //WebRTC参数获取
    private void initData() {
        // Fetches the ICE server list for this device and stores the values as described below. It
        // then posts createPeerConnection through mHandler rather than building the connection
        // inside the network callback. If the request fails, nothing is built, and the retry
        // runnable's next topic renewal calls this method again.
        Map<String, Object> map = new HashMap<>();
        map.put("usn", deviceInfo.getUsn());
        NetworkManager.getInstance().get("web/device/paas/webrtc-server/v1/server/usn", map, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String responseData) {
                // 解析 JSON
                JsonObject jsonObject = JsonParser.parseString(responseData).getAsJsonObject();
                JsonObject dataObject = jsonObject.getAsJsonObject("data");
                // Every entry overwrites the same four fields. With several ICE servers, only the
                // last username and credential given, STUN URL and TURN URL are used. URLs that
                // start with neither stun: nor turn: are skipped, and earlier values stay in place.
                JsonArray iceServers = dataObject.getAsJsonArray("iceServers");

                // 遍历 iceServers
                for (int i = 0; i < iceServers.size(); i++) {
                    JsonObject iceServer = iceServers.get(i).getAsJsonObject();

                    // 提取用户名和密码
                    if (iceServer.has("username") && iceServer.has("credential")) {
                        ICE_Username = iceServer.get("username").getAsString();
                        ICE_Credential = iceServer.get("credential").getAsString();
                    }

                    // 提取并分类 URL
                    JsonArray urls = iceServer.getAsJsonArray("urls");
                    for (int j = 0; j < urls.size(); j++) {
                        String url = urls.get(j).getAsString();
                        if (url.startsWith("stun:")) {
                            stunUrl = url;
                        } else if (url.startsWith("turn:")) {
                            turnUrl = url;
                        }
                    }
                }
                //开始连接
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

    //获取设备能力（分辨率列表）
    private void requestDeviceCapabilities() {
        // Replaces the resolution list with the device's capability list. A response missing any
        // of the nested keys throws before the list is cleared, so the previous list stays. A
        // failed request also leaves the list as it was.
        Map<String, Object> map = new HashMap<>();
        map.put("usn", deviceInfo.getUsn());

        NetworkManager.getInstance().get("web/device/paas/device/v2/device/usn/capabilities", map, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    JSONObject dataObject = jsonResponse.getJSONObject("data");
                    JSONObject capabilitiesObject = dataObject.getJSONObject("capabilities");
                    JSONArray resolutionArray = capabilitiesObject.getJSONArray("resolution");

                    // 清空列表
                    resolution.clear();

                    // 填充列表
                    for (int i = 0; i < resolutionArray.length(); i++) {
                        String resolutionItem = resolutionArray.getString(i);
                        resolution.add(resolutionItem);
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

    //获取设备信息
    private void requestDeviceWithStatus() {
        // Loads the device's full record into deviceMessage for the share checks. From it the
        // method takes the owner id, may set the firmware flag, refills the resolution list, and
        // updates the subtitle and the matching DeviceManager entry.
        NetworkManager.getInstance().get("web/device/paas/device/v3/device/" + deviceInfo.get_id() + "/with-status", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String responseData) {
                Gson gson = new Gson();
                deviceMessage = gson.fromJson(responseData, DeviceMessage.class);

                // 检查 deviceMessage 和 data 是否为 null
                if (deviceMessage == null || deviceMessage.getData() == null) {
                    Log.w(TAG, "deviceMessage 或 data 为 null");
                    return;
                }

                // 获取子用户 ID
                subValue = deviceMessage.getData().getSub();

                // 检查 version 和 linux 字段
                DeviceMessage.Version version = deviceMessage.getData().getVersion();
                if (version == null) {
                    Log.w(TAG, "version 为 null，可能服务端未返回 version 字段");
                } else {
                    String linuxVersion = version.getLinux();
                    if (linuxVersion != null && VersionUtils.isAtLeast(linuxVersion, "1.1.41")) {
                        WebrtcActivity.this.linuxVersion = true;
                    }
                }

                // 处理分辨率
                resolution.clear();
                // Clearing first makes the list mirror the device exactly. btn_hd relabels, and
                // may remove, the auto entry later when the menu opens.
                for (int i = 0; i < deviceMessage.getData().getCapabilities().getResolution().size(); i++) {
                    resolution.add(deviceMessage.getData().getCapabilities().getResolution().get(i));
                }

                // 设置设备描述
                String desc = deviceMessage.getData().getDesc();
                // runOnUiThread keeps the TextView change on the UI thread, whichever thread
                // delivers the response.
                runOnUiThread(() -> tv_sub_title.setText(desc));

                // 刷新设备列表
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
     * This handler is bound to the looper of the thread that creates the activity. statsRunnable
     * reposts itself once a second while the activity is alive, and it is first posted on
     * CONNECTED.
     */
    private Handler statsHandler = new Handler();
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed()) {
                getWebRTCStats();
                statsHandler.postDelayed(this, 1000); // 每秒执行一次
            }
        }
    };

    /**
     * Removes the pending sample. getWebRTCStats calls this when the activity is finishing.
     */
    private void stopStatsTimer() {
        if (statsHandler != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //开始初始化按钮
    private void initView() {
        //顶部标题
        llLeft = findViewById(R.id.ll_left);
        // Binds the views and wires every listener. Most device commands go through
        // dataSendMessage, which drops them while the data channel is not open, so controls tapped
        // before a connection send nothing.
        tv_title = findViewById(R.id.tv_title);
        tv_sub_title = findViewById(R.id.tv_sub_title);
        tv_right = findViewById(R.id.tv_right);

        //视频
        remoteVideoView = findViewById(R.id.remoteVideoView);
        remoteVideoView.setVisibility(View.VISIBLE); // 显示 SurfaceView

        btn_unmute = findViewById(R.id.btn_unmute);
        btn_hd = findViewById(R.id.btn_hd);
        btn_full = findViewById(R.id.btn_full);

        // 按钮
        btn_pet = findViewById(R.id.btn_pet);
        btn_voice = findViewById(R.id.btn_voice);
        btn_photo = findViewById(R.id.btn_photo);
        btn_video = findViewById(R.id.btn_video);
        rockerView = findViewById(R.id.rockerView);
        rl_top = findViewById(R.id.rl_top);
        tv_topTime = findViewById(R.id.tv_topTime);
        iv_battery = findViewById(R.id.iv_battery);
        ll_wonderful_push = findViewById(R.id.ll_wonderful_push);
        ll_playback_video = findViewById(R.id.ll_playback_video);

        //旋转加载
        spin_kit = findViewById(R.id.spin_kit);
        rl_title_bar = findViewById(R.id.rl_title_bar);
        ll_bottom = findViewById(R.id.ll_bottom);
        rl_surfaceView = findViewById(R.id.rl_surfaceView);
        ll_topVideo = findViewById(R.id.ll_topVideo);
        rate = findViewById(R.id.rate);
        tv_video_time = findViewById(R.id.tv_video_time);
        rockerView_h = findViewById(R.id.rockerView_h);
        btn_voice_h = findViewById(R.id.btn_voice_h);
        btn_photo_h = findViewById(R.id.btn_photo_h);
        btn_video_h = findViewById(R.id.btn_video_h);
        btn_pet_h = findViewById(R.id.btn_pet_h);
        btn_unmute_h = findViewById(R.id.btn_unmute_h);
        linear_h = findViewById(R.id.linear_h);
        ll_warning = findViewById(R.id.ll_warning);
        scrollView = findViewById(R.id.scrollView);

        button_item1 = findViewById(R.id.button_item1);
        button_item2 = findViewById(R.id.button_item2);
        button_item3 = findViewById(R.id.button_item3);
        button_item4 = findViewById(R.id.button_item4);
        button_item5 = findViewById(R.id.button_item5);
        button_item6 = findViewById(R.id.button_item6);
        button_item7 = findViewById(R.id.button_item7);
        button_item8 = findViewById(R.id.button_item8);
        button_item9 = findViewById(R.id.button_item9);
        button_item10 = findViewById(R.id.button_item10);
        ll_pet_h = findViewById(R.id.ll_pet_h);
        LLPrivacy = findViewById(R.id.ll_privacy);
        tv_out_privacy = findViewById(R.id.tv_out_privacy);
        gesture_video_view = findViewById(R.id.gesture_video_view);

        //隐藏录制时长
        if (tv_video_time != null) {
            tv_video_time.setVisibility(View.INVISIBLE);
        }

        // Any share entry whose permission denies video reading hides the playback and highlight
        // entries. Shares without a permission object leave them visible.
        List<DeviceInfoBean.Share> shares = deviceInfo.getShares();
        // 遍历 shares
        if(shares != null){
            for (DeviceInfoBean.Share share : shares) {
                if (share.getPermission() != null && !share.getPermission().isCanReadVideo()) {
                    ll_playback_video.setVisibility(View.GONE);
                    ll_wonderful_push.setVisibility(View.GONE);
                }
            }
        }

        //隐私模式下的设置按钮
        tv_out_privacy.setOnClickListener(v -> {
            // Opens the device settings web page for this device's id. The link sits on the
            // privacy overlay that replaces the controls.
            StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/settings/settings?fromApp=true&_id=" + deviceInfo.get_id());
        });

        //宠物逗宠横屏
        btn_pet_h.setOnClickListener(v -> {
            // Toggles the landscape pet panel. The top bar's countdown also closes the panel
            // through performClick on this button.
            if (ll_pet_h.getVisibility() == View.GONE) {
                ll_pet_h.setVisibility(View.VISIBLE);
            } else {
                ll_pet_h.setVisibility(View.GONE);
            }
        });
        //宠物逗宠横屏
        button_item1.setOnClickListener(v -> {
            // Each landscape pet item closes the panel and sends one fixed command. Item 1 sends
            // manual laser (7), item 2 sends laser (6), and items 3 to 10 send the pet-teasing
            // codes 8 to 15.
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 7);
        });
        button_item2.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 6);
        });
        button_item3.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 8);
        });
        button_item4.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 9);
        });
        button_item5.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 10);
        });
        button_item6.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 11);
        });
        button_item7.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 12);
        });
        button_item8.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 13);
        });

        button_item9.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 14);
        });
        button_item10.setOnClickListener(v -> {
            ll_pet_h.setVisibility(View.GONE);
            dataSendMessage(null, null, 15);
        });

        tv_title.setText("智能看护");
        if (deviceInfo.getDesc() != null) {
            tv_sub_title.setText(deviceInfo.getDesc());
        } else {
            tv_sub_title.setText(deviceInfo.getDesc());
        }


        // 设置文本
        tv_right.setText("设置");

        // 获取设置图标
        Drawable settingsIcon = ContextCompat.getDrawable(this, R.drawable.set_icon);
        if (settingsIcon != null) {
            // 设置图标的边界（上下左右）
            settingsIcon.setBounds(0, 0, DisplayUtil.dip2px(this, 20), DisplayUtil.dip2px(this, 20));
            // 设置图标在文字的上方
            tv_right.setCompoundDrawables(null, settingsIcon, null, null);
        }

        // Shows the local time each second. The runnable reposts itself until onDestroy clears
        // handlerTime.
        handlerTime.post(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                String dateString = sdf.format(date);
                tv_topTime.setText(dateString);
                // 每隔 1000 毫秒执行一次，即 1 秒
                handlerTime.postDelayed(this, 1000);
            }
        });

        ll_wonderful_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A shared device opens the page as non-owner, with subValue from the with-status
                // response as owner. Until that response has come, the tap does nothing.
                if (deviceMessage == null || deviceMessage.getData() == null) return;
                if (deviceMessage.getData().isShared()) {
                    StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/record_v2?usn=" + deviceInfo.getUsn() + "&isOwner=false&owner=" + subValue, null);
                } else {
                    StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/record_v2?usn=" + deviceInfo.getUsn() + "&isOwner=true", null);
                }
            }
        });

        // Three hard-coded serial numbers open a different replay page, and all other devices open
        // the regular one. In both cases a shared device passes isOwner=false with the owner id,
        // and the tap does nothing until the status response has arrived.
        ll_playback_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceMessage == null || deviceMessage.getData() == null) return;
                if ("GF00F3A24081200020".equals(deviceInfo.getSn()) || "GF00F3A24102903025".equals(deviceInfo.getSn()) || "GF00F3A24102901217".equals(deviceInfo.getSn())) {
                    if (deviceMessage.getData().isShared()) {
                        StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/replay_30d?usn=" + deviceInfo.getUsn() + "&isOwner=false&owner=" + subValue, null);
                    } else {
                        StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/replay_30d?usn=" + deviceInfo.getUsn() + "&isOwner=true", null);
                    }
                } else {
                    if (deviceMessage.getData().isShared()) {
                        StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/replay?usn=" + deviceInfo.getUsn() + "&isOwner=false&owner=" + subValue, null);
                    } else {
                        StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/replay?usn=" + deviceInfo.getUsn() + "&isOwner=true", null);
                    }
                }
            }
        });


        gesture_video_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_top.setVisibility(View.VISIBLE);
                startCountDownTimer();
            }
        });

        // Tapping the bar hides it at once. The restarted countdown then only closes the landscape
        // pet panel when it ends.
        rl_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_top.setVisibility(View.GONE);
                pauseCountDownTimer();
                startCountDownTimer();
            }
        });

        // The settings page stays closed while a recording runs, and the toast asks the user to
        // stop the recording first.
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btn_videoType) {
                    runOnUiThread(() -> {
                        Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/device/settings?_id=" + deviceInfo.get_id(), null);
            }
        });

        // Leaving is refused while recording. Otherwise the reply topic is unsubscribed. If ICE is
        // connected or completed and a frame has been shown outside privacy mode, a preview is
        // captured first. Every branch ends with hangupVideo and finish, but the capture branch
        // does so only from its callback, after the capture succeeds or fails.
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn_videoType) {
                    runOnUiThread(() -> {
                        Toast.makeText(mBaseActivity, "画面正在录制中,请先关闭~", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                // 取消订阅指定主题
                mqttUtils.unsubscribe("/acmecloud/acmevision/web/" + randomStr);

                if (peerConnection != null) {
                    // 检查连接状态
                    PeerConnection.IceConnectionState state = peerConnection.iceConnectionState();
                    if (state == PeerConnection.IceConnectionState.CONNECTED ||
                            state == PeerConnection.IceConnectionState.COMPLETED) {
                        Log.d("WebRTC", "PeerConnection 连接正常！");
                        if (remoteVideoViewVisible && !privacyMode) {
                            // Mode 2 is passed here, and mode 1 for user snapshots. On success the
                            // file is uploaded as the device preview. Its path is stored on every
                            // DeviceManager entry with this serial number, so other screens
                            // reading that list see the new local image.
                            ScreenshotUtils.captureAndSaveSurfaceViewRenderer(WebrtcActivity.this.mBaseActivity, remoteVideoView, 2, deviceInfo.getSn(), new ScreenshotUtils.ScreenshotCallback() {
                                @Override
                                public void onSuccess(String filePath) {
                                    // 截图成功，保存路径在 filePath 中
                                    Log.d("MainActivity", "截图路径：" + filePath);

                                    aliyunOSSHomeImage(filePath);

                                    for (int i = 0; i < DeviceManager.getInstance().getDeviceList().size(); i++) {
                                        DeviceInfoBean deviceInfoBean = DeviceManager.getInstance().getDeviceList().get(i);
                                        if (deviceInfo.getSn().equals(deviceInfoBean.getSn())){
                                            DeviceManager.getInstance().getDeviceList().get(i).setLocalImageUrl(filePath);
                                        }
                                    }

                                    //关闭页面
                                    hangupVideo();
                                    finish();
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    // 截图失败，处理错误信息
                                    Log.e("MainActivity", "截图失败: " + errorMessage);
                                    //关闭页面
                                    hangupVideo();
                                    finish();
                                }
                            });
                        } else {
                            //关闭页面
                            hangupVideo();
                            finish();
                        }

                    } else {
                        //关闭页面
                        hangupVideo();
                        finish();
                    }
                } else {
                    //关闭页面
                    hangupVideo();
                    finish();
                }
            }
        });

        // Selected means the device's audio is audible. The icon follows the state, and
        // setupAudioTrack enables or disables the remote track; before that track arrives,
        // setupAudioTrack does nothing.
        btn_unmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(WebrtcActivity.this, "soundOff", new HashMap<>());
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                } else {
                    btn_unmute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                }
                setupAudioTrack(v.isSelected());
            }
        });

        // The same toggle for full screen. It keeps its own selected state, separate from
        // btn_unmute.
        btn_unmute_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(WebrtcActivity.this, "soundOff", new HashMap<>());
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_no, 0, 0);
                } else {
                    btn_unmute_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.volume_off, 0, 0);
                }
                setupAudioTrack(v.isSelected());
            }
        });

        btn_hd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing opens while no resolution list has been loaded. The menu shows the list
                // object itself, so the relabelling done in the loop below is what the user sees.
                if (resolution == null || resolution.isEmpty()) {
                    return;
                }
                //遍历转换
                int select = 0;
                // The list keeps the display label between openings. So each entry is first turned
                // back into "auto" to compare with resolutionType, then labelled "自动" again for
                // display.
                for (int i = 0; i < resolution.size(); i++) {
                    if (resolution.get(i).equals("自动"))
                    {
                        resolution.set(i, "auto");
                    }
                    if (resolution.get(i).equals(resolutionType)) {
                        select = i;
                    }
                    if (resolution.get(i).equals("auto")) {
                        resolution.set(i, "自动");
                        // While linuxVersion is false, the auto entry is removed from the list
                        // itself. It stays gone until the next device response refills the list.
                        if (!linuxVersion) {
                            resolution.remove(i);
                        }
                    }
                }

                final TextInfo tipsInfo = new TextInfo()
                        .setGravity(Gravity.CENTER)
                        .setFontSize(16)
                        .setFontColor(getResources().getColor(R.color.colorDisabled));

                final TextInfo textInfo = new TextInfo()
                        .setGravity(Gravity.CENTER)
                        .setFontSize(16)
                        .setFontColor(Color.BLACK);

                // setSelection preselects index select. That index stays 0, the first entry, when
                // resolutionType is null or not in the list.
                BottomMenu.show(resolution)
                        .setMessageTextInfo(tipsInfo)
                        .setMenuTextInfo(textInfo)
                        .setMessage("画质选择")
                        .setOnMenuItemClickListener(new OnMenuItemClickListener<BottomMenu>() {
                            @Override
                            public boolean onClick(BottomMenu dialog, CharSequence text, int index) {
                                if (text == "自动")
                                {  //改成auto
                                    for (int i = 0; i < resolution.size(); i++) {
                                        if (resolution.get(i).equals("自动"))
                                        {

                                            resolution.set(i, "auto");
                                            break;
                                        }
                                    }
                                }
                                // The event records the entry at the chosen index. If the auto
                                // label was chosen, that entry has already been turned back into
                                // auto.
                                umami.trackEvent(WebrtcActivity.this, "change-resolution", new HashMap<String, Object>() {{
                                    put("newValue", resolution.get(index));
                                }});
                                // Only a request is sent here. resolutionType changes when the
                                // device reports the new value over the data channel.
                                dataSendMessage((String) resolution.get(index), null, 1);
                                return false;
                            }
                        })
                        .setSelection(select);
            }
        });

        // The talk-back toggle. The flag and both icons flip on every tap. startSendingAudio adds
        // a microphone track and sends the start command (type 4) only when a connection exists
        // and no track is being sent yet. stopSendingAudio sends the stop command (type 5) on
        // every off tap.
        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMediaPermissions();
                if (!btn_voiceType) {
                    ToastUtil.ToastCenter(WebrtcActivity.this, "声音已开启,请与设备保持距离,避免啸叫");
                    umami.trackEvent(WebrtcActivity.this, "start_speek", new HashMap<>());
                    // 开启语音传输
                    btn_voiceType = true;
                    //恢复对讲
                    startSendingAudio();
                    //开启
                    Drawable icon = ContextCompat.getDrawable(mBaseActivity, R.drawable.mic_on);
                    btn_voice.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                    btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                } else {
                    umami.trackEvent(WebrtcActivity.this, "stop_speek", new HashMap<>());
                    // 关闭语音传输
                    btn_voiceType = false;
                    // 暂停或停止音频传输
                    stopSendingAudio();
                    //关闭
                    Drawable icon1 = ContextCompat.getDrawable(mBaseActivity, R.drawable.button_icon2);
                    Drawable icon1_h = ContextCompat.getDrawable(mBaseActivity, R.drawable.button_icon2_white);
                    btn_voice.setCompoundDrawablesWithIntrinsicBounds(null, icon1, null, null);
                    btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(null, icon1_h, null, null);
                }
            }
        });

        // The landscape twin of btn_voice, with identical effects, so either button reflects and
        // reverses the shared state.
        btn_voice_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestMediaPermissions();

                if (!btn_voiceType) {
                    ToastUtil.ToastCenter(WebrtcActivity.this, "声音已开启,请与设备保持距离,避免啸叫");
                    umami.trackEvent(WebrtcActivity.this, "start_speek", new HashMap<>());
                    // 开启语音传输
                    btn_voiceType = true;
                    //恢复对讲
                    startSendingAudio();
                    //开启
                    Drawable icon = ContextCompat.getDrawable(mBaseActivity, R.drawable.mic_on);
                    btn_voice.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                    btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                } else {
                    umami.trackEvent(WebrtcActivity.this, "stop_speek", new HashMap<>());
                    // 关闭语音传输
                    btn_voiceType = false;
                    // 暂停或停止音频传输
                    stopSendingAudio();
                    //关闭
                    Drawable icon1 = ContextCompat.getDrawable(mBaseActivity, R.drawable.button_icon2);
                    Drawable icon1_h = ContextCompat.getDrawable(mBaseActivity, R.drawable.button_icon2_white);
                    btn_voice.setCompoundDrawablesWithIntrinsicBounds(null, icon1, null, null);
                    btn_voice_h.setCompoundDrawablesWithIntrinsicBounds(null, icon1_h, null, null);
                }
            }
        });

        // The portrait snapshot waits for the renderer's capture callback, then saves through
        // ScreenshotUtils and uploads the file as a gallery image. The camera icon shows its
        // active state from the capture callback until the save succeeds or fails.
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(WebrtcActivity.this, "snapshot", new HashMap<String, Object>() {{
                    put("ext", "jpg");
                }});
                remoteVideoView.requestScreenCapture(new CustomSurfaceViewRenderer.ScreenCaptureCallback() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        requestMediaPermissions();
                        btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                        btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                        ScreenshotUtils.captureAndSaveSurfaceViewRenderer(WebrtcActivity.this.mBaseActivity, remoteVideoView, 1, deviceInfo.getSn(), new ScreenshotUtils.ScreenshotCallback() {
                            @Override
                            public void onSuccess(String filePath) {
                                // 截图成功，保存路径在 filePath 中
                                Log.d("MainActivity", "截图路径：" + filePath);
                                aliyunOSSUP(filePath, 2);
                                btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_black, 0, 0);
                                btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);


                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                // 截图失败，处理错误信息
                                Log.e("MainActivity", "截图失败: " + errorMessage);
                                btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_black, 0, 0);
                                btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                            }
                        });


                    }
                });
            }
        });

        // The landscape snapshot goes straight to ScreenshotUtils, without the renderer's capture
        // step. Saving, upload and the icon handling are the same.
        btn_photo_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                umami.trackEvent(WebrtcActivity.this, "snapshot", new HashMap<String, Object>() {{
                    put("ext", "jpg");
                }});
                requestMediaPermissions();
                btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_yes, 0, 0);
                ScreenshotUtils.captureAndSaveSurfaceViewRenderer(WebrtcActivity.this.mBaseActivity, remoteVideoView, 1, deviceInfo.getSn(), new ScreenshotUtils.ScreenshotCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        // 截图成功，保存路径在 filePath 中
                        Log.d("MainActivity", "截图路径：" + filePath);
                        aliyunOSSUP(filePath, 2);
                        btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_black, 0, 0);
                        btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // 截图失败，处理错误信息
                        Log.e("MainActivity", "截图失败: " + errorMessage);
                        btn_photo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3_black, 0, 0);
                        btn_photo_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon3, 0, 0);
                    }
                });

            }
        });

        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMediaPermissions();
                // btn_videoType flips before startRecording. A failed start flips it back and hides
                // the timer, so the next tap starts again.
                if (!btn_videoType) {
                    umami.trackEvent(WebrtcActivity.this, "start_record", new HashMap<String, Object>() {{
                        put("mimeType", "video/mp4");
                    }});
// 开始录制
                    btn_videoType = true;
                    tv_video_time.setVisibility(View.VISIBLE);
                    startRecording();
                    // The elapsed-time display starts only after the recorder has really started.
                    if (isRecording) startTimer();
                } else {
                    umami.trackEvent(WebrtcActivity.this, "stop_record", new HashMap<String, Object>() {{
                        put("suffix", "mp4");
                    }});
// 停止录制
                    btn_videoType = false;
                    tv_video_time.setVisibility(View.GONE);
                    // stopRecording saves and uploads the file. stopTimer then resets the display
                    // to 00:00:00.
                    stopRecording();
                    stopTimer();
                }
            }
        });

        btn_video_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMediaPermissions();
                if (!btn_videoType) {
                    umami.trackEvent(WebrtcActivity.this, "start_record", new HashMap<String, Object>() {{
                        put("mimeType", "video/mp4");
                    }});

                    btn_videoType = true;
                    tv_video_time.setVisibility(View.VISIBLE);

                    startRecording();
                    if (isRecording) startTimer();
                } else {
                    umami.trackEvent(WebrtcActivity.this, "stop_record", new HashMap<String, Object>() {{
                        put("suffix", "mp4");
                    }});

                    btn_videoType = false;
                    tv_video_time.setVisibility(View.GONE);

                    stopRecording();
                    stopTimer();
                }
            }


        });

        // Builds a fresh pet dialog on each tap, anchored below btn_pet. Auto play sends 6 and
        // manual play sends 7, and each choice clears the other mode's flag and colour. The sound
        // items send teasing codes.
        btn_pet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                codDialog = (CustomOperateDialogWebrtc) new CustomOperateDialogWebrtc(mBaseActivity)
                        .setPosition(BubbleDialog.Position.BOTTOM)
                        .setClickedView(btn_pet);
                codDialog.setClickListener(new CustomOperateDialogWebrtc.OnClickCustomButtonListener() {
                    @Override
                    public void onClick(String data) {
                        codDialog.cancel();

                        // For teasingPets codes 8 to 15, dataSendMessage ignores msgStr, so the
                        // longLeftStart passed with them does not appear in the message.
                        switch (data) {
                            case "狗狗喘气":

                                dataSendMessage(null, "longLeftStart", 9);
                                break;
                            case "狗狗陪伴":
                                dataSendMessage(null, "longLeftStart", 8);

                                break;
                            case "猫咪生气":

                                dataSendMessage(null, "longLeftStart", 14);
                                break;
                            case "猫咪陪伴":

                                dataSendMessage(null, "longLeftStart", 13);
                                break;
                            case "猫咪撒娇":

                                dataSendMessage(null, "longLeftStart", 12);
                                break;
                            case "自动逗宠":
                                dataSendMessage(null, null, 6);
                                auto_pet_type = true;
                                pet_teasing_type = false;
                                codDialog.setButtonTextColor("手动逗宠", Color.BLACK, laser);
                                break;
                            case "狗狗想玩":

                                dataSendMessage(null, "longLeftStart", 10);
                                break;
                            case "狗狗兴奋":

                                dataSendMessage(null, "longLeftStart", 11);
                                break;
                            case "猫咪玩耍":

                                dataSendMessage(null, "longLeftStart", 15);
                                break;
                            case "手动逗宠":
                                dataSendMessage(null, null, 7);
                                pet_teasing_type = true;
                                auto_pet_type = false;
                                codDialog.setButtonTextColor("自动逗宠", Color.BLACK, laser);
                                break;
                        }
                    }
                });
                codDialog.show();
                // After the dialog is shown, the chosen mode is highlighted only while the device
                // reports the laser on.
                if (auto_pet_type && laser) {
                    codDialog.setButtonTextColor("自动逗宠", ContextCompat.getColor(view.getContext(), R.color.colorPrimary), laser);
                }
                if (pet_teasing_type && laser) {
                    codDialog.setButtonTextColor("手动逗宠", ContextCompat.getColor(view.getContext(), R.color.colorPrimary), laser);
                }
            }
        });

        // 设置点击监听器
        btn_full.setOnClickListener(new View.OnClickListener() {
            // Selected means full screen. Entering swaps the portrait bars for the landscape
            // controls, hides the system bars, forces landscape and enables pinch zoom. Leaving
            // reverses each step, and also resets the zoom and closes the pet panel.
            @Override
            public void onClick(View v) {
                // 切换全屏模式
                if (!v.isSelected()) {
                    isScalingEnabled = true; // 启用缩放
                    //   全屏
                    btn_full.setText("退出");
                    rl_title_bar.setVisibility(View.GONE);
                    ll_bottom.setVisibility(View.GONE);
                    btn_unmute.setVisibility(View.GONE);
                    rockerView_h.setVisibility(View.VISIBLE);
                    linear_h.setVisibility(View.VISIBLE);
                    btn_pet_h.setVisibility(View.VISIBLE);
                    btn_unmute_h.setVisibility(View.VISIBLE);

                    // 切换到横屏模式
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    isScalingEnabled = false; // 禁用缩放
                    // At scale 1, fixTranslation's bounds become 0 (width × 0 / 2), so any pan
                    // offset is clamped back to the centre as well.
                    currentScale = 1;         // 重置缩放
                    updateScaleWithAnimation();
                    ll_pet_h.setVisibility(View.GONE); //隐藏宠物逗宠

                    btn_full.setText("全屏");
                    rl_title_bar.setVisibility(View.VISIBLE);
                    ll_bottom.setVisibility(View.VISIBLE);
                    btn_unmute.setVisibility(View.VISIBLE);
                    rockerView_h.setVisibility(View.GONE);
                    linear_h.setVisibility(View.GONE);
                    btn_pet_h.setVisibility(View.GONE);
                    btn_unmute_h.setVisibility(View.GONE);

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // The selected state flips after the branch, so the branch reads the state from
                // before the tap.
                v.setSelected(!v.isSelected());
            }
        });

        // A four-direction rocker: 0 is left, 1 right, 2 up and 3 down. ptzCode keeps the last
        // direction. A release within 300 ms sends one step; a longer hold sends a long-start,
        // then longUpEnd on release. For example, pressing right and letting go after 200 ms
        // cancels the timer before it fires, and with ptzCode 1 the command sent is right.
        rockerView.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, new RockerView.OnShakeListener() {
            @Override
            public void onShakeStart() {
                // Stops the surrounding ScrollView from taking the drag as a scroll. onShakeFinish
                // releases it again.
                scrollView.requestDisallowInterceptTouchEvent(true);
                LogUtil.d("方向 >>>>>>> 开始");
                touchStartTime = System.currentTimeMillis();  // 记录触摸开始时间
                umami.trackEvent(WebrtcActivity.this, "pan_control", new HashMap<>());
            }


            @Override
            public void onShakeDirection(RockerView.Direction direction) {

                scrollView.requestDisallowInterceptTouchEvent(true);
                LogUtil.d("方向 >>>>>>>" + direction.getCode() + "<<<<" + direction.getDesc());
                LogUtil.d(">>>>>>数据" + (System.currentTimeMillis() - touchStartTime));

                // Only the first direction event of a press arms the timer, because the timer
                // stays non-null until release.
                if (longPressTimer == null) {
                    // 重置长按状态
                    isLongPressing = false;

                    // 创建一个新的定时器，检测长按事件
                    longPressTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // The task runs on the Timer's own thread. Posting through mHandler
                            // moves the flag change and the send off that thread. The direction
                            // used is the one captured when the timer was armed.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 标记为长按状态
                                    isLongPressing = true;

                                    // 根据方向执行相应的操作
                                    switch (direction.getCode()) {
                                        case 0: // 向左
                                            dataSendMessage(null, "longLeftStart", 0);
                                            break;
                                        case 1: // 向右
                                            dataSendMessage(null, "longRightStart", 0);
                                            break;
                                        case 2: // 向上
                                            dataSendMessage(null, "longUpStart", 0);
                                            break;
                                        case 3: // 向下
                                            dataSendMessage(null, "longDownStart", 0);
                                            break;
                                    }
                                }
                            });

                        }
                    };

                    // 启动定时器，300 毫秒后执行长按任务
                    longPressTimer.schedule(task, LONG_PRESS_TIMEOUT);
                }

                // 如果当前是长按状态，并且方向有变化，更新方向
                if (isLongPressing && ptzCode != direction.getCode()) {
                    // A turn during a long press sends a new long-start at once. Turns made before
                    // the timer fires are never sent as long-starts.
                    switch (direction.getCode()) {
                        case 0: // 向左
                            dataSendMessage(null, "longLeftStart", 0);
                            break;
                        case 1: // 向右
                            dataSendMessage(null, "longRightStart", 0);
                            break;
                        case 2: // 向上
                            dataSendMessage(null, "longUpStart", 0);
                            break;
                        case 3: // 向下
                            dataSendMessage(null, "longDownStart", 0);
                            break;
                    }
                }

                // 更新当前方向
                ptzCode = direction.getCode();
            }

            @Override
            public void onShakeFinish() {
                scrollView.requestDisallowInterceptTouchEvent(false);
                LogUtil.d("方向 >>>>>>> 停止");
                long touchEndTime = System.currentTimeMillis();  // 记录触摸抬起时间
                long touchDuration = touchEndTime - touchStartTime;  // 计算触摸持续时间
                // 如果是长按状态，发送长按结束事件
                if (isLongPressing) {
                    // longUpEnd ends a long press in any direction. A short press instead sends
                    // the single step for the last direction seen.
                    dataSendMessage(null, "longUpEnd", 0);
                } else {
                    // 如果非长按状态，根据方向发送相应消息
                    switch (ptzCode) {
                        case 0: // 向左
                            dataSendMessage(null, "left", 0);
                            break;
                        case 1: // 向右
                            dataSendMessage(null, "right", 0);
                            break;
                        case 2: // 向上
                            dataSendMessage(null, "up", 0);
                            break;
                        case 3: // 向下
                            dataSendMessage(null, "down", 0);
                            break;
                    }
                }

                // 停止长按计时器
                stopLongPressTimer();


            }
        });

        // The landscape rocker, with the same press logic and the same shared timer, direction and
        // long-press fields, but without the ScrollView calls.
        rockerView_h.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, new RockerView.OnShakeListener() {
            @Override
            public void onShakeStart() {
                LogUtil.d("方向 >>>>>>> 开始");
                touchStartTime = System.currentTimeMillis();  // 记录触摸开始时间
                umami.trackEvent(WebrtcActivity.this, "pan_control", new HashMap<>());
            }


            @Override
            public void onShakeDirection(RockerView.Direction direction) {
                LogUtil.d("方向 >>>>>>>" + direction.getCode() + "<<<<" + direction.getDesc());
                LogUtil.d(">>>>>>数据" + (System.currentTimeMillis() - touchStartTime));

                if (longPressTimer == null) {
                    // 重置长按状态
                    isLongPressing = false;

                    // 创建一个新的定时器，检测长按事件
                    longPressTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 标记为长按状态
                                    isLongPressing = true;

                                    // 根据方向执行相应的操作
                                    switch (direction.getCode()) {
                                        case 0: // 向左
                                            dataSendMessage(null, "longLeftStart", 0);
                                            break;
                                        case 1: // 向右
                                            dataSendMessage(null, "longRightStart", 0);
                                            break;
                                        case 2: // 向上
                                            dataSendMessage(null, "longUpStart", 0);
                                            break;
                                        case 3: // 向下
                                            dataSendMessage(null, "longDownStart", 0);
                                            break;
                                    }
                                }
                            });

                        }
                    };

                    // 启动定时器，300 毫秒后执行长按任务
                    longPressTimer.schedule(task, LONG_PRESS_TIMEOUT);
                }

                // 如果当前是长按状态，并且方向有变化，更新方向
                if (isLongPressing && ptzCode != direction.getCode()) {
                    switch (direction.getCode()) {
                        case 0: // 向左
                            dataSendMessage(null, "longLeftStart", 0);
                            break;
                        case 1: // 向右
                            dataSendMessage(null, "longRightStart", 0);
                            break;
                        case 2: // 向上
                            dataSendMessage(null, "longUpStart", 0);
                            break;
                        case 3: // 向下
                            dataSendMessage(null, "longDownStart", 0);
                            break;
                    }
                }

                // 更新当前方向
                ptzCode = direction.getCode();
            }

            @Override
            public void onShakeFinish() {
                LogUtil.d("方向 >>>>>>> 停止");
                long touchEndTime = System.currentTimeMillis();  // 记录触摸抬起时间
                long touchDuration = touchEndTime - touchStartTime;  // 计算触摸持续时间
                // 如果是长按状态，发送长按结束事件
                if (isLongPressing) {
                    dataSendMessage(null, "longUpEnd", 0);
                } else {
                    // 如果非长按状态，根据方向发送相应消息
                    switch (ptzCode) {
                        case 0: // 向左
                            dataSendMessage(null, "left", 0);
                            break;
                        case 1: // 向右
                            dataSendMessage(null, "right", 0);
                            break;
                        case 2: // 向上
                            dataSendMessage(null, "up", 0);
                            break;
                        case 3: // 向下
                            dataSendMessage(null, "down", 0);
                            break;
                    }
                }

                // 停止长按计时器
                stopLongPressTimer();
            }
        });



        // 手势缩放

        // Initialize the ScaleGestureDetector
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Pinch zoom moves in whole steps. Once the span has grown or shrunk by more than 50
            // px since the pinch began, the scale changes by one and the rest of the pinch is
            // ignored. For example, a pinch starting at a span of 300 px and spread to 360 px
            // gives a change of 60 > 50, so the scale goes from 1 to 2; spreading on to 500 px
            // changes nothing more.
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                gestureStartSpan = detector.getCurrentSpan();
                hasScaledThisGesture = false;
                // Returning false outside full screen makes the detector ignore the rest of this
                // pinch.
                return isScalingEnabled;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!isScalingEnabled || hasScaledThisGesture) return false;

                float currentSpan = detector.getCurrentSpan();
                float change = currentSpan - gestureStartSpan;

                // Bounded by maxScale and minScale, so spreading at 8 or pinching in at 1 changes
                // nothing.
                if (change > TRIGGER_DISTANCE && currentScale < maxScale) {
                    currentScale++;
                    updateScaleWithAnimation();
                    hasScaledThisGesture = true;
                } else if (change < -TRIGGER_DISTANCE && currentScale > minScale) {
                    currentScale--;
                    updateScaleWithAnimation();
                    hasScaledThisGesture = true;
                }

                return hasScaledThisGesture;
            }
        });

        // This detector pans the zoomed view and shows the top bar on a confirmed single tap.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {

                // onDown must return true for the detector to go on to its scroll and tap
                // callbacks. The offset at touch-down is noted in lastPosX and lastPosY.
                lastPosX = posX;
                lastPosY = posY;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the new one, so
                // subtracting them moves the video with the finger. At scale 1 there is no room to
                // pan, so scrolls are ignored.
                if (currentScale > 1) {
                    posX -= distanceX;
                    posY -= distanceY;
                    fixTranslation();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // 单击确认事件
                rl_top.setVisibility(View.VISIBLE);
                startCountDownTimer();
                return true; // 返回 true 表示事件已被处理
            }
        });

        // Set the touch listener for the video container
        gesture_video_view.setOnTouchListener((v, event) -> {
            // Both detectors are called before the OR is evaluated, so the pan detector sees every
            // event even when the pinch detector consumed it.
            boolean scaled = scaleGestureDetector.onTouchEvent(event);
            boolean panned = gestureDetector.onTouchEvent(event);
            return scaled || panned;
        });
    }

    /**
     * Animates to the new scale over 100 ms. The pan offset is clamped for the new scale at once,
     * without waiting for the animation.
     */
    private void updateScaleWithAnimation() {
        remoteVideoView.animate()
                .scaleX(currentScale)
                .scaleY(currentScale)
                .setDuration(100)
                .start();
        fixTranslation();
    }

    /**
     * Scaling keeps the view centred, so at scale s the content overhangs each side by size × (s −
     * 1) / 2, and that bounds the pan. For example, width 1000 px at scale 3 gives maxX 1000, so a
     * posX of 1200 becomes 1000.
     */
    private void fixTranslation() {
        float maxX = (remoteVideoView.getWidth() * (currentScale - 1)) / 2.0f;
        float maxY = (remoteVideoView.getHeight() * (currentScale - 1)) / 2.0f;

        posX = Math.max(-maxX, Math.min(posX, maxX));
        posY = Math.max(-maxY, Math.min(posY, maxY));

        remoteVideoView.setTranslationX(posX);
        remoteVideoView.setTranslationY(posY);
    }

    //短时间显示操作框架
    private void startCountDownTimer() {
        // 如果之前有计时器则先停止它
        if (countDownTimer != null) {
            // Cancelling the running countdown first means repeated taps restart the five-second
            // wait instead of stacking hides.
            countDownTimer.cancel();
        }

        // 创建新的计时器，倒计时5秒，每秒触发一次
        countDownTimer = new CountDownTimer(5 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            // When the five seconds end, the bar hides. An open landscape pet panel is closed too.
            public void onFinish() {

                rl_top.setVisibility(View.GONE);

                if (ll_pet_h.getVisibility() == View.VISIBLE) {
                    // performClick runs btn_pet_h's toggle, which hides the panel because it is
                    // currently visible.
                    btn_pet_h.performClick();
                }

                pauseCountDownTimer();
            }
        };

        // 启动计时器
        countDownTimer.start();
    }

    /**
     * Cancels the pending hide. The reference stays, and the next start replaces it.
     */
    private void pauseCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    //能操作按钮
    void startUI() {

        // Re-enables the portrait controls at full opacity. Called on CONNECTED and whenever the
        // device reports privacy mode off; the landscape buttons are not touched here.
        btn_pet.setEnabled(true);
        btn_pet.setAlpha(1.0f); // 恢复高亮状态
        btn_voice.setEnabled(true);
        btn_voice.setAlpha(1.0f); // 恢复高亮状态
        btn_photo.setEnabled(true);
        btn_photo.setAlpha(1.0f); // 恢复高亮状态
        btn_video.setEnabled(true);
        btn_video.setAlpha(1.0f); // 恢复高亮状态
        rockerView.setEnabled(true);
        rockerView.setAlpha(1.0f); // 恢复高亮状态
        btn_unmute.setEnabled(true);
        btn_unmute.setAlpha(1.0f); // 恢复高亮状态
        btn_hd.setEnabled(true);
        btn_hd.setAlpha(1.0f); // 恢复高亮状态
        btn_full.setEnabled(true);
        btn_full.setAlpha(1.0f); // 恢复高亮状态
    }

    //不能操作按钮
    void stopUI() {
        // Disables and greys the same portrait controls. Called on disconnect, on the offline
        // verdict and in privacy mode.
        btn_pet.setEnabled(false);
        btn_pet.setAlpha(0.5f); // 设置按钮为灰色
        btn_voice.setEnabled(false);
        btn_voice.setAlpha(0.5f); // 设置按钮为灰色
        btn_photo.setEnabled(false);
        btn_photo.setAlpha(0.5f); // 设置按钮为灰色
        btn_video.setEnabled(false);
        btn_video.setAlpha(0.5f); // 设置按钮为灰色
        rockerView.setEnabled(false);
        rockerView.setAlpha(0.5f); // 设置按钮为灰色
        btn_unmute.setEnabled(false);
        btn_unmute.setAlpha(0.5f); // 设置按钮为灰色
        btn_hd.setEnabled(false);
        btn_hd.setAlpha(0.5f); // 设置按钮为灰色
        btn_full.setEnabled(false);
        btn_full.setAlpha(0.5f); // 设置按钮为灰色
    }

    /**
     * The offline help sheet. Its clickable spans are placed by character index into the literal
     * texts, so changing a text means changing its span start as well.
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
                String message0 = tv_sub_title.getText() + "已离线,请按以下步骤尝试恢复。";
                SpannableString spannableString = new SpannableString(message0);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLACK);
                        ds.setUnderlineText(true);
                    }
                };
                // The span runs from 0 to the subtitle's length, so it underlines exactly the
                // device description that opens the message. Clicking it does nothing.
                spannableString.setSpan(clickableSpan, 0, tv_sub_title.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text0.setText(spannableString);

                // 设置可点击文本的点击事件监听器
                text0.setMovementMethod(LinkMovementMethod.getInstance());

                String message3 = "3.若修改过家庭Wi-Fi名称或密码,请重新配置设备网络;";
                SpannableString spannableString3 = new SpannableString(message3);
                ClickableSpan clickableSpan3 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent();
                        intent.setClass(mBaseActivity, BindingStep1Activity.class);
                        mBaseActivity.startActivity(intent);


                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(v.getContext(), R.color.colorPrimary));
                        ds.setUnderlineText(true);
                    }
                };
                // Index 20 is where 重新配置设备网络 begins, so only that phrase is the link that opens
                // the binding flow.
                spannableString3.setSpan(clickableSpan3, 20, message3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text3.setText(spannableString3);

                // 设置可点击文本的点击事件监听器
                text3.setMovementMethod(LinkMovementMethod.getInstance());

                String message4 = "如以上均无法解决,请联系我们客服人员.";
                SpannableString spannableString4 = new SpannableString(message4);
                ClickableSpan clickableSpan4 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLACK);
                        ds.setUnderlineText(true);
                    }
                };
                // Index 10 is where 联系我们客服人员 begins. That phrase is styled as a link, but its
                // click does nothing.
                spannableString4.setSpan(clickableSpan4, 10, message4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text4.setText(spannableString4);

                // 设置可点击文本的点击事件监听器
                text4.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    /**
     * The upgrade sheet shows the new version and the log, with literal \n sequences in the log
     * turned into line breaks. Agreeing closes the sheet and opens the upgrade web page;
     * cancelling only closes it.
     */
    private void showUpgradeDialog(String currentVersion, String upgradeVersion, String zhHansCnLog) {
        BottomDialog.show("", "", new OnBindView<BottomDialog>(R.layout.device_upgrade) {
            @Override
            public void onBind(BottomDialog dialog, View v) {

                TextView tv_upgradeVersion = v.findViewById(R.id.upgradeVersion);
                TextView tv_log = v.findViewById(R.id.tv_log);
                TextView tv_cancel = v.findViewById(R.id.tv_cancel);
                TextView tv_agree = v.findViewById(R.id.tv_agree);
                tv_upgradeVersion.setText("版本:"+upgradeVersion);
                tv_log.setText(zhHansCnLog.replace("\\n", "\n"));
// 设置点击事件监听器
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tv_agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/ota?fromApp=true");

                    }
                });


            }
        });
    }

    // 判断是否为全黑图片（可选，适用于连接过程中的预检查）
    private boolean isBlackBitmap(Bitmap bitmap) {
        // Treats a bitmap as black when five sample pixels (the four corners and the centre) all
        // have red, green and blue at 10 or below; alpha is ignored. For example, 0xFF0A0A0A
        // counts as black, but 0xFF0B0000 does not because its red is 11. A null bitmap counts as
        // black.
        if (bitmap == null) return true;

        int[] sampledColors = new int[5];
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        sampledColors[0] = bitmap.getPixel(0, 0); // 左上角
        sampledColors[1] = bitmap.getPixel(width - 1, 0); // 右上角
        sampledColors[2] = bitmap.getPixel(0, height - 1); // 左下角
        sampledColors[3] = bitmap.getPixel(width - 1, height - 1); // 右下角
        sampledColors[4] = bitmap.getPixel(width / 2, height / 2); // 中心

        for (int color : sampledColors) {
            // 取 R, G, B 分量（忽略 Alpha）
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;

            // 判定阈值：若 RGB 均 <= 10，视为黑色
            if (r > 10 || g > 10 || b > 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels a long-press task that has not fired yet, frees the timer thread, and nulls the
     * reference so the next press arms a new timer. The flag is cleared even when no timer
     * existed.
     */
    private void stopLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer.purge();
            longPressTimer = null;
        }
        isLongPressing = false;
    }

    // 开始计时
    private void startTimer() {
        // The first tick runs at once on handler, and later ticks run on handlerVideo.
        isRecordingVideo = true;
        startTime = System.currentTimeMillis();
        handler.post(updateTimerRunnable);
    }

    // 停止计时
    private void stopTimer() {
        isRecordingVideo = false;
        handler.removeCallbacks(updateTimerRunnable);
        handlerVideo.removeCallbacks(updateTimerRunnable);
        tv_video_time.setText("00:00:00");
    }

    // 计时器更新线程
    private Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecordingVideo) {
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - startTime;

                // Formats the elapsed time as hh:mm:ss, and the runnable reschedules itself each
                // second while isRecordingVideo is true. For example, 3,725,000 ms is 3725 s, so
                // seconds are 5, minutes are 62 mod 60 = 2 and hours are 1, giving 01:02:05.
                int seconds = (int) (elapsedTime / 1000) % 60;
                int minutes = (int) ((elapsedTime / (1000 * 60)) % 60);
                int hours = (int) (elapsedTime / (1000 * 60 * 60));

                String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                tv_video_time.setText(timeString);

                handlerVideo.postDelayed(this, 1000);
            }
        }
    };

    // 开始录制视频
    private void startRecording() {
        // Records the rendered video and the microphone to an MP4 under the app's external Movies
        // folder. MediaRecorder requires this order: sources, output format, encoders and sizes,
        // output file, prepare, and only then getSurface and start. The surface goes to
        // remoteVideoView through addRecordingSurface before start.
        try {
// 创建保存视频的文件
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File videoDir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WebRTC_Recordings");
            if (!videoDir.exists()) {
                // If the folder cannot be created, nothing starts and isRecording stays false, so
                // the caller does not start the timer.
                if (!videoDir.mkdirs()) {
                    Log.e(TAG, "Failed to create directory");
                    return;
                }
            }

            // 使用标准的 MP4 文件扩展名
            videoFilePath = videoDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";

// 配置 MediaRecorder
            mediaRecorder = new MediaRecorder();
            // Writes a 180-degree rotation into the MP4, which players apply on playback.
            mediaRecorder.setOrientationHint(180);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE); // 使用 SURFACE 模式捕获视频
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 录制麦克风音频

            // 设置输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // 配置视频编码设置
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(4000000); // 4 Mbps
            mediaRecorder.setVideoFrameRate(30); // 30 FPS
            // Uses the size of the last rendered frame. Before any frame has arrived, both values
            // are 0.
            mediaRecorder.setVideoSize(videoWidth, videoHeight);

            // 配置音频编码设置
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(192000); // 192 Kbps
            mediaRecorder.setAudioSamplingRate(48000); // 48 kHz

            // 设置输出文件
            mediaRecorder.setOutputFile(videoFilePath);

            mediaRecorder.prepare();

            // 获取 MediaRecorder 的 Surface 并注入编码器
            Surface recorderSurface = mediaRecorder.getSurface();
            remoteVideoView.addRecordingSurface(recorderSurface, mediaRecorder);

            mediaRecorder.start();
            isRecording = true;

            runOnUiThread(() -> {
                btn_video.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_on, 0, 0);
                btn_video_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_on, 0, 0);
            });

        } catch (IOException | RuntimeException e) {
            // An IOException from prepare lands here, and so do the runtime exceptions the recorder
            // throws without the microphone permission or before a frame has set the video size.
            // The recorder is released and isRecording stays false, so a later stopRecording does
            // nothing; the button is back on start and the timer hidden.
            Log.e(TAG, "录制启动失败: " + e.getMessage());
            e.printStackTrace();
            isRecording = false;
            btn_videoType = false;
            tv_video_time.setVisibility(View.GONE);
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    // 停止录制视频
    private void stopRecording() {
        // Does nothing unless a recording really started. stop finalises the file, the recorder is
        // freed, the surface is detached, and the file is then copied into the gallery and
        // uploaded. If stop throws, the rest is skipped but isRecording still clears, and
        // onDestroy releases the recorder left behind.
        if (mediaRecorder != null && isRecording) {
            try {
                // 停止录制
                mediaRecorder.stop();

                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;

                // 移除 Surface
                remoteVideoView.removeRecordingSurface();

                // 保存到相册
                saveToGallery();

                runOnUiThread(() -> {
                    btn_video.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon4_black, 0, 0);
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
     * Copies the recorded file into the shared video collection, then uploads it. On Android 10
     * and later the row is inserted with IS_PENDING set to 1, so other apps do not see a
     * half-written file, and it is set to 0 after the copy.
     */
    private void saveToGallery() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, "WebRTC Recording");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, as MediaStore expects.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        final ContentResolver resolver = getContentResolver();
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        } else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        // If the insert returns null, both the copy and the upload are skipped.
        Uri uri = resolver.insert(contentUri, values);

        if (uri != null) {
            // Any IOException in the copy or the checks deletes the new row, so no empty or
            // partial entry stays, and skips the upload. A missing file already fails here, when
            // FileInputStream opens it.
            try {
                try (OutputStream outputStream = resolver.openOutputStream(uri);
                     InputStream inputStream = new FileInputStream(videoFilePath)) {
                    // The copy runs in 1 KB chunks until read reports the end of the file.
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

                // 验证文件是否存在且大小不为0
                File f = new File(videoFilePath);
                if (!f.exists()) {
                    throw new IOException("视频文件不存在");
                }
                if (f.length() <= 0) {
                    throw new IOException("视频文件大小为0");
                }
                //上传阿里云
                aliyunOSSUP(videoFilePath, 1);

                runOnUiThread(() -> {
                });

            } catch (IOException e) {
                // 删除不完整的记录
                resolver.delete(uri, null, null);
                Log.e(TAG, "Error saving to gallery: " + e.getMessage());
            }
        }
    }


    /**
     * Adds a microphone track to the current connection, only when factory and peerConnection
     * exist and nothing is being sent yet. The constraints ask for echo cancellation, noise
     * suppression, gain control and a high-pass filter. After the track is added, the device is
     * told to start speaking (type 4).
     */
    private void startSendingAudio() {
        if (factory != null && peerConnection != null && !isSendingAudio) {
// 配置音频源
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

            // 创建音频轨道
            localAudioTrack = factory.createAudioTrack("audio0", audioSource);
            localAudioTrack.setEnabled(true);

            // 将音频轨道添加到PeerConnection
            peerConnection.addTrack(localAudioTrack, Arrays.asList("stream0"));

            isSendingAudio = true;
            Log.d(TAG, "Started sending audio");
            dataSendMessage(null, null, 4);
        }
    }

    /**
     * Tells the device to stop speaking first, even when no track exists. It then disables the
     * track, removes every sender whose track is audio, and disposes the track and its source, so
     * the next start creates new ones.
     */
    private void stopSendingAudio() {
        dataSendMessage(null, null, 5);
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);

            // 从 PeerConnection 中查找并移除对应的 Sender
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() != null && sender.track().kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                    peerConnection.removeTrack(sender);
                }
            }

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
     * Applies the device's SDP answer to the current connection. Only onSetSuccess and
     * onSetFailure apply to a set call; the create callbacks are there because the interface
     * requires them.
     */
    private void setRemoteDescription(String sdpAnswer) {
        Log.d(TAG, "设置远端描述: " + sdpAnswer);
        UploadLogUtils.getInstance().logUploading("设置远端描述: " + sdpAnswer);
// 创建 SessionDescription 对象
        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer);

// 设置远程描述
        // An answer that comes while a retry has no connection belongs to the closed one.
        if (peerConnection == null) return;
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(TAG, "远端描述创建成功.");
                UploadLogUtils.getInstance().logUploading("远端描述创建成功");

            }

            @Override
            public void onSetSuccess() {
                Log.d(TAG, "远程描述设置成功.");
                UploadLogUtils.getInstance().logUploading("远程描述设置成功");
            }

            @Override
            public void onCreateFailure(String s) {
                Log.e(TAG, "创建 SDP Offer 失败: " + s);
            }

            @Override
            public void onSetFailure(String error) {
                Log.e(TAG, "设置远端 SDP 失败: " + error);
            }
        }, sessionDescription);
    }

    /**
     * Builds a fresh connection for each attempt and starts the offer. The factory, EGL context,
     * audio mode and renderer initialisation happen only on the first call and are reused by later
     * attempts, so a retry never initialises the renderer again.
     */
    private void createPeerConnection() {
        // 检查 Activity 状态
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (factory == null) {
            // 初始化音频管理器
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Communication mode with the speaker on, so the device's audio plays from the
            // loudspeaker. onDestroy restores normal mode.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            // This EGL context is shared by the decoder, the encoder and the renderer. In the
            // encoder factory, false and true are the Intel VP8 and H.264 high-profile switches.
            eglBase = EglBase.create();

            // 创建 PeerConnectionFactory
            factory = PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, true))
                    .setOptions(null)
                    .createPeerConnectionFactory();

            remoteVideoView.init(eglBase.getEglBaseContext(), null);
            remoteVideoView.setEnableHardwareScaler(true);
            remoteVideoView.setMirror(false);

        }

// 配置 ICE 服务器
        List<PeerConnection.IceServer> iceServers = Arrays.asList(
                PeerConnection.IceServer.builder(stunUrl).createIceServer(),
                PeerConnection.IceServer.builder(turnUrl)
                        .setUsername(ICE_Username)
                        .setPassword(ICE_Credential)
                        .createIceServer()
        );

        // 创建 PeerConnection 配置
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // STUN is used without credentials; only the TURN entry carries the username and
        // credential. ALL allows host, reflexive and relay candidates. MAXBUNDLE with required
        // RTCP mux puts audio, video and data on one transport. Continual gathering keeps
        // producing candidates after network changes, and each one is published through
        // onIceCandidate.
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // 创建 PeerConnection 对象
        peerConnection = factory.createPeerConnection(rtcConfig, new CustomPeerConnectionObserver());
        // The new connection counts its bytes from zero, so the rate starts again from its first
        // stats sample.
        lastBytesReceived = 0;
        lastTimestamp = 0;

        // 添加音频发送能力
        RtpTransceiver.RtpTransceiverInit audioInit =
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        // Audio is set to send and receive from the start, so a microphone track can join it
        // later. Video only receives.
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, audioInit);

// 视频只接收
        RtpTransceiver.RtpTransceiverInit videoInit =
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoInit);

        // The data channel must exist before createOffer, or the offer would not include it.
        setupDataChannel();

        // 创建并设置 SDP 提供
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // Sets the local description with the same observer, so its onSetSuccess or
                // onSetFailure logs the outcome. The offer is published without waiting for that
                // result.
                peerConnection.setLocalDescription(this, sessionDescription);
                sendOfferToSignalingServer(sessionDescription);
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "Create offer failed: " + error);
            }

            @Override
            public void onSetSuccess() {
                Log.d(TAG, "Set local description success");
            }

            @Override
            public void onSetFailure(String error) {
                Log.e(TAG, "Set local description failed: " + error);
            }
        }, sdpMediaConstraints);

        // 添加帧监听器来获取视频尺寸
        remoteVideoView.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                // Records the frame size and marks the view as showing video. The scale of 1.0
                // delivers full-size bitmaps, whose dimensions startRecording later uses.
                videoWidth = bitmap.getWidth();
                videoHeight = bitmap.getHeight();
                remoteVideoViewVisible = true;
            }
        }, 1.0f);
    }


    /**
     * Creates the ordered channel that the device uses both for commands and for status replies,
     * and parses each text reply. Binary messages are only logged. Text that is not JSON, or a
     * batteryInfo with a level but no status, is caught and logged.
     */
    private void setupDataChannel() {
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        dataChannelInit.ordered = true;
        dataChannel = peerConnection.createDataChannel("realtime-signal", dataChannelInit);

        dataChannel.registerObserver(new DataChannel.Observer() {

            @Override
            public void onStateChange() {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                if (buffer.binary) {
                    Log.d(TAG, "Received binary message.");
                } else {
                    // Reads the remaining bytes and decodes them with the platform default
                    // charset.
                    ByteBuffer data = buffer.data;
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);

                    String text = new String(bytes);
                    try {
                        JSONObject jsonData = new JSONObject(text);

                        // resolution can arrive at the top level, outside msg, and it is what
                        // btn_hd preselects.
                        if (jsonData.has("resolution")) {
                            resolutionType = jsonData.getString("resolution");
                        }

                        if (jsonData.has("msg")) {
                            JSONObject msgObj = jsonData.getJSONObject("msg");

                            // Handle "laser" field
                            if (msgObj.has("laser")) {
                                laser = msgObj.getBoolean("laser");
                            }

                            // Handle "privacyMode" field
                            if (msgObj.has("privacyMode")) {
                                privacyMode = msgObj.getBoolean("privacyMode");
                            }

                            // Observer callbacks run off the UI thread, so every view change here
                            // is posted to mHandler.
                            mHandler.post(() -> btn_pet.setSelected(laser));


                            // The battery values are written into deviceInfo, which the posted
                            // runnable below then reads to pick the icon.
                            if (msgObj.has("batteryInfo")) {
                                JSONObject batteryInfoObj = msgObj.getJSONObject("batteryInfo");
                                if (batteryInfoObj.has("level")) {
                                    int level = batteryInfoObj.getInt("level");
                                    int status = batteryInfoObj.getInt("status");
                                    deviceInfo.setLevel(level);
                                    deviceInfo.setStatus(status);
                                }
                            }

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (privacyMode) {
                                        LLPrivacy.setVisibility(View.VISIBLE);
                                        stopUI();
                                    } else {
                                        LLPrivacy.setVisibility(View.GONE);
                                        startUI();
                                    }

                                    // The icon name is built from the level, so level 3 gives
                                    // battery_icon3. getIdentifier returns 0 when no drawable has
                                    // that name.
                                    String resourceName = "battery_icon" + deviceInfo.getLevel();
                                    int resourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
                                    // 设置图片资源
                                    iv_battery.setImageResource(resourceId);
                                    iv_battery.setVisibility(View.VISIBLE);
                                    // Status 1 replaces the icon with an animated GIF. Status 2 at
                                    // level 4 shows the full-charge icon. Status 0 keeps the level
                                    // icon.
                                    if (deviceInfo.getStatus() == 1) {
                                        iv_battery.setVisibility(View.VISIBLE);
                                        Glide.with(mBaseActivity)
                                                .asGif()
                                                .load(R.drawable.lightning_gif)
                                                .into(iv_battery);
                                    }
                                    else if (deviceInfo.getStatus() == 2 && deviceInfo.getLevel() == 4) {
                                        iv_battery.setImageResource(R.drawable.battery_icon4_charge);
                                    }
                                    else if (deviceInfo.getStatus() == 0) {
                                        int level = deviceInfo.getLevel();
                                    }
                                }
                            });

                            // Log the received message
                            Log.d(TAG, "Resolution: " + resolutionType);

                            // Handle the 'laser' field as needed
                            mHandler.post(() -> {
                                if (laser) {
                                    // Update UI or perform actions based on laser status
                                    btn_pet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon_yes, 0, 0);
                                    btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon_yes, 0, 0);
                                } else {
                                    btn_pet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon, 0, 0);
                                    btn_pet_h.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_icon_white, 0, 0);
                                }
                                if (codDialog != null) {
                                    if (auto_pet_type) {
                                        codDialog.setButtonTextColor("自动逗宠", ContextCompat.getColor(mBaseActivity, R.color.colorPrimary), laser);
                                    } else if (pet_teasing_type) {
                                        codDialog.setButtonTextColor("手动逗宠", ContextCompat.getColor(mBaseActivity, R.color.colorPrimary), laser);
                                    }

                                    // With the laser off, whichever mode was chosen is cleared,
                                    // and both dialog labels turn back to black.
                                    if (!laser) {

                                        if (auto_pet_type) {
                                            auto_pet_type = laser;
                                        }
                                        if (pet_teasing_type) {
                                            pet_teasing_type = laser;
                                        }

                                        codDialog.setButtonTextColor("自动逗宠", Color.BLACK, laser);
                                        codDialog.setButtonTextColor("手动逗宠", Color.BLACK, laser);
                                    }
                                }
                            });


                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse JSON: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onBufferedAmountChange(long previousAmount) {

            }
        });
    }

    // 添加一个发送消息的方法
    private void sendMessage(String message) {
        // Sends text only while the channel is OPEN. Messages sent before the channel opens or
        // after it closes are dropped without notice.
        Log.i(TAG, "sendMessage: " + message);
        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes());
            dataChannel.send(new DataChannel.Buffer(buffer, false));
        }
    }

    // 发送 SDP Offer 到信令服务器
    private void sendOfferToSignalingServer(SessionDescription sessionDescription) {
        // 创建 iceServers 数组
        List<String> iceServerUrls = new ArrayList<>();
        // Publishes the offer to the device topic as a webrtc_signal/offer. The payload also
        // carries the ICE configuration this client uses, a timeout of 5000, the reply topic as
        // source, and randomStr as id. Its userId is the account id and the device id joined by an
        // underscore, so account u1 on device d1 gives u1_d1.
        iceServerUrls.add(stunUrl);
        iceServerUrls.add(turnUrl);

        Map<String, Object> iceServer = new HashMap<>();
        iceServer.put("urls", iceServerUrls);
        iceServer.put("username", ICE_Username);
        iceServer.put("credential", ICE_Credential);

        List<Map<String, Object>> iceServers = new ArrayList<>();
        iceServers.add(iceServer);

        Map<String, Object> configuration = new HashMap<>();
        configuration.put("iceServers", iceServers);

// 创建 constraints 对象
        Map<String, Object> constraints = new HashMap<>();
        constraints.put("video", true);

// 创建 offer 对象
        Map<String, Object> offer = new HashMap<>();
        offer.put("type", "offer");
        offer.put("sdp", sessionDescription.description);

// 创建主对象
        long timestamp = System.currentTimeMillis();
        Map<String, Object> data = new HashMap<>();
        data.put("type", "webrtc_signal");
        data.put("subtype", "offer");
        data.put("timestamp", timestamp);
        data.put("source", "/acmecloud/acmevision/web/" + randomStr);
        data.put("destination", "/acmecloud/acmevision/device/" + deviceInfo.getUsn());
        data.put("constraints", constraints);
        data.put("offer", offer);
        data.put("timeout", 5000);
        data.put("id", randomStr);
        data.put("configuration", configuration);

        data.put("userId", UserManager.getInstance().getCurrentUser().get_id()+"_"+ DeviceUtils.getDeviceId(WebrtcActivity.this));

// 将构建的 data 对象发送到信令服务器
        Log.d(TAG, "Sending SDP Offer: " + data.toString());
        Gson gson = new Gson();
        String jsonPayload = gson.toJson(data);

        MqttUtils mqttUtils = MqttUtils.getInstance(this);
        String topic = "/acmecloud/acmevision/device/" + deviceInfo.getUsn();
        mqttUtils.publish(topic, jsonPayload);

        //上传日志
        UploadLogUtils.getInstance().logUploading("发送Offer" + jsonPayload);
    }


    private void reconnect() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        // 断开连接后尝试重新连接
        createPeerConnection();
    }

    /**
     * Receives the connection's events on the library's own threads. Anything that touches views
     * is posted to mHandler.
     */
    private class CustomPeerConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.d(TAG, "生成了一个新的 ICE 候选地址时: " + iceCandidate.toString());


            // Each local candidate is published with the same id as the offer. The username
            // fragment is taken from the candidate line: in "... typ host ufrag AbCd network-id 1"
            // the pattern captures AbCd. Without a match, an empty string is sent.
            String candidate = iceCandidate.sdp;

            // Regex pattern to extract the value after "ufrag "
            String pattern = "ufrag\\s+(\\S+)"; // Pattern to capture the value after "ufrag"

            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(candidate);

            String ufrag = "";

            if (matcher.find()) {
                ufrag = matcher.group(1); // Extract the matched substring
                Log.d(TAG, "Username fragment: " + ufrag); // Log the result
            } else {
                Log.d(TAG, "No ufrag found");
            }

            Map<String, Object> candidateMap = new HashMap<>();
            candidateMap.put("sdpMid", iceCandidate.sdpMid);
            candidateMap.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidateMap.put("candidate", iceCandidate.sdp);
            candidateMap.put("usernameFragment", ufrag);

            long timestamp = System.currentTimeMillis();
            Map<String, Object> candidateUpload = new HashMap<>();
            candidateUpload.put("type", "webrtc_signal");
            candidateUpload.put("subtype", "candidate");
            candidateUpload.put("timestamp", timestamp);
            candidateUpload.put("source", "/acmecloud/acmevision/web/" + randomStr);
            candidateUpload.put("destination", "/acmecloud/acmevision/device/" + deviceInfo.getUsn());
            candidateUpload.put("candidate", candidateMap);
            candidateUpload.put("id", randomStr);

            Gson gson = new Gson();
            String jsonPayload = gson.toJson(candidateUpload);

            MqttUtils mqttUtils = MqttUtils.getInstance(WebrtcActivity.this);
            String topic = "/acmecloud/acmevision/device/" + deviceInfo.getUsn();
            mqttUtils.publish(topic, jsonPayload);

            //上传日志
            UploadLogUtils.getInstance().logUploading("发送ICE候选地址" + jsonPayload);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        /**
         * Drives the screen from the ICE state. CONNECTED stops the retries, enables the controls,
         * shows the top bar and starts the stats loop. DISCONNECTED disables the controls, shows
         * the spinner and restarts the retry chain, which renews the topic and builds a new
         * connection. FAILED only sets the flag and shows a toast, and COMPLETED and CLOSED change
         * nothing.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // 记录 ICE 连接状态变化
            Log.d(TAG, "ICE连接状态变化: " + iceConnectionState);

            //上传日志
            UploadLogUtils.getInstance().logUploading("ICE连接状态变化" + iceConnectionState);

            // 检查连接状态
            switch (iceConnectionState) {
                case NEW:
                case CHECKING:
                    break;
                case CONNECTED:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopWakeupTimer(); // 统一停止计时器
                            spin_kit.setVisibility(View.GONE);

                            startUI();

                            startCountDownTimer();

                            statsHandler.post(statsRunnable);
                        }
                    });
                    break;
                case DISCONNECTED:
                    // 激活重新尝试连接的机制
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopUI();
                            //重发消息
                            startWakeupTimer();
                            spin_kit.setVisibility(View.VISIBLE);
                        }
                    });

                    break;
                case CLOSED:
                    // 不再继续连接
                    break;
                case COMPLETED:
                    break;
                case FAILED:
                    videoError = true;
                    ToastUtil.ToastCenter(mBaseActivity, "连接失败");
                    break;
            }
        }

        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
            PeerConnection.Observer.super.onStandardizedIceConnectionChange(newState);
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            PeerConnection.Observer.super.onConnectionChange(newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {


        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "ICE 状态变化: " + iceGatheringState);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // 当从远端开始接收媒体流时调用，远端发送过来的媒体流
            handleRemoteStream(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            PeerConnection.Observer.super.onAddTrack(receiver, mediaStreams);
        }

        @Override
        public void onRemoveTrack(RtpReceiver receiver) {
            PeerConnection.Observer.super.onRemoveTrack(receiver);
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            PeerConnection.Observer.super.onTrack(transceiver);
        }

        @Override
        public void onIceCandidateError(IceCandidateErrorEvent event) {
            PeerConnection.Observer.super.onIceCandidateError(event);
        }

        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
            PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {

        }
    }

    /**
     * Attaches the first remote video track to the renderer on the UI thread. The first audio
     * track is kept muted until the user unmutes it.
     */
    private void handleRemoteStream(MediaStream mediaStream) {

        if (mediaStream != null) {
            // 处理视频轨道
            if (!mediaStream.videoTracks.isEmpty()) {
                VideoTrack videoTrack = mediaStream.videoTracks.get(0);
                if (videoTrack != null) {
                    Log.d(TAG, "Adding remote video track to renderer");
                    runOnUiThread(() -> {
                        videoTrack.addSink(remoteVideoView);
                        remoteVideoView.setVisibility(View.VISIBLE);
                    });
                } else {
                    Log.e(TAG, "Remote video track is null");
                }
            } else {
                Log.e(TAG, "No video tracks available in the media stream");
            }
        } else {
            Log.e(TAG, "Media stream is null");
        }

        if (!mediaStream.audioTracks.isEmpty()) {
            remoteAudioTrack = mediaStream.audioTracks.get(0);
            remoteAudioTrack.setEnabled(false);
        } else {
            Log.e(TAG, "No audio tracks available in the media stream");
        }
    }

    private void setupAudioTrack(boolean unmuted) {
        if (remoteAudioTrack != null) {
            if (unmuted) {
                remoteAudioTrack.setEnabled(true); // 取消静音，开启音频
                // setVolume takes a gain from 0 to 10, and 5 is applied each time the audio is
                // turned on.
                remoteAudioTrack.setVolume(5);   // 设置音量
            } else {
                remoteAudioTrack.setEnabled(false); // 静音
            }
        }
    }


    /**
     * Builds a camera_signal for the device and sends it over the data channel. resolutionType is
     * used only for type 1 and msgStr only for type 0. The timestamp goes out as a string, while
     * the MQTT signals carry it as a number.
     */
    public void dataSendMessage(String resolutionType, String msgStr, Integer typeInt) {

        // The display label for auto is mapped back to the value the device expects.
        if ("自动".equals(resolutionType)) {
            resolutionType = "auto";
        }

        long timestamp = new Date().getTime(); // Get current timestamp

        JSONObject data = new JSONObject();
        try {
            // Fields for all cases
            data.put("timestamp", String.valueOf(timestamp));
            data.put("source", "/acmecloud/acmevision/web/" + randomStr);
            data.put("destination", "/acmecloud/acmevision/device/" + deviceInfo.getUsn());
            data.put("type", "camera_signal");
            data.put("id",randomStr);

            // Set fields based on typeInt
            switch (typeInt != null ? typeInt.intValue() : -1) {
                // For example, type 1 with 720p adds subtype resolution and resolution 720p to the
                // common fields. Type 0 carries msgStr as the platform command.
                case 0: // Platform subtype
                    data.put("subtype", "platform");
                    data.put("platform", msgStr); // 摇杆方向指令
                    break;
                case 1: // Resolution subtype
                    data.put("subtype", "resolution");
                    data.put("resolution", resolutionType);
                    break;
                case 2: // Sound subtype (bark)
                    data.put("subtype", "sound");
                    data.put("sound", "bark");
                    break;
                case 3: // Sound subtype (meow)
                    data.put("subtype", "sound");
                    data.put("sound", "meow");
                    break;
                case 4: // Speak subtype (start)
                    data.put("subtype", "speak");
                    data.put("speak", "start");
                    break;
                case 5: // Speak subtype (stop)
                    data.put("subtype", "speak");
                    data.put("speak", "stop");
                    break;
                case 6: // Platform subtype (laser)
                    data.put("subtype", "platform");
                    data.put("platform", "laser");
                    break;
                case 7: // Platform subtype (manualLaser)
                    data.put("subtype", "platform");
                    data.put("platform", "manualLaser");
                    break;
                case 8: // Platform subtype (teasingPets 8)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 8);
                    break;
                case 9: // Platform subtype (teasingPets 9)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 9);
                    break;
                case 10: // Platform subtype (teasingPets 10)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 10);
                    break;
                case 11: // Platform subtype (teasingPets 11)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 11);
                    break;
                case 12: // Platform subtype (teasingPets 12)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 12);
                    break;
                case 13: // Platform subtype (teasingPets 13)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 13);
                    break;
                case 14: // Platform subtype (teasingPets 14)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 14);
                    break;
                case 15: // Platform subtype (teasingPets 15)
                    data.put("subtype", "platform");
                    data.put("teasingPets", 15);
                    break;
                // A null typeInt arrives here as -1 and, like any type outside 0 to 15, sends
                // nothing.
                default:
                    System.out.println("Invalid type");
                    return; // Exit if type is invalid
            }

            // Send the JSON message
            sendMessage(data.toString());

        } catch (JSONException e) {
            // A JSONException is wrapped, so a failure here reaches the caller as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks for microphone and image permission and returns at once when both are granted.
     * Otherwise an explanation dialog comes first, and the system request starts only from its
     * agree button. Cancelling does nothing, so the next button tap asks again. After a permanent
     * denial, the library's permission settings screen is opened.
     */
    void requestMediaPermissions() {
        // 增加状态检查
        if (isFinishing() || isDestroyed()) {
            Log.e("WebrtcActivity", "Activity 正在结束，不再请求权限");
            return;
        }

        List<String> permissions = new ArrayList<>();
        permissions.add(Permission.RECORD_AUDIO);
        permissions.add(Permission.READ_MEDIA_IMAGES);

        if (XXPermissions.isGranted(mBaseActivity, permissions)) {
            return;
        }

        // 先弹窗说明权限用途
        new AlertDialog.Builder(mBaseActivity)
                .setTitle("权限申请说明")
                .setMessage("需要获取您的【麦克风】和【相册】权限，用于语音通话和画面录制功能")
                .setPositiveButton("同意", (dialog, which) -> {
                    // Inside the lambda, this still refers to the activity, so the request runs
                    // against it.
                    XXPermissions.with(this)
                            .permission(permissions)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(@NonNull List<String> permissions, boolean all) {
                                    if (!all) {
                                        ToastUtil.ToastBottow(WebrtcActivity.this, "获取部分权限成功，但部分权限未正常授予");
                                        return;
                                    }
                                    // 权限获取成功
                                }

                                @Override
                                public void onDenied(@NonNull List<String> permissions, boolean never) {
                                    if (never) {
                                        ToastUtil.ToastBottow(WebrtcActivity.this, "被永久拒绝授权，请手动授予");
                                        XXPermissions.startPermissionActivity(WebrtcActivity.this, permissions);
                                    } else {
                                        ToastUtil.ToastBottow(WebrtcActivity.this, "获取权限失败");
                                    }
                                }
                            });
                })
                .setNegativeButton("取消", null)
                .show();
    }


    /**
     * Resizes the video container to the orientation. Landscape takes the full real screen height,
     * including the system bars. Portrait goes back to 200 dp, converted by DisplayUtil.dip2px.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("ScreenRotation", "切换为横屏");
            // 以横屏为例，动态计算高度并赋值
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            // 使用 getRealSize 获取完整屏幕尺寸（包括系统 UI）
            display.getRealSize(size);
            int screenHeight = size.y; // 获取完整屏幕高度
            ViewGroup.LayoutParams layoutParams = rl_surfaceView.getLayoutParams();
            layoutParams.height = screenHeight;
            rl_surfaceView.setLayoutParams(layoutParams);
            rl_surfaceView.invalidate();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("ScreenRotation", "切换为竖屏");
            // 竖屏时恢复固定高度
            ViewGroup.LayoutParams layoutParams = rl_surfaceView.getLayoutParams();
            layoutParams.height = DisplayUtil.dip2px(mBaseActivity, 200);
            rl_surfaceView.setLayoutParams(layoutParams);
            rl_surfaceView.invalidate();
        }
    }

    /**
     * Samples the receive statistics once a second and shows the incoming bit rate. Only the
     * CONNECTED state is sampled; COMPLETED and all other states return early. The first report
     * after a reset only stores its time.
     */
    private void getWebRTCStats() {
        try {

            if (isFinishing() || isDestroyed()) {
                stopStatsTimer();
                return;
            }

            if (peerConnection == null || peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED) {
                return;
            }

            peerConnection.getStats(new RTCStatsCollectorCallback() {
                @Override
                public void onStatsDelivered(RTCStatsReport report) {
                    if (report != null) {
                        // 获取当前时间戳
                        long currentTimestamp = System.currentTimeMillis();

                        // 计算时间差（秒）
                        double timeInterval = (currentTimestamp - lastTimestamp) / 1000.0;

                        if (lastTimestamp == 0) { // 首次调用
                            lastTimestamp = currentTimestamp;
                            return;
                        }

                        // 遍历所有统计项
                        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
                            RTCStats stats = entry.getValue();

                            if ("inbound-rtp".equals(stats.getType())) { // 视频/音频接收统计
                                BigInteger bytesReceived = (BigInteger) stats.getMembers().get("bytesReceived");

                                // For example, 250,000 new bytes over 1.0 s give 2,000,000 bit/s.
                                // The log shows 2.00 Mbps in decimal units, while formatBitrate
                                // shows 2,000,000 / 1,048,576 = 1.91 Mb/s. A count lower than the
                                // baseline is skipped and leaves the baseline unchanged.
                                if (bytesReceived.longValue() >= lastBytesReceived && timeInterval > 0) {
                                    // 计算数据变化量
                                    long bytesDiff = bytesReceived.longValue() - lastBytesReceived;

                                    // 计算实时速率 (bps)
                                    double bitrateBps = (bytesDiff * 8.0) / timeInterval;
                                    double mbps = bitrateBps / 1_000_000.0;

                                    Log.d("WebRTC", String.format("实时速率: %.2f Mbps", mbps));

                                    // 更新UI
                                    String formattedRate = formatBitrate((long) bitrateBps);

                                    runOnUiThread(() -> rate.setText(formattedRate));

                                    // 更新数据
                                    lastBytesReceived = bytesReceived.longValue();
                                }
                            }
                        }

                        // 更新时间戳
                        lastTimestamp = currentTimestamp;
                    } else {
                        Log.e(TAG, "Stats report is null");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "获取 WebRTC 统计信息错误: " + e.getMessage());
        }
    }

    /**
     * Picks the unit by powers of 1024 and prints two decimals. For example, 1500 gives 1.46 Kb/s
     * and 800 gives 800.00 b/s.
     */
    private String formatBitrate(long bitrate) {
        if (bitrate < 1024) {
            return String.format("%.2f b/s", (double) bitrate);
        } else if (bitrate < 1024 * 1024) {
            return String.format("%.2f Kb/s", (double) bitrate / 1024);
        } else if (bitrate < 1024 * 1024 * 1024) {
            return String.format("%.2f Mb/s", (double) bitrate / (1024 * 1024));
        } else {
            return String.format("%.2f Gb/s", (double) bitrate / (1024 * 1024 * 1024));
        }
    }

    /**
     * Tells the device to end the session named by randomStr. It only publishes over MQTT and
     * leaves the local connection to the caller.
     */
    void hangupVideo() {
        long timestamp = System.currentTimeMillis();
        // 创建主对象
        Map<String, Object> data = new HashMap<>();
        data.put("type", "webrtc_signal");
        data.put("subtype", "hangup");
        data.put("id",randomStr);
        data.put("timestamp", timestamp);
        data.put("source", "/acmecloud/acmevision/web/" + randomStr);
        data.put("destination", "/acmecloud/acmevision/device/" + deviceInfo.getUsn());

        Gson gson = new Gson();
        String jsonPayload = gson.toJson(data);

        MqttUtils mqttUtils = MqttUtils.getInstance(this);
        String topic = "/acmecloud/acmevision/device/" + deviceInfo.getUsn();
        mqttUtils.publish(topic, jsonPayload);
    }


    /**
     * Tears down in dependency order. Retries and posted work go first, then the recording,
     * talk-back, the renderer and the data channel. The connection follows after a hangup signal,
     * then the factory, and last the EGL context the renderer and codecs were built on. The audio
     * mode is restored at the end.
     */
    @Override
    protected void onDestroy() {
        // 停止并释放计时器
        stopWakeupTimer();
        // 移除所有回调
        if (handler != null) {
            // Cleared before super, so no queued retry or connection step runs during teardown.
            handler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();

        // 停止并清理 handlerTime
        if (handlerTime != null) {
            handlerTime.removeCallbacksAndMessages(null);
        }

        // 移除所有待处理的 handler 回调
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // 停止录制相关定时器
        if (handlerVideo != null) {
            handlerVideo.removeCallbacksAndMessages(null);
        }

        // 停止视频录制
        stopTimer();
        stopLongPressTimer();
        // A running recording is finalised, saved and uploaded even while the page closes.
        if (isRecording) {
            stopRecording();
        }

        // 释放 MediaRecorder
        if (mediaRecorder != null) {
            // Releases a recorder left behind when stop failed.
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // 停止音频发送
        if (isSendingAudio) {
            stopSendingAudio();
        }

        // 释放音频相关资源
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        // 关闭 WebRTC 连接相关组件
        if (remoteVideoView != null) {
            remoteVideoView.release();
        }

        if (dataChannel != null) {
            dataChannel.close();
            dataChannel = null;
        }

        // 关闭 peer connection
        if (peerConnection != null) {
            // The hangup goes out only while a connection still exists.
            hangupVideo();
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }

        // 释放 PeerConnectionFactory
        if (factory != null) {
            factory.dispose();
            factory = null;
        }

        // 释放 EGL 资源
        if (eglBase != null) {
            // Released after the renderer and the factory, which were created on this context.
            eglBase.release();
            eglBase = null;
        }

        // 重置音频模式
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

        // 释放 Dialog
        if (codDialog != null && codDialog.isShowing()) {
            codDialog.dismiss();
            codDialog = null;
        }

        // 释放 countDownTimer
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
