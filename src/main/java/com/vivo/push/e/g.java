/*
 * Logs, then calls d.sendProfileIdRequest with an empty string in place of a profile id and
 * operation code 3, where the add and delete tasks pass 1 and 2 with their given id.
 */
package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.t;

/**
 * To delete all profileIds.
 */
final class g implements Runnable {

    final d b;

    final IPushRequestCallback a;

    /**
     * 构造函数
     *
     * @param callback request callback.
     */
    g(d owner, IPushRequestCallback callback) {
        b = owner;
        a = callback;
    }

    @Override
    public final void run() {
        t.b("delete all profileIds");
        d.sendProfileIdRequest(b, "", a, 3);
    }
}
