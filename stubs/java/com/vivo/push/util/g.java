// Stand-in for the vivo push SDK's executor: one background thread running the push tasks in order.
package com.vivo.push.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class g {

    private static final ExecutorService a = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vivo-push");
        thread.setDaemon(true);
        return thread;
    });

    private g() {
    }

    public static ExecutorService a() {
        return a;
    }
}
