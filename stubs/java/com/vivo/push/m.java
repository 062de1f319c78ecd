// Stand-in for the vivo push SDK's call guard for its public calls (rejects calls that come too quickly).
package com.vivo.push;

import android.os.SystemClock;

public final class m {

    /** Shortest time between two accepted calls, in ms of SystemClock.elapsedRealtime(). */
    private static final long MIN_CALL_INTERVAL = 3000L;

    private m() {
    }

    /** Readies the client before a public call; the stand-in has nothing to ready. */
    public static void a() {
    }

    /**
     * @param lastCallTime elapsedRealtime of the last accepted call, 0 when there was none
     * @return false when this call comes within MIN_CALL_INTERVAL of the last one
     */
    public static boolean a(long lastCallTime) {
        return lastCallTime == 0L || SystemClock.elapsedRealtime() - lastCallTime >= MIN_CALL_INTERVAL;
    }
}
