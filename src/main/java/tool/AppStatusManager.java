/*
 * The lifecycle callbacks are the only code that changes the start count, and the listeners are
 * called from inside those callbacks. appStatus changes only through setAppStatus, and one
 * instance holds both for the whole process.
 */
package tool;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用前后台与运行状态管理。init 注册 Activity 生命周期回调，按已 start 的页面数判断前后台：
 * 从 0 变为 1 时回调 onFront，从 1 变为 0 时回调 onBack。
 * appStatus 取 AppStatusConstant 的值，启动/登录流程走完后置为 STATUS_NORMAL。
 */
public class AppStatusManager {
    private static AppStatusManager mInstance;

    /**
     * Each new process starts in STATUS_FORCE_KILLED and stays there until setAppStatus is called.
     */
    private int appStatus = AppStatusConstant.STATUS_FORCE_KILLED;
    //已start的页面数
    private int activityStartCount = 0;
    private final List<OnAppStatusListener> listeners = new ArrayList<>();

    public static synchronized AppStatusManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppStatusManager();
        }
        return mInstance;
    }

    /**
     * Call once, before any activity starts: earlier starts are not counted, and a second call
     * would register the callbacks again and count every start twice.
     */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(getInstance().lifecycleCallbacks);
    }

    public void register(OnAppStatusListener listener) {
        // There is no duplicate check and no removal, so a listener added twice is called twice.
        listeners.add(listener);
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            // Example: A starts (1, onFront), B starts (2), A stops (1), B stops (0, onBack).
            // Moving between screens does not reach 0, because the next screen starts before the
            // previous one stops.
            if (activityStartCount == 1) {
                // Iterates over a copy, so a listener that registers another during the call does
                // not disturb the loop.
                for (OnAppStatusListener listener : new ArrayList<>(listeners)) {
                    listener.onFront();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStartCount--;
            if (activityStartCount == 0) {
                for (OnAppStatusListener listener : new ArrayList<>(listeners)) {
                    listener.onBack();
                }
            }
        }

        // The remaining lifecycle events do not affect the count.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public interface OnAppStatusListener {
        //应用回到前台
        void onFront();

        //应用进入后台
        void onBack();
    }
}
