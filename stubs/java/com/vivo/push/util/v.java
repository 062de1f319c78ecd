// Stand-in for the vivo push SDK's client version, carried by its requests to the push service.
package com.vivo.push.util;

public final class v {

    private static final int SDK_VERSION = 1;

    private v() {
    }

    public static int a() {
        return SDK_VERSION;
    }
}
