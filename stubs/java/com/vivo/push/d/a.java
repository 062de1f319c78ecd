// Stand-in for the vivo push SDK's notification-guide request; the push service is not rebuilt: its stand-in accepts the request and answers 0.
package com.vivo.push.d;

import com.vivo.push.util.t;

import java.util.concurrent.Callable;

final class a implements Callable<Integer> {

    private final g mParams;

    a(g params) {
        mParams = params;
    }

    @Override
    public Integer call() {
        t.b("notify guide request: intervalOfDay=" + mParams.a + ", version=" + mParams.b
                + ", crossOrientation=" + mParams.c);
        return 0;
    }
}
