// Stand-in for the vivo push SDK's notification-guide request parameters.
package com.vivo.push.d;

final class g {

    /** Days between two guides, 0 when the caller gave none. */
    final long a;

    /** Client version (util.v). */
    final int b;

    /** Whether the activity is in landscape. */
    final boolean c;

    g(int sdkVersion, boolean isCrossOrientation) {
        this(0L, sdkVersion, isCrossOrientation);
    }

    g(long intervalOfDay, int sdkVersion, boolean isCrossOrientation) {
        a = intervalOfDay;
        b = sdkVersion;
        c = isCrossOrientation;
    }
}
