// Stand-in for the vivo push SDK's request dispatcher: runs a request against the push service stand-in and reports its answer or a timeout.
package com.vivo.push.restructure.request;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class d {

    private static final d INSTANCE = new d();

    private final ExecutorService mWorkers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "vivo-push-request");
        thread.setDaemon(true);
        return thread;
    });

    private d() {
    }

    public static d a() {
        return INSTANCE;
    }

    public <T> void a(final b<T> task) {
        mWorkers.execute(() -> {
            Future<T> answer = mWorkers.submit(task.a);
            T result;
            try {
                result = answer.get(task.c, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | InterruptedException | ExecutionException e) {
                answer.cancel(true);
                com.vivo.push.util.t.c("PushRequest", "no answer: " + e);
                task.b.onError(b.ERROR_NO_ANSWER);
                return;
            }
            task.b.onSuccess(result);
        });
    }
}
