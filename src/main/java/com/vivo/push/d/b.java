/*
 * Manages requests to show a notification-enable guide dialog through one shared instance. Both a
 * overloads drop a call that has a null listener and otherwise hand the work to an executor. The
 * short form posts a c task. The interval form first rate-limits calls against lastRequestTime and
 * then posts an e task. Those tasks call checkGuideState, which returns 0 when the dialog may
 * proceed and an error code otherwise.
 */
package com.vivo.push.d;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.vivo.push.IPushActionListener;
import com.vivo.push.m;
import com.vivo.push.util.t;

/**
 * 通知开启引导弹窗管理
 */
public final class b {

    /**
     * 静态内部类
     */
    private static final class a {
        /**
         * The holder class is initialized on the first call to a(), so the JVM creates the
         * instance lazily and exactly once.
         */
        private static final b a = new b();
    }

    public static b a() {
        return a.a;
    }

    private b() {
    }

    /**
     * 记录最近一次请求弹窗的时间戳
     */
    private long lastRequestTime = 0L;

    /**
     * 弹出通知开启引导弹窗
     *
     * @param activity 上下文,推荐使用当前Activity
     * @param listener 回调接口
     */
    public final void a(final Activity activity, final IPushActionListener listener) {
        if (listener == null) {
            return;
        }
        //检查当前授权情况
        com.vivo.push.util.g.a().execute(new c(this, activity, listener));
    }

    /**
     * 弹出通知开启引导弹窗，增加上次弹窗间隔时间设置
     *
     * @param activity      上下文,推荐使用当前Activity
     * @param listener      回调接口
     * @param intervalOfDay 间隔时间
     */
    public final void a(final Activity activity, final IPushActionListener listener, final long intervalOfDay) {
        if (listener == null) {
            return;
        }
        m.a();
        // Calls rejected by m.a(lastRequestTime) get state 1002 and leave the timestamp unchanged, so they do
        // not extend the wait.
        if (!m.a(lastRequestTime)) {
            t.c("NotifyGuideDialogManage", "tryShowGuideDialog: isCallingTooQuick, return");
            listener.onStateChanged(1002);
            return;
        }
        // Uses elapsedRealtime, which counts from boot and is not moved by wall-clock changes;
        // only the interval overload reads or writes this field.
        lastRequestTime = SystemClock.elapsedRealtime();
        com.vivo.push.util.g.a().execute(new e(this, activity, listener, intervalOfDay));
    }

    /**
     * 校验Activity状态及引导弹窗是否可用，返回0表示通过，否则返回错误状态码
     */
    static int checkGuideState(Activity activity) {
        //校验入参
        if (activity != null && !activity.isFinishing() && activity.getWindow() != null
                && activity.getWindow().getDecorView() != null
                && activity.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
            if (!com.vivo.push.restructure.a.a().g().a(16384)) {
                return 8106;
            }
            if (com.vivo.push.restructure.a.a().f().b(activity)) {
                return 8107;
            }
            //都没问题，返回0
            return 0;
        }
        // Any failed activity check returns 8105 before the two later checks run, so those see
        // only a live, visible activity.
        return 8105;
    }
}
