package com.garratix.rn.home;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import base.BaseActivity;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.signer.SignVersion;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.StsResponse;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.UmamiUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import tool.DisplayUtil;
import tool.ToastUtil;
import tool.UploadLogUtils;

@UmamiUrl("/pixelbot/device/streaming")
public class L1WebrtcActivity extends BaseActivity {

    private SpinKitView spin_kit;
    private PeerConnection peerConnection;
    private PeerConnectionFactory factory;
    private MqttUtils mqttUtils;
    private EglBase eglBase;
    private CustomSurfaceViewRenderer remoteVideoView;
    private DeviceInfoBean deviceInfo;
    private String randomStr;
    private Handler statsHandler;
    private Runnable statsRunnable;
    private OSSClient ossClient;
    private RelativeLayout rl_surfaceView, rl_surfaceView2;
    private Button btn_full;
    private boolean remoteVideoViewVisible = false;

    /**
     * Fetches fresh STS credentials and builds a new OSSClient for every upload. type 1 uploads
     * the file at path as an .mp4 and type 2 uploads imageUri as a .jpg. Any other type, or a null
     * for the chosen source, ends in an error toast, and every outcome is reported on the UI
     * thread.
     */
    private void aliyunOSSUP(String path, int type, Uri imageUri) {
        // 获取STS凭证
        NetworkManager.getInstance().get("web/ipc/saas/gallery/v1/sts", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // 解析STS响应
                    StsResponse stsResponse = new Gson().fromJson(response, StsResponse.class);
                    // A missing response, data or credentials object throws here. The outer catch
                    // then logs it and shows a "上传失败" toast, so no upload starts.
                    if (stsResponse == null || stsResponse.getData() == null || stsResponse.getData().getCredentials() == null) {
                        throw new Exception("获取 STS 凭证失败");
                    }

                    String accessKeyId = stsResponse.getData().getCredentials().getAccessKeyId();
                    String accessKeySecret = stsResponse.getData().getCredentials().getAccessKeySecret();
                    String securityToken = stsResponse.getData().getCredentials().getSecurityToken();
                    stsResponse.getData().getCredentials().getExpiration();

                    // 初始化OSS客户端
                    OSSStsTokenCredentialProvider ossStsTokenCredentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

                    ClientConfiguration conf = new ClientConfiguration();
                    conf.setSignVersion(SignVersion.V4);

                    ossClient = new OSSClient(mBaseActivity, "https://oss-cn-shanghai.aliyuncs.com", ossStsTokenCredentialProvider);

                    // 获取用户ID
                    String userId = UserManager.getInstance().getCurrentUser().get_id();
                    // The millisecond timestamp keeps object keys unique per user. For example,
                    // user "u1" at 1234567890123 gives
                    // "gallery/u1/1234567890123-video-record.mp4".
                    long timestamp = System.currentTimeMillis();

                    try {
                        PutObjectRequest put;
                        String objectKey;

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
                            // Progress is logged as a whole percentage, e.g. 512 of 2048 bytes
                            // logs 25%.
                            Log.d("OSS", String.format("上传进度: %d%%", (int) (currentSize * 100 / totalSize)));
                            runOnUiThread(() -> {
                            });
                        });

                        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                Log.d("OSS", "上传成功: " + objectKey);
                                runOnUiThread(() -> {
                                    String message = type == 1 ? "视频上传成功" : "图片上传成功";
                                    Toast.makeText(mBaseActivity, message, Toast.LENGTH_SHORT).show();
                                });
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                // When both exceptions are present, both messages are appended,
                                // giving "上传失败: <client>: <service>".
                                StringBuilder errorMessage = new StringBuilder("上传失败");
                                if (clientExcepion != null) {
                                    errorMessage.append(": ").append(clientExcepion.getMessage());
                                    Log.e("OSS", "客户端异常: " + clientExcepion.getMessage());
                                }
                                if (serviceException != null) {
                                    errorMessage.append(": ").append(serviceException.getMessage());
                                    Log.e("OSS", "服务端异常: " + serviceException.getMessage());
                                }
                                // Copied into a final local so the UI-thread lambda can capture
                                // it.
                                String finalErrorMessage = errorMessage.toString();
                                runOnUiThread(() -> {
                                    Toast.makeText(mBaseActivity, finalErrorMessage, Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.e("OSS", "准备上传文件失败: " + e.getMessage());
                        // Rethrown so the outer catch shows the single failure toast.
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
        File picturesDir;
        // From Android 10 the image goes to the app-specific Pictures/pkb folder, which needs no
        // storage permission. Older versions write to the public Pictures/pkb folder.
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
        // An existing file with the same name is deleted first, so a repeated name replaces the
        // old image.
        if (imageFile.exists()) {
            imageFile.delete();
        }

        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            Log.d("WebRTCExample", "图片保存成功: " + imageFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("WebRTCExample", "本地存储图片失败: " + e.getMessage());
        }
        // The File is returned even when writing failed, so it may be missing or incomplete at
        // that point.
        return imageFile;
    }


    /**
     * 申请权限
     */
    void XXPermissions() {
        // 检查Activity状态
        if (isFinishing() || isDestroyed()) {
            // Showing a dialog on a finishing or destroyed activity would fail, so the request is
            // skipped.
            Log.e("WebrtcActivity", "Activity 正在结束，不再请求权限");
            return;
        }

        List<String> permissionList = new ArrayList<>();
        permissionList.add("android.permission.RECORD_AUDIO");
        permissionList.add("android.permission.READ_MEDIA_IMAGES");

        // The explanatory dialog appears only if some permission is not yet granted. The system
        // request starts only after the user taps "同意", and "取消" just closes the dialog.
        if (!XXPermissions.isGranted(mBaseActivity, permissionList)) {
            new AlertDialog.Builder(mBaseActivity)
                    .setTitle("权限申请说明")
                    .setMessage("需要获取您的【麦克风】和【相册】权限，用于语音通话和画面录制功能")
                    .setPositiveButton("同意", (dialog, which) -> XXPermissions.with(this)
                            .permission(permissionList)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    if (all) {
                                        // 所有权限都已授予
                                    } else {
                                        ToastUtil.ToastBottow(mBaseActivity, "获取部分权限成功，但部分权限未正常授予");
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    // never is true when the user chose not to be asked again, so
                                    // only the system settings page can grant the permission now.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In landscape, the active container takes the full real display height, which includes
        // system bars because getRealSize is used. btn_full selected means rl_surfaceView is
        // active, otherwise rl_surfaceView2.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("ScreenRotation", "切换为横屏");
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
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
            // Back in portrait, both containers are reset to a fixed height of 200dp.
            ViewGroup.LayoutParams layoutParams = rl_surfaceView.getLayoutParams();
            layoutParams.height = DisplayUtil.dip2px(mBaseActivity, 200);
            rl_surfaceView.setLayoutParams(layoutParams);
            rl_surfaceView.invalidate();
            rl_surfaceView2.setLayoutParams(layoutParams);
            rl_surfaceView2.invalidate();
        }
    }


    //唤醒设备
    private void wakeupDevice(DeviceInfoBean deviceInfoBean) {
        long timestamp = System.currentTimeMillis();

        // Wakeup message on the device's own topic, carrying the current auth token and a
        // millisecond timestamp.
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


    void hangupVideo() {
        long timestamp = System.currentTimeMillis();

        // Uses the same id, source and destination shape as the candidate messages, so randomStr
        // must still hold the value used for this session.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Order matters: pending posts are cleared before the peer connection goes away, so no
        // queued ICE runnable touches views or timers afterwards.
        hangupVideo();
        // 停止并清理WakeupTimer
        stopWakeupTimer();
        // A null token removes every pending callback and message, including the runnables posted
        // from ICE state changes.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // Cleared after mHandler, so no further stats poll is scheduled.
        if (statsHandler != null) {
            statsHandler.removeCallbacksAndMessages(null);
            statsHandler = null;
        }
        // 先关闭并释放 PeerConnection，再释放 Factory
        if (peerConnection != null) {
            // close and dispose each sit in their own try, so a failing close still lets dispose
            // run. The field is then nulled, so a second pass skips this block.
            try {
                peerConnection.close();
            } catch (Exception e) {
                Log.w("WebRTCExample", "peerConnection close failed: " + e.getMessage());
            }
            try {
                peerConnection.dispose();
            } catch (Exception e) {
                Log.w("WebRTCExample", "peerConnection dispose failed: " + e.getMessage());
            }
            peerConnection = null;
        }
        // The factory is disposed only after the connection built from it is gone. eglBase is
        // released last, after everything created on top of it.
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }


    /**
     * Receives PeerConnection events on a WebRTC thread, not the main thread. Local ICE candidates
     * are relayed to the device over MQTT, and ICE state changes drive the UI through mHandler.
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

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Log.d("WebRTCExample", "生成了一个新的 ICE 候选地址时: " + candidate.toString());

            // 使用正则表达式解析 SDP 候选地址字符串
            String candidateSdp = candidate.sdp;

            // 查找 "ufrag "
            String usernameFragment = "";
            // Takes the token after "ufrag" in the candidate line. For example, "... typ host
            // ufrag abcd network-id 1" yields "abcd". If there is none, an empty string is sent.
            Pattern ufragPattern = Pattern.compile("ufrag\\s+(\\S+)");
            Matcher matcher = ufragPattern.matcher(candidateSdp);

            if (matcher.find()) {
                usernameFragment = matcher.group(1);
                Log.d("WebRTCExample", "Username fragment: " + usernameFragment);
            } else {
                Log.d("WebRTCExample", "No ufrag found");
            }

            // Same field names as a standard RTCIceCandidate init object: sdpMid, sdpMLineIndex,
            // candidate and usernameFragment.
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

            // Each candidate is published as soon as it is gathered (trickle ICE), on the same
            // device topic named in destination.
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
            Log.d("WebRTCExample", "ICE连接状态变化: " + newState);
            UploadLogUtils.getInstance().logUploading("ICE连接状态变化" + newState);

            switch (newState) {
                // Still negotiating, so the spinner stays and nothing changes.
                case NEW:
                case CHECKING:
                    break;
                case CONNECTED:
                    // ICE连接成功建立并可以开始传输数据
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The post may run after the activity started finishing or after the
                            // renderer is gone. In that case nothing is shown and no timers are
                            // started.
                            if (isFinishing() || isDestroyed() || remoteVideoView == null) {
                                return;
                            }
                            // Stopping the wakeup retries here ends the loop that DISCONNECTED
                            // starts.
                            stopWakeupTimer();  // 停止计时器
                            remoteVideoViewVisible = true;  // 设置可见状态
                            spin_kit.setVisibility(View.GONE);
                            startUI();
                            startCountDownTimer();  // 开始倒计时
                            // 启动统计信息轮询
                            if (statsHandler != null) {
                                // First stats poll runs one second after connecting, and only if
                                // onDestroy has not yet cleared statsHandler.
                                statsHandler.postDelayed(statsRunnable, 1000);
                            }
                        }
                    });
                    break;
                case COMPLETED:
                    // 所有ICE候选项都已检查完毕，并且找到了最佳的候选对
                    break;
                // Only the spinner is shown here. Unlike DISCONNECTED, the UI is not stopped and
                // no wakeup timer is restarted.
                case FAILED:
                    // 所有可能的候选对已经测试过，但没有找到可用的连接
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            spin_kit.setVisibility(View.VISIBLE);
                        }
                    });
                    Log.e("WebRTCExample", "ICE连接失败了>>>>>>>");
                    break;
                case DISCONNECTED:
                    // On a drop, the video UI stops, periodic wakeups resume until CONNECTED stops
                    // them again, and the spinner returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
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
            // Remote media is attached through handleRemoteStream.
            handleRemoteStream(stream);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {

        }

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
