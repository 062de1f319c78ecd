/*
 * Sets up the process and holds state shared across it. A static initializer registers the default
 * pull-to-refresh header and footer factories. onCreate then initializes WebRTC, crash reporting,
 * DialogX, the WeChat API, network monitoring and an app-status listener. On foreground, that
 * listener connects MQTT when a token is stored and calls every tracked MainActivity; on
 * background, it drops all MQTT subscriptions. The static context, instance and WeChat API are
 * assigned only in onCreate, so their getters return null before it runs. Activities are tracked
 * in activityList, which the finishing helpers walk by position.
 */
package com.garratix.rn.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.kongzue.dialogx.DialogX;
import com.garratix.rn.MainActivity;
import com.garratix.rn.home.MqttUtils;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnectionFactory;

import tool.AppStatusManager;
import tool.LogUtil;
import tool.PreferenceUtils;
import tool.ReachabilityManager;

public class ALiApplication extends Application {

    private static final String TAG = "DemoApplication";
    //上下文
    private static Context context;
    private static IWXAPI wxApi;

    //state 是否是中国版本
    public static boolean isChina = true;

    private static ALiApplication mInstance;
    //主线程handler
    private Handler uiHandler;
    //已打开的Activity列表
    private ArrayList<Activity> activityList = new ArrayList<>();

    static {
        //实例化完成回调
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                //全局设置（优先级最低）
                layout.setPrimaryColorsId(android.R.color.transparent, android.R.color.white);
                return new ClassicsHeader(context);
            }
        });
        //实例化完成回调
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                //全局设置（优先级最低）
                return new ClassicsFooter(context).setDrawableSize(20);
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化 peerConnectionFactory
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                .setEnableInternalTracer(true).createInitializationOptions());

        context = getApplicationContext(); // 获取Application Context
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        DialogX.init(this);
        initWXApi();
        // mInstance is assigned before it is handed to ReachabilityManager and AppStatusManager
        // below.
        mInstance = this;
        uiHandler = new Handler(getMainLooper());
        // 初始化网络监听器
        ReachabilityManager.getInstance().init(mInstance);
        // 注册应用状态监听
        AppStatusManager.getInstance();
        AppStatusManager.init(mInstance);
        AppStatusManager.getInstance().register(new AppStatusManager.OnAppStatusListener() {
            @Override
            public void onFront() {
                // This runs on every return to the foreground, so an empty token skips the MQTT
                // connection each time.
                if(!PreferenceUtils.getInstance().getStringValue("access_token").isEmpty()){
                    initMqtt();
                }
                LogUtil.e("前台");
                // The match uses the exact class, so subclasses of MainActivity are not called.
                for (int i = 0; i < activityList.size(); i++) {
                    if (activityList.get(i).getClass().equals(MainActivity.class)) {
                        ((MainActivity) activityList.get(i)).forground();
                    }
                }
            }

            @Override
            public void onBack() {
                LogUtil.e("后台");
                // 应用进入后台，取消所有MQTT订阅
                MqttUtils mqttUtils = MqttUtils.getInstance(getApplicationContext());
                // Paired with onFront: subscriptions are dropped in the background, and the
                // connection is reopened on the next foreground when a token exists.
                mqttUtils.customUnsubscribeAll();
            }
        });
    }

    private void initMqtt(){
        MqttUtils.getInstance(this).connect();
    }

    private void initWXApi() {
        Log.d(TAG, "initWXApi: 开始初始化微信API");
        // 注册微信API
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // Both creation and registration results are only logged; a failed registration is not
        // retried.
        Log.d(TAG, "initWXApi: 创建微信API实例: " + (wxApi != null ? "成功" : "失败"));
        boolean result = wxApi.registerApp("YOUR_WECHAT_APP_ID");
        Log.d(TAG, "initWXApi: 注册微信应用: " + (result ? "成功" : "失败"));
    }
    public static IWXAPI getWxApi() {
        return wxApi;
    }


    public static ALiApplication getInstance() {
        return mInstance;
    }

    /**
     * Returns true only when activityName equals the fully qualified class name of the top
     * activity in the most recent task. A null or empty name returns false. On newer Android,
     * getRunningTasks only reports the caller's own tasks.
     */
    public boolean isForeground(String activityName) {
        if (TextUtils.isEmpty(activityName)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        //noinspection deprecation
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        return runningTaskInfo != null && runningTaskInfo.size() > 0
                && activityName.equals(runningTaskInfo.get(0).topActivity.getClassName());
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public int activitySize() {
        return activityList == null ? 0 : activityList.size();
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public void goTabThreeActivity() {
        // Keeps the first five tracked activities and finishes the rest without removing them from
        // the list. For example, with 8 entries, indices 5, 6 and 7 are finished.
        for (int i = 5; i < activityList.size(); i++) {
            activityList.get(i).finish();
        }
    }

    //移除多少个activity
    public void removeNActivity(int n) {
        // n is clamped to size minus 1, so the bottom activity always survives. For example, with
        // size 4 and n = 10, n becomes 3 and the top three are closed. An empty list gives n = -1
        // and no loop.
        if (n >= activityList.size()) {
            n = activityList.size() - 1;
        }
        for (int i = 0; i < n; i++) {
            // Each pass finishes the current last entry and then removes it, so the next pass
            // works on the new top.
            activityList.get(activityList.size() - 1).finish();//结束
            removeActivity(activityList.get(activityList.size() - 1));
        }
    }

    public void finishAllActivity() {
        // Finished activities stay in the list; only the finish calls happen here.
        for (Activity ac : activityList
        ) {
            if (!ac.isFinishing())
                ac.finish();
        }
    }


    /**
     * Seconds since the epoch, truncated by integer division.
     */
    public long getLongTime() {
        return System.currentTimeMillis() / 1000;
    }

    public String getVersion() {
        String version = "-1";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup throws, the method returns "-1".
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Uses the int versionCode field; if the lookup fails, the method returns 0.
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
