// Stand-in for the mPaaS common string helper.
package com.alipay.mobile.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
