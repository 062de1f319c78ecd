package com.garratix.rn.home;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.core.content.ContextCompat;

import base.BaseActivity;
import com.bumptech.glide.Glide;
import com.garratix.rn.R;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.utils.UmamiUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import tool.ToastUtil;

@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity  {

    private LinearLayout LLPrivacy;
    private Button btn_recharge;
    private DeviceInfoBean deviceInfo;
    private ImageView iv_battery;
    private String resolutionTyoe;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private EglBase eglBase;
    private CustomSurfaceViewRenderer remoteVideoView,remoteVideoView2;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private boolean isSendingAudio = false;
    private boolean remoteVideoViewVisible = false;
    private boolean privacyMode = false; // 隐私模式开关
    private int backcharge = 0; // 回充状态
    private int videoWidth = 0;
    private int videoHeight = 0;

    private void saveToGallery(String videoPath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, "WebRTC Recording");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date())  + ".mp4");

        ContentResolver resolver = getContentResolver();
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // On Q and later the entry stays pending and hidden until IS_PENDING is set back to 0
            // after the copy. A failed copy deletes it in the catch block.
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
                    // An empty source file copies nothing. It then fails the size check below,
                    // which removes the gallery entry and skips the upload.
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
                // This check runs after the copy. A missing file has already failed in
                // FileInputStream with an IOException and ended up in the same catch block.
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
                Log.e("WebRTCExample", "Error saving to gallery: " + e.getMessage());
            }
        }
    }

    private void startSendingAudio() {
        // Repeated calls add no second track. It also does nothing until both the factory and the
        // connection exist.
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
        Log.d("WebRTCExample", "Started sending audio");

        // Code 4 is sent only after the track has been added; stopSendingAudio sends code 5 before
        // it tears anything down.
        dataSendMessage(null, null, 4, null);
    }

    private void stopSendingAudio() {
        // Code 5 is sent even when no audio is being sent. isSendingAudio is reset only when a
        // local track exists.
        dataSendMessage(null, null, 5, null);
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);

            // 通过遍历所有发送者来找到音轨并移除
            List<RtpSender> senders = peerConnection.getSenders();
            // Every sender that holds an audio track is cleared, not just the one created in
            // startSendingAudio. The track is removed from its senders before it is disposed.
            for (RtpSender sender : senders) {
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
            Log.d("WebRTCExample", "Stopped sending audio");
        }
    }

    private void setRemoteDescription(String sdp) {
        Log.d("WebRTCExample", "设置远端描述: " + sdp);
        // The remote SDP is always taken as an ANSWER because this side creates the offer in
        // createPeerConnection.
        SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d("WebRTCExample", "远端描述创建成功.");
            }

            @Override
            public void onSetSuccess() {
                Log.d("WebRTCExample", "远程描述设置成功.");
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e("WebRTCExample", "设置远端会话描述错误: " + error);
            }

            @Override
            public void onSetFailure(String error) {
                Log.e("WebRTCExample", "设置远端会话描述错误: " + error);
            }
        }, remoteSdp);
    }

    private void createPeerConnection() {
        if (isFinishing() || isDestroyed()) {
            Log.w("WebRTCExample", "Activity is finishing or destroyed, skipping createPeerConnection");
            return;
        }
        // The factory, EGL context and both renderers are set up only once; later calls reuse them
        // and only build a new PeerConnection. The renderers must be initialised with the same EGL
        // context as the decoder factory.
        if (factory == null) {
            // 设置通话模式并打开扬声器
            AudioManager audioManager = (AudioManager)

                    getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            // 在创建 PeerConnectionFactory 之前确保 EGL 环境已初始化
            eglBase = EglBase.create();
            factory = PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, true))
                    .setOptions(null)
                    .createPeerConnectionFactory();

            remoteVideoView.init(eglBase.getEglBaseContext(), null);
            remoteVideoView.setEnableHardwareScaler(true);
            remoteVideoView.setMirror(false);

            remoteVideoView2.init(eglBase.getEglBaseContext(), null);
            remoteVideoView2.setEnableHardwareScaler(true);
        }

        List<PeerConnection.IceServer> iceServers = Arrays.asList(PeerConnection.IceServer.builder(stunUrl).createIceServer(), PeerConnection.IceServer.builder(turnUrl).setUsername(ICE_Username).setPassword(ICE_Credential).createIceServer());

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // MAXBUNDLE together with RtcpMuxPolicy.REQUIRE carries all media and RTCP over a single
        // transport.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Keeps gathering candidates after the first round, so network changes can produce new
        // ones.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = factory.createPeerConnection(rtcConfig, new CustomPeerConnectionObserver());

        RtpTransceiver.RtpTransceiverInit audioTransceiverInit = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);

        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, audioTransceiverInit);

        // Transceivers are added in a fixed order (audio, then two video), which sets the order of
        // media sections in the offer, and the answer passed to setRemoteDescription has to follow
        // it. Audio is SEND_RECV so a local track can later be attached to it; both video
        // transceivers only receive.
        RtpTransceiver.RtpTransceiverInit videoTransceiverInit = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);

        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoTransceiverInit);

        RtpTransceiver.RtpTransceiverInit videoTransceiverInit2 = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);

        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoTransceiverInit2);

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        // setupDataChannel
        setupDataChannel();

        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // The same observer is passed to setLocalDescription, so onSetSuccess and
                // onSetFailure below report the local description. The offer is sent right after
                // this call, without waiting for that result.
                peerConnection.setLocalDescription(this, sessionDescription);
                sendOfferToSignalingServer(sessionDescription);
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e("WebRTCExample", "Create offer failed: " + error);
            }

            @Override
            public void onSetSuccess() {
                Log.d("WebRTCExample", "设置本地描述成功");
            }

            @Override
            public void onSetFailure(String error) {
                Log.e("WebRTCExample", "设置本地描述失败: " + error);
            }
        }, constraints);

        // 记录远端视频帧的尺寸，并标记远端视频已显示
        remoteVideoView.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                videoWidth = bitmap.getWidth();
                videoHeight = bitmap.getHeight();
                remoteVideoViewVisible = true;
            }
        },1f);
    }

    /**
     * Field initialisers run at construction, so these values are set before createPeerConnection
     * reads them, even though they are declared after it.
     */
    private String stunUrl = "stun:203.0.113.10:3478";
    private String turnUrl = "turn:203.0.113.10:3478";
    private String ICE_Username = "YOUR_ICE_USERNAME";
    private String ICE_Credential = "YOUR_ICE_CREDENTIAL";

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
                    Log.d("WebRTCExample", "Received binary message.");
                } else {
                    ByteBuffer data = buffer.data;
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    // The bytes are decoded with the platform default charset.
                    String message = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        Log.d("WebRTCExample", "Received JSON: " + jsonObject.toString(2));
                        if (jsonObject.has("resolution")) {
                            resolutionTyoe = jsonObject.getString("resolution");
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
                                    // If "level" is present without "status", getInt throws before
                                    // either value is stored. The catch then also skips the UI
                                    // update and the backcharge handling further down.
                                    int status = batteryInfo.getInt("status");
                                    deviceInfo.setLevel(level);
                                    deviceInfo.setStatus(status);
                                }
                            }

                            // onMessage runs on a WebRTC thread, so views are only touched through
                            // mHandler or runOnUiThread. The Runnable reads privacyMode and
                            // deviceInfo when it runs, not when it is posted. It runs for every
                            // message that has "msg", even without battery data.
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
                                    // The icon name is built from the level, so level 3 looks up
                                    // battery_icon3. If no drawable has that name, getIdentifier
                                    // returns 0.
                                    int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
                                    iv_battery.setImageResource(resId);
                                    iv_battery.setVisibility(View.VISIBLE);

                                    // Status 1 puts the animated lightning GIF over the level
                                    // icon. Status 2 changes the icon only at level 4.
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
                                // Values 0 and 1 set the idle and active button state. Values 3 to
                                // 6 show a failure toast and reset the button. Any other value is
                                // stored but leaves the UI unchanged.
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
                                            // Inside this guard the toggle always ends with the
                                            // button selected. In the failure cases below it
                                            // always ends unselected.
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
                        Log.e("WebRTCExample", "Failed to parse JSON: " + e.getMessage());
                    }
                }
            }
        });
    }
    
}
