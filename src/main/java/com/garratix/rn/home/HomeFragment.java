/*
 * Runs the home screen: a pull-to-refresh RecyclerView whose adapter is built from the banner
 * URLs, the device list and the latest notification messages, all kept current by HTTP calls and
 * MQTT messages. Pull-to-refresh and a network-restored broadcast both call requestUserMsg, which
 * stores the user and then calls requestDeviceMessage and requestDeviceList. A non-empty device
 * list gives each device a fresh random key, then triggers battery reads, signed preview URLs, the
 * 30-second sleep/online poll and the MQTT subscriptions. The MQTT callback installed by initData
 * routes online and battery replies back to list entries by matching the topic against each
 * device's usn or random key. Battery, online, sleep and image changes set fields on an entry in
 * place and post refreshItem for its index, while onStart/onStop run the poll only when devices
 * are listed.
 */
package com.garratix.rn.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseLazyFragment;
import base.StartWebViewActivity;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.signer.SignVersion;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialogx.impl.ActivityLifecycleImpl;
import com.garratix.rn.R;
import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.device.binding.BindingStep1Activity;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.DeviceManager;
import com.garratix.rn.home.bean.DeviceResponse;
import com.garratix.rn.home.bean.MsgList;
import com.garratix.rn.home.bean.MsgResponseData;
import com.garratix.rn.home.bean.Payload;
import com.garratix.rn.home.bean.StsResponse;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.UmamiClient;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xujiaji.happybubble.BubbleDialog;
import com.youth.banner.Banner;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tool.LogUtil;
import tool.RandomUtils;
import tool.ToastUtil;
import tool.UploadLogUtils;

/**
 * mRootView and mBaseActivity come from BaseLazyFragment. onCreateView keeps mRootView, so one
 * fragment instance inflates its layout and runs initView at most once, while the adapter is
 * rebuilt each time a view is handed out.
 */
public class HomeFragment extends BaseLazyFragment implements View.OnClickListener {
    public static List<DeviceInfoBean> deviceInfoBeanList = new ArrayList<>();
    private List<Integer> images = new ArrayList<>(); // 存储轮播图的资源 ID
    private Handler mHandler = new Handler();

    private BroadcastReceiver networkReceiver;       // 网络变化监听器
    private BroadcastReceiver loginReceiver;         // 登录状态监听器（预留）

    List<String> bannerlist = new ArrayList<>();

    List<DeviceInfoBean> newDevices;
    /**
     * Starts as the list DeviceManager returns. initView and requestDeviceList clear and refill it
     * in place, but onResume and loadCache assign a new reference, and each adapter is built from
     * whatever object the field holds at that moment.
     */
    List<DeviceInfoBean> availableDevices = DeviceManager.getInstance().getDeviceList();
    /**
     * Holds the notification messages shown under the devices. requestDeviceMessage clears and
     * refills it (without backChargeEvent entries), and aliyunOSSMsg writes a signed image URL
     * into each entry and refreshes that row.
     */
    List<MsgList> listItems = new ArrayList<>();

    private boolean activityStart = false;
    private ListView homeListView;

