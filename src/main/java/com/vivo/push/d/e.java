/*
 * Follows the same flow as c, for the b.a overload that takes an interval. After checkGuideState
 * passes, the stored interval goes into the request along with the orientation flag, and f(this)
 * replaces d as the callback.
 */
package com.vivo.push.d;

import android.app.Activity;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.v;
import com.vivo.push.util.w;

/**
 * 子线程执行校验、拉起、回调操作
 */
final class e implements Runnable {

    final b manager;

    /**
     * 上下文
     */
    final Activity a;

    /**
     * Dialog弹窗间隔
     */
    final long c;

    /**
     * 回调接口
     */
    final IPushActionListener listener;

    /**
     * 构造函数
     */
    e(b manager, Activity activity, IPushActionListener listener, long intervalOfDay) {
        this.manager = manager;
        a = activity;
        this.listener = listener;
        // Kept as given; the rate-limit check in b does not read it, and it only travels into the
        // request built in run.
        c = intervalOfDay;
    }

    @Override
    public final void run() {
        final int tempState = b.checkGuideState(a);

        //校验未通过进行回调
        if (tempState != 0) {
            listener.onStateChanged(tempState);
            return;
        }

        final boolean isCrossOrientation = w.a(a);
        //发起请求
        final a request = new a(
                new g(c, v.a(), isCrossOrientation));
        //Dialog上报，单独超时阈值
        com.vivo.push.restructure.request.b task =
                new com.vivo.push.restructure.request.b<>(request, new f(this), 3000L);
        com.vivo.push.restructure.request.d.a().a(task);
    }
}
