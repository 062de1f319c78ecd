// Stand-in for the vivo push SDK's request task: a request to the push service, its callback and its timeout.
package com.vivo.push.restructure.request;

import java.util.concurrent.Callable;

public final class b<T> {

    /** Error code of this stand-in: the push service gave no answer in time, or the request failed. */
    public static final int ERROR_NO_ANSWER = -1;

    final Callable<T> a;
    final IPushRequestCallback<T> b;
    final long c;

    /**
     * @param request   asks the push service and returns its answer
     * @param callback  receives the answer
     * @param timeoutMs how long the answer is waited for
     */
    public b(Callable<T> request, IPushRequestCallback<T> callback, long timeoutMs) {
        a = request;
        b = callback;
        c = timeoutMs;
    }
}
