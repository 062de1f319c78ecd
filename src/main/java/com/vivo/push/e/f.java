package com.vivo.push.e;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.t;

/**
 * To delete profileId.
 */
final class f implements Runnable {

    final d c;

    final IPushRequestCallback b;

    final String a;

    /**
     * 构造函数
     *
     * @param profileId profile Id
     * @param callback  delete profile id callback.
     */
    f(d owner, String profileId, IPushRequestCallback callback) {
        c = owner;
        a = profileId;
        b = callback;
    }

    @Override
    public final void run() {
        t.b("delete profileId");
        // Operation code 2 is the delete case for the single profile id held in a.
        d.sendProfileIdRequest(c, a, b, 2);
    }
}