    private boolean isAppInForeground = false;
    private AuthManager authManager;
    private UmamiClient umamiClient = new UmamiClient();
    private ListView dev_list;                 // 设备列表视图
    private HomeRecyclerViewAdapter adapter;   // 设备列表适配器
    private TextView tvName;                   // 用户名显示文本
    private ImageView imgAdd;                  // 添加设备按钮
    private RecyclerView homeRecyclerView;     // 首页设备列表
    private Banner banner;                     // 轮播图组件
    private WebView webView;
    private String TAG = "HomeFragment";
    private LinearLayout llTop;                // 顶部布局
    /**
     * Only one Timer is kept: startTimer cancels any existing one before creating a new one, and
     * stopTimer cancels it and sets the field to null.
     */
    private Timer timer;
    private TimerTask timerTask;
    private OSSClient ossClient;         // 阿里云 OSS 客户端
    private MqttUtils mqttUtils;          // MQTT 工具类
    private CacheManager cacheManager;    // 缓存管理器
    /**
     * Counter for increaseAndCheck, changed only while holding lock so completions from different
     * callback threads are counted one at a time.
     */
    private int requestCount = 0;
    private final Object lock = new Object(); // 同步锁
    private void onAppForeground() {
        if (isAdded() || getActivity() != null) {
            availableDevices.size();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (availableDevices.size() > 0) {
            startTimer();
            activityStart = true;
            mqttUtils.customUnsubscribeAll();
            subscribeDevices(availableDevices, 0);

            // Installed after the direct subscribe, so a later reconnect subscribes the same
            // devices again instead of leaving them without topics.
            mqttUtils.setConnectCallback(new MqttUtils.ConnectCallback() {
                @Override
                public void onConnectSuccess() {
                    LogUtil.e("连接成功首页》》》》");
                    subscribeDevices(availableDevices, 0);
                }

                @Override
                public void onConnectFailure(String err) {
                }
            });
            requestDeviceMessage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (availableDevices.size() > 0) {
            stopTimer();
            activityStart = false;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded() || getActivity() == null) {
            return;
        }
        if (DeviceManager.getInstance().getDeviceList() != null) {
            availableDevices = DeviceManager.getInstance().getDeviceList();
            if (adapter != null && availableDevices.size() > 0) {
                adapter.notifyData(availableDevices, listItems);
                // 触发 RecyclerView 重新布局
                homeRecyclerView.scrollBy(0, 1);
                // Scrolling back by the same pixel leaves the visible position where it was; only
                // the layout pass from the first scroll is wanted.
                homeRecyclerView.scrollBy(0, -1);

            }
        }


        if (mqttUtils != null) {
            initData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void actResume() {
        onAppForeground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // authManager is fetched on every call; wakeupDevice reads its token for each published
        // wakeup message.
        authManager = AuthManager.getInstance();
        // The root view is inflated and initialised only once. initView, and so the banners and
        // click listeners, is not run again when the view is reused; only the adapter is.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.home_fragment, null, false);
            // Lets the content draw under the system bars; the top bar is then padded by the
            // status bar height in initView so it is not covered.
            EdgeToEdge.enable(requireActivity());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requireActivity().getWindow().getInsetsController().setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
            // Runs on every API level; below Android R this deprecated flag alone asks for dark
            // status-bar icons over the light background.
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // Obtained before initView and before onViewCreated runs initData, which calls
            // setMessageCallback on it without a null check.
            mqttUtils = MqttUtils.getInstance(getmContext());
            initView();


        } else {
            // A View can have only one parent; adding the reused root while it is still attached
            // to the old container would throw IllegalStateException.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
            // onDestroyView took the adapter off the list, so the reused view gets a new one.
            adapter = new HomeRecyclerViewAdapter(requireActivity(), bannerlist, availableDevices, listItems);
            homeRecyclerView.setAdapter(adapter);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after each onCreateView, so the MQTT callback and the network receiver are set up
        // per view, matching the unregister in onDestroyView.
        super.onViewCreated(view, savedInstanceState);

        // 检查Context是否可用
        if (requireContext() != null) {
            initData();
            // Registering the receiver here pairs each registration with the unregister in
            // onDestroyView for the same view.
            initCache();

        }

    }

    /**
     * The application context outlives the fragment, so the OSS clients and the MqttUtils
     * singleton built with it do not keep the activity alive.
     */
    private Context getmContext() {
        return ALiApplication.getContext();
    }

    private int getStatusBarHeight() {
        // Looks up the platform dimension by name; if the resource id is 0 (not found) the result
        // stays 0 and the top bar gets no extra padding.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void initView() {
        tvName = mRootView.findViewById(R.id.tv_name);
        imgAdd = mRootView.findViewById(R.id.img_add);
        RefreshLayout refreshLayout = mRootView.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(mBaseActivity));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The header closes after a 2000 ms delay regardless of when the requests below
                // finish; the requests report back through their own callbacks.
                refreshLayout.finishRefresh(2000);
                //点击刷新，刷新用户信息和设备列表
                requestUserMsg();

            }
        });

        homeRecyclerView = mRootView.findViewById(R.id.recyclerView);
        // Without an item animator, the many single-row refreshItem calls redraw rows in place
        // instead of playing change animations.
        homeRecyclerView.setItemAnimator(null);
        llTop = mRootView.findViewById(R.id.ll_top);
        int statusBarHeight = getStatusBarHeight();
        llTop.setPadding(0, statusBarHeight, 0, 0);
        // Fixed banner list; loadCache replaces it only when the cached banner list is non-empty,
        // and saveCache stores it only when this list is non-empty.
        bannerlist.add("https://images.example/app_banner_1212.jpg");
        bannerlist.add("https://images.example/app_banner_01.jpg");
        bannerlist.add("https://images-accelerate.example/app_banner_2.jpg");

        homeRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        homeRecyclerView.setHasFixedSize(true);
        availableDevices.clear();
        listItems.clear();
        adapter = new HomeRecyclerViewAdapter(requireActivity(), bannerlist, availableDevices, listItems);
        homeRecyclerView.setAdapter(adapter);
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bubble dialog is anchored under the add button and offers two actions that
                // are told apart only by the label text passed back.
                CustomOperateDialog codDialog = (CustomOperateDialog) new CustomOperateDialog(requireContext()).setPosition(BubbleDialog.Position.BOTTOM).setClickedView(imgAdd);
                codDialog.setClickListener(new CustomOperateDialog.OnClickCustomButtonListener() {
                    @Override
                    public void onClick(String customMsg) {
                        codDialog.cancel();
                        // An exact match on the add-device label goes to the binding flow; any
                        // other label falls through to the QR scan path.
                        if (customMsg.equals("添加设备")) {
                            explainBindingPermissions();
                        } else {
                            requestScanPermission();
                        }
                    }
                });
                codDialog.show();
            }
        });
    }




    /**
     * Called after initData in onViewCreated; saveCache can also create the manager itself when
     * this has not run yet.
     */
    private void initCache() {
        cacheManager = CacheManager.getInstance(requireContext());
        registerNetworkReceiver(); // 初始化网络监听
    }

    /**
     * 注册网络变化广播接收器
     * 监听 CONNECTIVITY_CHANGE 广播，处理无网络/网络恢复
     */
    private void registerNetworkReceiver() {
        // Reacts only to CONNECTIVITY_ACTION. When the network is up it runs the full refresh
        // chain starting at requestUserMsg; when it is down it shows a toast and leaves the lists
        // as they are.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    if (NetworkUtils.isNetworkAvailable(context)) {

                        requestUserMsg();
                        //有网时请求远程数据,刷新用户信息
                    } else {
                        ToastUtil.ToastCenter(requireContext(), "手机网络异常,请检查手机网络~");
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        requireActivity().registerReceiver(networkReceiver, filter);
    }

    //加载本地缓存数据
    private void loadCache() {
        availableDevices = cacheManager.getDeviceListCache();
        listItems = cacheManager.getMsgListCache();

        // 获取轮播图缓存
        List<String> bannerCache = cacheManager.getBannerListCache();
        if (!bannerCache.isEmpty()) {
            bannerlist.clear();
            bannerlist.addAll(bannerCache);
        }

        // 更新UI
        if (!availableDevices.isEmpty() || !listItems.isEmpty()) {
            updateUIWithCache();
        }
    }

    private void updateUIWithCache() {
        // Returns early when detached; otherwise posts the rebuild so it runs on the main thread
        // even if called from a callback thread.
        if (!isAdded() || getActivity() == null) return;
        // 确保在主线程执行UI操作
        mHandler.post(() -> {
            homeRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
            homeRecyclerView.setHasFixedSize(true);
            // A new adapter is needed because loadCache replaced the list references that the
            // previous adapter was built with.
            adapter = new HomeRecyclerViewAdapter(requireActivity(), bannerlist, availableDevices, listItems);
            homeRecyclerView.setAdapter(adapter);

        });
    }

    //保存数据到到本地
    private void saveCache() {
        // Tries once more to obtain the manager before giving up, so a call before initCache still
        // saves. Each part is stored only when present: lists when non-null, banners when
        // non-empty.
        if (cacheManager == null) {
            cacheManager = CacheManager.getInstance(requireContext());
            Log.i(TAG, "cacheManage need reload.");
        }
        if (cacheManager == null) {
            Log.e(TAG, "cacheManager is null");
            return;
        }

        if (availableDevices != null) {
            cacheManager.saveDeviceListCache(availableDevices);

        }
        if (listItems != null) {
            cacheManager.saveMsgListCache(listItems);

        }

        if (!bannerlist.isEmpty()) {
            cacheManager.saveBannerListCache(bannerlist);
        }
    }


    void requestScanPermission() {
        // Needs both camera and READ_MEDIA_IMAGES. If both are already granted the scanner opens
        // directly; otherwise an explanation dialog comes first and the system request runs only
        // after the user agrees.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        if (XXPermissions.isGranted(mBaseActivity, permissions)) {
            startQrScan();
        } else {
            new AlertDialog.Builder(mBaseActivity)
                    .setTitle("权限申请说明")
                    .setMessage("需要获取您的【相机】和【相册】权限，用于扫码分享和转移设备")
                    .setPositiveButton("同意", (di, w) -> {
                        XXPermissions.with(this)
                                .permission(permissions)  // 直接传入列表
                                .request(new OnPermissionCallback() {
                                    @Override
                                    public void onGranted(List<String> permissions, boolean allGranted) {
                                        // allGranted is false when only part of the list was
                                        // granted; in that case the scanner is not opened.
                                        if (allGranted) {
                                            startQrScan();
                                        } else {
                                            Toast.makeText(ActivityLifecycleImpl.getApplicationContext(), "未完全授权，无法继续", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                        // When the user chose not to be asked again, the
                                        // permission settings page is opened for the denied
                                        // permissions, since a new request would show no dialog.
                                        if (doNotAskAgain) {
                                            Toast.makeText(ActivityLifecycleImpl.getApplicationContext(), "权限被永久拒绝，请手动前往设置开启", Toast.LENGTH_LONG).show();
                                            XXPermissions.startPermissionActivity(ActivityLifecycleImpl.getApplicationContext(), permissions);
                                        } else {
                                            Toast.makeText(ActivityLifecycleImpl.getApplicationContext(), "权限被拒绝", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                });
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    void startQrScan() {
        // Request code 1001 starts the scanner; onActivityResult reads the decoded text from the
        // "codedContent" extra of the returned intent.
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                /*ZxingConfig是配置类  可以设置是否显示底部布局，闪光灯，相册，是否播放提示音  震动等动能
                 * 也可以不传这个参数
                 * 不传的话  默认都为默认不震动  其他都为true
                 * */
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(false);//是否播放扫描声音 默认为true
        config.setShake(false);//是否震动  默认为true
        config.setDecodeBarCode(true);//是否扫描条形码 默认为true
        // These setters take color resource ids, so R.color values are passed rather than resolved
        // color ints.
        config.setReactColor(R.color.white);//设置闪光灯图片背景
        config.setFrameLineColor(R.color.white);//设置四个角的颜色
        config.setScanLineColor(R.color.white);//设置扫描线的颜色
        config.setFullScreenScan(false);//是否全屏扫描  默认为true  设为false则只会在扫描框中进行扫描
        intent.putExtra("zxingConfig", config);
        startActivityForResult(intent, 1001);
    }

    void explainBindingPermissions() {
        // Only explains why Wi-Fi, location and Bluetooth are needed; agreeing opens
        // BindingStep1Activity, and no permission is requested here.
        new AlertDialog.Builder(mBaseActivity)
                .setTitle("权限申请说明")
                .setMessage("需要获取您的Wi-Fi信息,位置信息,以及蓝牙,用于进行设备配网连接")
                .setPositiveButton("同意", (d, w) -> {
                    Intent intent = new Intent();
                    intent.setClass(mBaseActivity, BindingStep1Activity.class);
                    mBaseActivity.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanned text is appended to the fixed base URL and opened in the web view only if it
        // contains "device" and the joined URL still has the base origin. Examples: "/device?id=7"
        // keeps the host and passes; ".other.host/device" makes the host longer and fails;
        // ":8080/device" sets port 8080 against -1 and fails; "@other.host/device" turns the base
        // host into user-info and fails.
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            String value = data.getStringExtra("codedContent");
            String baseUrl = "https://ipc-app.example";
            String targetUrl = baseUrl + value;
            if (value.contains("device") && isSameOrigin(baseUrl, targetUrl)) {
                StartWebViewActivity.startAct(mBaseActivity, targetUrl, null);
            } else {
                ToastUtil.ToastCenter(requireContext(), "二维码验证不通过~");
            }
        }
    }


    /**
     * Compares scheme and host case-insensitively and the port number exactly, and rejects any
     * user-info part. getPort returns -1 when no port is written, so an explicit ":443" does not
     * equal a URL with no port. A string that java.net.URL cannot parse counts as a different
     * origin.
     */
    private static boolean isSameOrigin(String baseUrl, String targetUrl) {
        try {
            URL base = new URL(baseUrl);
            URL target = new URL(targetUrl);
            return target.getUserInfo() == null
                    && base.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && base.getHost().equalsIgnoreCase(target.getHost())
                    && base.getPort() == target.getPort();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public void onMessageClick(MsgList message) {
        // The message is passed to WebrtcActivity as a Gson JSON string in the "msg_data" extra,
        // so the receiving side must parse it back into MsgList.
        Intent intent = new Intent(mBaseActivity, WebrtcActivity.class);
        String messageJson = new Gson().toJson(message);
        intent.putExtra("msg_data", messageJson);
        startActivity(intent);
    }

    private void miniKeepHeartBeat(String keepBeat) {

    }

    @Override
    protected void onFirstUserVisiable() {

    }

    @Override
    public void initData() {
        mqttUtils.setMessageCallback(new MqttUtils.MessageCallback() { // 收到消息的回调
            @Override
            public void onMessageReceived(String topic, String message) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                LogUtil.d("<<55555<<" + message);

                try {
                    // 使用Gson解析JSON字符串为JsonObject对象
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(message, JsonObject.class);

                    //  设备在线上报
                    boolean isOnlineReport = "device_online".equals(jsonObject.get("type").getAsString());

                    if (isOnlineReport) {
                        Log.i(TAG, "onMessageReceived: " + dev_list);
                        for (int i = 0; i < availableDevices.size(); i++) {
                            // A substring test: the online topic subscribed in subscribeDevices
                            // ends with the usn, so the device whose usn appears in the topic is
                            // the one updated.
                            if (topic.contains(availableDevices.get(i).getUsn())) {
                                // Only a change from sleeping or offline posts a refresh; a repeat
                                // online report for an awake, online device does nothing.
                                if (availableDevices.get(i).isSleep() || !availableDevices.get(i).isOnline()) {
                                    availableDevices.get(i).setSleep(false);
                                    availableDevices.get(i).setOnline(true);
                                    final int index = i;
                                    homeRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (adapter != null) adapter.refreshItem(index, availableDevices.get(index));
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        JsonObject infoObject = jsonObject.getAsJsonObject("info");
                        JsonObject batteryInfoObject = infoObject.getAsJsonObject("batteryInfo");
                        int level = batteryInfoObject.get("level").getAsInt();
                        int status = batteryInfoObject.get("status").getAsInt();
                        String source = jsonObject.get("source").getAsString();
                        // The server report is sent before the attached check below, so it still
                        // goes out when the fragment has been detached meanwhile.
                        setBatteryInfo(level, status, source);
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        for (int i = 0; i < availableDevices.size(); i++) {
                            // Reply topics end with the device's random key from
                            // requestDeviceList, so this match finds the device whose get_info
                            // request produced the reply.
                            if (topic.contains(availableDevices.get(i).getRandom())) {
                                if (availableDevices.get(i).getLevel() != level) {
                                    availableDevices.get(i).setLevel(level);
                                    final int index = i;
                                    // 只刷新对应位置
                                    homeRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (adapter != null) adapter.refreshItem(index, availableDevices.get(index));
                                        }
                                    });
                                }
                                // Level and status are compared separately; when both changed, two
                                // refreshes are posted for the same row.
                                if (availableDevices.get(i).getStatus() != status) {
                                    availableDevices.get(i).setStatus(status);
                                    final int index = i;
                                    // 只刷新对应位置
                                    homeRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (adapter != null) adapter.refreshItem(index, availableDevices.get(index));
                                        }
                                    });
                                }
                            }
                        }
                    }


                } catch (Exception e) {
                    LogUtil.e("JSON 解析失败: " + e.getMessage());
                }
            }
        });
    }

    // 上报设备电池信息接口
    public void setBatteryInfo(int level, int status, String source) {
        // The usn is the last path segment of the source topic: for "a/b/X1" the split gives ["a",
        // "b", "X1"] and usn is "X1". Trailing empty segments are dropped by split, so "a/b/"
        // yields "b".
        String[] parts = source.split("/");
        String usn = parts[parts.length - 1];
        Map<String, Object> params = new HashMap<>();
        params.put("level", level);
        params.put("status", status);
        NetworkManager.getInstance().post("web/device/paas/device/v2/device/" + usn + "/setBatteryInfo", params, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println("电池上报成功");
            }

            @Override
            public void onError(Exception e) {
                System.out.println("电池上报失败: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    // 请求用户信息
    public void requestUserMsg() {
        // Stores the user in UserManager before requesting devices, which aliyunOSS relies on for
        // the current user id in its object keys. The greeting uses the nickname when it is
        // non-empty, else the username. Any exception in this chain is logged and stops the
        // remaining steps.
        NetworkManager.getInstance().get("web/profile/paas/user/v1/user/self", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "requestUserMsg onSuccess 开始执行");

                try {
                    Gson gson = new Gson();
                    User user = gson.fromJson(result, User.class);
                    UserManager userManager = UserManager.getInstance();
                    userManager.setCurrentUserAndBindingMsg(user);

                    umamiClient.identify(getActivity(), "/main", user.get_id());
                    Log.d(TAG, "准备更新UI和请求设备信息");
                    // 合并UI更新操作
                    mHandler.post(() -> {
                        String displayName = user.getNickname() != null && !user.getNickname().isEmpty() ? user.getNickname() : user.getUsername();
                        tvName.setText("Hi " + displayName);
                    });

                    // Messages and the device list are requested in parallel; neither waits for
                    // the other's reply.
                    requestDeviceMessage();
                    Log.d(TAG, "requestDeviceMessage调用完成，准备调用requestDeviceList");
                    requestDeviceList();
                    Log.d(TAG, "requestDeviceList调用完成");
                } catch (Exception e) {
                    Log.e(TAG, "requestUserMsg onSuccess 执行异常", e);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "requestUserMsg onError: " + e.getMessage());
            }
        });
    }

    //请求设备列表
    public void requestDeviceList() {
        // The whole list swap runs inside a post, so it happens in one main-thread step. With a
        // non-empty response the list is refilled, keyed and followed by the dependent requests;
        // with an empty or missing list, messages are cleared and one default DeviceInfoBean is
        // added instead, and none of the follow-up requests run.
        NetworkManager.getInstance().get("web/device/paas/device/v2/device/available", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                // The shared list changes on the main thread only, where its rows and posted
                // refreshes read it and the timer's polls walk it.
                mHandler.post(() -> {
                if (isAdded() && getActivity() != null) {
                    Gson gson = new Gson();
                    Log.i(HomeFragment.class.getName(), "device response:" + result);
                    DeviceResponse response = gson.fromJson(result, DeviceResponse.class);
                    availableDevices.clear(); // 清空列表
                    if (response != null && response.getData() != null && response.getData().getList() != null
                            && response.getData().getList().size() >= 1) {
                        newDevices = response.getData().getList(); // 改用新变量存储
                        availableDevices.addAll(newDevices);
                        for (DeviceInfoBean d : newDevices) d.setRandom(RandomUtils.generateRandomString(21)); // the MQTT reply key, before mqttData uses it
                        // 更新适配器
                        if (adapter != null) {
                            // This already runs on the main thread, where runOnUiThread executes
                            // the action at once instead of queuing it.
                            requireActivity().runOnUiThread(() -> { if (adapter != null) adapter.notifyDataSetChanged(); });
                        }
                        // These four start independently; their callbacks arrive later and write
                        // into the same list entries.
                        requestBattery(); // 只要电池，视频图片阿里云OSS，其他数据靠透传
                        aliyunOSS();
                        updateUI();
                        mqttData();

                    } else {
                        listItems.clear();
                        newDevices = new ArrayList<>();
                        DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
                        newDevices.add(deviceInfoBean);
                        availableDevices.addAll(newDevices);
                    }
                }
                });
            }

            @Override
            public void onError(Exception e) {
                System.out.println("e");
                // Only the exception message is uploaded to the log service; the list keeps
                // whatever it held before the call.
                UploadLogUtils.getInstance().logUploading(e.getMessage());
            }
        });

    }

    // 阿里云OSS配置（sts临时凭证），这里还有视频流的阿里云OSS
    public void aliyunOSS() {

        NetworkManager.getInstance().get("web/ipc/saas/camera-preview/v1/sts", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                StsResponse response = gson.fromJson(result, StsResponse.class); // 2. 检查空值

                if (response == null || response.getData() == null || response.getData().getCredentials() == null) {
                    Log.e("aliyunOSS", "STS 返回无效");
                    return;
                } // 3. 提取参数

                String accessKeyId = response.getData().getCredentials().getAccessKeyId();
                String accessKeySecret = response.getData().getCredentials().getAccessKeySecret();
                String stsToken = response.getData().getCredentials().getSecurityToken(); // 4. 初始化OSS客户端

                OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, stsToken);
                ClientConfiguration conf = new ClientConfiguration();
                conf.setSignVersion(SignVersion.V4); // 设置 V4 签名版本
                ossClient = new OSSClient(getmContext(), "https://oss-cn-shanghai.aliyuncs.com", credentialProvider);
                ossClient.setRegion("cn-shanghai");

                for (int j = 0; j < availableDevices.size(); j++) {
                    // Each device got its 21-character random with the list. That value is the
                    // suffix subscribeDevices uses for the "/jujiucloud/jujiuvision/web/<random>"
                    // topic, and initData matches battery reports against it, so it stays the
                    // topic key.
                    String random = availableDevices.get(j).getRandom();
                    availableDevices.get(j).setRandom(random);
                    // Current user is set by requestUserMsg before it calls requestDeviceList,
                    // which is the only caller shown here.
                    String objectKey = "camera_preview/" + UserManager.getInstance().getCurrentUser().get_id() + "/" + availableDevices.get(j).getUsn();//拼接 视频流
                    long expirationTimestamp = System.currentTimeMillis() + 1000 * 60 * 30; // 30分后
                    try {
                        String presignedUrl = ossClient.presignConstrainedObjectURL("jujiu-prod", objectKey, expirationTimestamp);
                        availableDevices.get(j).setImageUrl(presignedUrl);
                        // The loop index is copied to an effectively final local so the posted
                        // Runnable can capture it.
                        int position = j;
                        // 只刷新对应位置
                        homeRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) adapter.refreshItem(position, availableDevices.get(position));
                            }
                        });
                    } catch (ClientException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();

            }
        });
    }


    // 阿里云OSS配置（sts临时凭证）,这里是云端存储的阿里云OSS
    public void aliyunOSSMsg() {
        // Same credential flow as aliyunOSS but for cloud-storage objects of the current messages.
        // The object key is the image URL's path without its leading slash: path "/a/b.mp4" gives
        // key "a/b.mp4". Entries with a null or blank image are skipped, and a malformed URL is
        // logged without stopping the loop.
        NetworkManager.getInstance().get("web/ipc/saas/cloud-storage/v1/sts", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                StsResponse response = gson.fromJson(result, StsResponse.class);
                // 检查非空
                if (response == null || response.getData() == null || response.getData().getCredentials() == null) {
                    System.out.println("Response data is not valid!");
                    return;
                }
                // 初始化 OSSClient
                String accessKeyId = response.getData().getCredentials().getAccessKeyId();
                String accessKeySecret = response.getData().getCredentials().getAccessKeySecret();
                String stsToken = response.getData().getCredentials().getSecurityToken();
                response.getData().getCredentials().getExpiration();
                OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, stsToken);
                // 使用 getApplicationContext() 避免 Activity 泄漏
                Context appContext = getmContext();
                if (appContext == null) {
                    Log.e(TAG, "Oss callback. found context is null. maybe activity is destroy or not init.");
                    return;
                }
                ossClient = new OSSClient(appContext, "https://oss-cn-shanghai.aliyuncs.com", credentialProvider);
                String objectKey;
                for (int j = 0; j < listItems.size(); j++) {

                    String imageString = null;
                    try {
                        // 获取图片URL
                        imageString = listItems.get(j).getPayload().getRequest().getImage();
                        // 检查 imageString 是否为 null 或空字符串
                        if (imageString == null || imageString.trim().isEmpty()) {
                            Log.e("AliyunOSS", "imageString is null or empty, skipping index " + j);
                            continue; // 跳过当前循环，处理下一个元素
                        }

                        // 解析URL
                        URL url = new URL(imageString);
                        objectKey = url.getPath().substring(1);

                        Map<String, String> params = new HashMap<>();
                        // 该参数未用于签名请求
                        params.put("x-oss-process", "video/snapshot,t_1000,f_jpg,w_800,h_600");


                        String presignedUrlString = ossClient
                                .presignConstrainedObjectURL("pikebao-cloudstorage-1d", objectKey, 1800);

                        // 添加非空校验
                        if (presignedUrlString != null) {
                            // Each signed URL is stored on its message and only that row is
                            // refreshed, so rows update one by one as signing completes.
                            listItems.get(j).setImageUrl(presignedUrlString);
                            int index = j;
                            homeRecyclerView.post(() -> {
                                if (adapter != null) {
                                    adapter.refreshMessageItem(index, listItems.get(index));
                                } else {
                                    Log.e(TAG, "aliyunOSSMsg: failed to refresh data. adapter is null");
                                }
                            });
                        }

                    } catch (ClientException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        Log.e("AliyunOSS", "Malformed URL: " + imageString, e);
                    }

                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }


    //  请求设备通知消息
    private void requestDeviceMessage() {
        // Asks for the latest three notifications. The list is rebuilt only when the size differs
        // or any position has a different payload timestamp, or a null payload on either side; a
        // rebuild drops backChargeEvent entries and then signs images through aliyunOSSMsg.
        // Example: three old and three new entries with equal timestamps log no change and keep
        // the current list.
        Log.d(TAG, "requestDeviceMessage 开始执行");

        // 参数封装
        Map<String, Object> params = new HashMap<>();
        params.put("limit", 3);

        NetworkManager.getInstance().get("web/device-cloud/paas/notification/v1/me/partV2", params, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                // 解析响应数据
                JsonObject jsonObject = JsonParser.parseString(result).getAsJsonObject();
                JsonObject data = jsonObject.getAsJsonObject("data");
                Gson gson = new Gson();
                MsgResponseData response = gson.fromJson(data, MsgResponseData.class);

                if (response != null && response.getList() != null) {
                    List<MsgList> newList = response.getList();
                    boolean isSame = false;

                    if (newList != null && listItems != null && newList.size() == listItems.size()) {

                        isSame = true;
                        // isSame was set true above and stays true only if every index matches;
                        // the first mismatch sets it false and stops the loop.
                        for (int i = 0; i < newList.size(); i++) {
                            Payload newPayload = newList.get(i).getPayload();
                            Payload oldPayload = listItems.get(i).getPayload();
                            if (newPayload != null && oldPayload != null &&
                                    newPayload.getTimestamp() == oldPayload.getTimestamp()) {
                                isSame = true;
                            } else {
                                isSame = false;
                                break;
                            }
                        }
                    }

                    if (!isSame) {
                        listItems.clear();
                        for (MsgList msg : newList) {
                            Payload payload = msg.getPayload();
                            if (payload == null || !"backChargeEvent".equals(payload.getSubtype())) {
                                listItems.add(msg);
                            }
                        }
                        aliyunOSSMsg();
                        Log.d(TAG, "消息列表已更新，新的消息数量: " + listItems.size());
                    } else {
                        Log.d(TAG, "消息列表无变化，跳过更新");
                    }
                } else {
                    Log.w(TAG, "No data found in response");
                }
            }

            @Override
            public void onError(Exception e) {
                // 网络请求失败处理
            }
        });
    }

    //请求设备在线状态
    private void requestDeviceOnline() {
        // Called from the timer thread every 30 seconds and sends one request per device. Example:
        // an online, awake device reported offline is marked offline and its condition is fetched,
        // which also refreshes the row; a sleeping device reported offline is marked offline and
        // refreshed directly without a condition request.
        Log.d(TAG, "onSuccess:+online111");
        for (int i = 0; i < availableDevices.size(); i++) {
            Map<String, Object> params = new HashMap<>();
            params.put("usn", availableDevices.get(i).getUsn());
            params.put("fromApp", "android");
            int finalI = i;
            NetworkManager.getInstance().get("web/device/paas/device/v3/device/usn/is-online", params, new NetworkManager.NetworkCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d(TAG, "onSuccess:+online" + result + " at " + System.currentTimeMillis());
                    // 解析响应数据
                    try {
                        JsonObject rootObject = JsonParser.parseString(result).getAsJsonObject();
                        if (rootObject.has("data")) {
                            JsonObject dataObject = rootObject.getAsJsonObject("data");
                            if (dataObject.has("isOnline")) {
                                boolean isOnline = dataObject.get("isOnline").getAsBoolean();
                                if (!isOnline && !availableDevices.get(finalI).isSleep()) {
                                    Log.d(TAG, "类型" + isOnline + " at " + finalI + ">>>>>" + availableDevices.get(finalI).isSleep());
                                    // The condition request runs only on an actual
                                    // online-to-offline change, so repeated offline replies do not
                                    // fetch it again.
                                    if (availableDevices.get(finalI).isOnline() != isOnline) {
                                        availableDevices.get(finalI).setOnline(isOnline);
                                        requestCondition(finalI, availableDevices.get(finalI));

                                    }

                                } else {
                                    Log.d(TAG, "类型22" + isOnline + " at " + finalI + ">>>>>" + availableDevices.get(finalI).isSleep());
                                    if (availableDevices.get(finalI).isOnline() != isOnline) {
                                        availableDevices.get(finalI).setOnline(isOnline);
                                        homeRecyclerView.post(() -> {
                                            if (adapter != null) {
                                                adapter.refreshItem(finalI, availableDevices.get(finalI));
                                            } else {
                                                Log.e(TAG, "aliyunOSSMsg: failed to refresh data. adapter is null");
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    //请求设备是否进入睡眠
    private void requestDeviceSleep() {
        // One request per device on each timer tick; the sleep flag is written and the row
        // refreshed only when the reported value differs from the stored one.
        for (int i = 0; i < availableDevices.size(); i++) {
            Map<String, Object> params = new HashMap<>();
            params.put("usn", availableDevices.get(i).getUsn());
            params.put("fromApp", "android");
            int finalI = i;
            NetworkManager.getInstance().get("web/device/paas/device/v3/device/usn/is-sleep", params, new NetworkManager.NetworkCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JsonObject rootObject = JsonParser.parseString(result).getAsJsonObject();
                        JsonObject dataObject = rootObject.getAsJsonObject("data");
                        boolean isSleep = dataObject.get("isSleep").getAsBoolean();
                        if (isSleep != availableDevices.get(finalI).isSleep()) {
                            availableDevices.get(finalI).setSleep(isSleep);
                            homeRecyclerView.post(() -> {
                                if (adapter != null) {
                                    adapter.refreshItem(finalI, availableDevices.get(finalI));
                                } else {
                                    Log.e(TAG, "aliyunOSSMsg: failed to refresh data. adapter is null");
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    //请求设备工作状态
    private void requestCondition(int index, DeviceInfoBean deviceInfoBean) {
        // 以下为动态拼接
        NetworkManager.getInstance().get("web/device/paas/device/v2/device/" + deviceInfoBean.getUsn() + "/condition", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject jsonObject = JsonParser.parseString(result).getAsJsonObject();
                    if (jsonObject.has("data")) {
                        JsonElement dataElement = jsonObject.get("data");

                        if (dataElement.isJsonPrimitive() && dataElement.getAsJsonPrimitive().isNumber()) {
                            // 情况 A: data 直接是一个数字
                            int condition = dataElement.getAsInt();
                            Log.d("condition", "设备状态: " + condition);

                            availableDevices.get(index).setCondition(condition);

                        } else if (dataElement.isJsonObject()) {
                            // 情况 B: data 是一个对象
                            JsonObject dataObject = dataElement.getAsJsonObject();
                            if (dataObject.has("condition") && dataObject.get("condition").isJsonPrimitive()) {
                                int condition = dataObject.get("condition").getAsInt();
                                Log.d("condition", "设备状态: " + condition);

                                availableDevices.get(index).setCondition(condition);

                            } else {
                                Log.w("condition", "data 对象中没有 condition 字段");
                            }

                        } else {
                            Log.w("condition", "data 类型不是对象也不是数字：" + dataElement);
                        }
                        homeRecyclerView.post(() -> {
                            if (adapter != null) {
                                adapter.refreshItem(index, availableDevices.get(index));
                            } else {
                                Log.e("adapter", "refreshItemOnUi adapter is null");
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.e("condition", "解析数据异常", e);
                }


            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    //统一数据更新
    private void increaseAndCheck(int deviceCount) {
        // Counts finished requests across callback threads under lock. Example: with deviceCount
        // 3, the first two calls only increment; the third posts a full list update to the adapter
        // and resets the count to 0.
        synchronized (lock) {
            requestCount++;
            // 当所有请求完成时更新UI
            if (requestCount == deviceCount) {
                mHandler.post(() -> {
                    if (adapter != null) {
                        adapter.updateDeviceList(availableDevices);
                    }
                });
                requestCount = 0;
            }
        }
    }

    private void refreshItemOnUi(int position) {
        homeRecyclerView.post(() -> {
            if (adapter == null) {
                Log.e(TAG, "refreshItemOnUi adapter is null");
            }
        });
    }


    //请求电量
    public void requestBattery() {
        // Writes level and status into each device only when present in the reply; this method
        // posts no row refresh itself, so the new values show when the row is next bound or
        // refreshed.
        for (int i = 0; i < availableDevices.size(); i++) {
            int finalI = i;
            // 以下为动态拼接
            NetworkManager.getInstance().get("web/device/paas/device/v2/device/" + availableDevices.get(finalI).getUsn() + "/batteryInfo", null, new NetworkManager.NetworkCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result).getJSONObject("data");
                        if (jsonObject.has("level")) {

                            int level = jsonObject.getInt("level");
                            availableDevices.get(finalI).setLevel(level);
                        }
                        if (jsonObject.has("status")) {
                            int status = jsonObject.getInt("status");
                            availableDevices.get(finalI).setStatus(status);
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
    }


    //mqtt的订阅设备 发送消息 获取设备信息
    public void mqttData() {
        // When not yet connected, subscribes once after 1000 ms on the main looper without
        // checking the connection again; the connect callback from onStart also subscribes after a
        // successful connect.
        if (mqttUtils.isConnected()) {
            subscribeDevices(availableDevices, 0);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                subscribeDevices(availableDevices, 0);
            }, 1000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (networkReceiver != null) {
            try {
                requireContext().unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("HomeFragment", "Receiver 未注册或已注销：" + e.getMessage());
            }
        }
        // 清除 RecyclerView 的适配器以释放资源
        if (homeRecyclerView != null) {
            homeRecyclerView.setAdapter(null);
        }
        // 释放适配器引用
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 暂停 Glide 请求
        Glide.with(ActivityLifecycleImpl.getApplicationContext()).pauseRequests();
    }

    void setMqttUtilsInIt() {
        // Connects first and sets the callback afterwards; once connected, devices are subscribed
        // only if the fragment is still attached.
        if (mqttUtils.isConnected()) {
            subscribeDevices(availableDevices, 0);
        } else {
            mqttUtils.connect();
            mqttUtils.setConnectCallback(new MqttUtils.ConnectCallback() {
                @Override
                public void onConnectSuccess() {  // 连接成功的回调
                    if (!isAdded() || getActivity() == null) return;
                    subscribeDevices(availableDevices, 0);

                }

                @Override
                public void onConnectFailure(String error) {  // 连接失败的回调
                }
            });
        }
    }

    public void tableWakeup() {
        for (DeviceInfoBean device : availableDevices) {
            wakeupDevice(device); // 逐个唤醒所有设备
        }
    }


    private void subscribeDevices(List<DeviceInfoBean> devices, int index) {
        // For every device: subscribes to its reply topic (random key suffix) and its online topic
        // (usn suffix), both under the "HomeFragment" tag, then publishes a wakeup and a get_info
        // request. Replies arrive in the callback installed by initData.
        for (DeviceInfoBean deviceInfoBean : devices) {
            mqttUtils.subscribe("/jujiucloud/jujiuvision/web/" + deviceInfoBean.getRandom(), "HomeFragment");
            mqttUtils.subscribe("/jujiucloud/jujiuvision/web/device-online-" + deviceInfoBean.getUsn(), "HomeFragment");
            wakeupDevice(deviceInfoBean);
            requestDeviceInfo(deviceInfoBean);
        }

    }

    /**
     * 唤醒设备
     */
    private void wakeupDevice(DeviceInfoBean device) {
        // Publishes a wakeup command with the current time and the auth token to the device's
        // wakeup topic; no reply topic is named, so nothing here waits for an answer.
        long currentTime = System.currentTimeMillis();

        // 唤醒设备
        Map<String, Object> wakeupBody = new HashMap<>();
        wakeupBody.put("type", "wakeup");
        wakeupBody.put("command", "wakeup");
        wakeupBody.put("timestamp", currentTime);
        wakeupBody.put("token", authManager.getTokenStr());

        String jsonMessage = new Gson().toJson(wakeupBody);
        MqttUtils.getInstance(getmContext()).publish("/jujiucloud/wakeup/" + device.getUsn(), jsonMessage);
    }

    private void wakeupDeviceStatus(DeviceInfoBean device) {
        // Asks the device's wakeup topic for its status, naming the online topic as the reply
        // address and the device's random key as requestId.
        long currentTime = System.currentTimeMillis();

        Map<String, Object> statusBody = new HashMap<>();
        statusBody.put("type", "wakeup");
        statusBody.put("command", "status");
        statusBody.put("response", "/jujiucloud/jujiuvision/web/device-online-" + device.getUsn());
        statusBody.put("requestId", device.getRandom());
        statusBody.put("timestamp", currentTime);
        statusBody.put("source", "/jujiucloud/jujiuvision/web/device-online-" + device.getUsn());
        statusBody.put("destination", "/jujiucloud/wakeup/" + device.getUsn());

        String statusMessage = new Gson().toJson(statusBody);
        MqttUtils.getInstance(getmContext()).publish("/jujiucloud/wakeup/" + device.getUsn(), statusMessage);
    }

    // mqtt 获取设备信息
    private void requestDeviceInfo(DeviceInfoBean device) {
        // The source field is the same reply topic subscribeDevices subscribed to, so the device's
        // answer reaches initData, where it is matched by the random key. The request JSON is also
        // uploaded to the log service.
        Log.i(TAG, "requestDeviceInfo: 次数");
        long currentTime = System.currentTimeMillis();

        Map<String, Object> infoBody = new HashMap<>();
        infoBody.put("type", "command_signal");
        infoBody.put("subtype", "get_info");
        infoBody.put("timestamp", currentTime);
        infoBody.put("source", "/jujiucloud/jujiuvision/web/" + device.getRandom());
        infoBody.put("destination", "/jujiucloud/jujiuvision/device/" + device.getUsn());
        String jsonInfo = new Gson().toJson(infoBody);
        MqttUtils.getInstance(getmContext()).publish("/jujiucloud/jujiuvision/device/" + device.getUsn(), jsonInfo);
        UploadLogUtils.getInstance().logUploading(jsonInfo);
    }


    private void updateUI() {//自动更新拉取数据间隔
        // Called from requestDeviceList after a non-empty list arrives; it only (re)starts the
        // 30-second poll, which updates rows through its own callbacks.
        Log.i(TAG, "updateUI 准备更新ui");

        if (!isAdded() || getActivity() == null) {
            Log.i(TAG, "updateUI activity 资源为空，不能更新");
            return;
        }
        // A stopped fragment starts no timer; onStart starts it again.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }

        Log.i(TAG, "开启定时器");
        startTimer();

    }

    private void startTimer() {
        // A cancelled Timer cannot schedule again, so a fresh Timer is made on every start. The
        // task runs on the Timer's background thread: first run at once, then every 30000 ms (30
        // s), each run issuing the sleep and online requests for every listed device.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "requestDeviceOnline");
                requestDeviceSleep();
                requestDeviceOnline();


            }


        };

        timer.schedule(timerTask, 0, 30000);
    }

    private void stopTimer() {
        // Setting the field to null lets startTimer tell that no Timer is running; the next start
        // creates a fresh one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
