package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.t;

/**
 * To add profileId.
 */
final class e implements Runnable {

    final d c;

    final IPushRequestCallback b;

    final String a;

    /**
     * 构造函数
     *
     * @param profileId profile Id
     * @param callback  request callback
     */
    e(d owner, String profileId, IPushRequestCallback callback) {
        c = owner;
        a = profileId;
        b = callback;
    }

    @Override
    public final void run() {
        t.b("add profileId");
        // Operation code 1 is the add case. f uses 2 and g uses 3 for the same call.
        d.sendProfileIdRequest(c, a, b, 1);
    }
}
