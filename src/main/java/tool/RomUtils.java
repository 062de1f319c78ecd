/*
 * Picks how the device can darken status-bar text. It tries the MIUI version from a hidden system
 * property read through reflection, then the build display string, then the SDK level, and the
 * first match wins.
 */
package tool;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * 判断系统能用哪种方式把状态栏文字设为深色，返回值供 StatusBarUtil 使用：
 * 1 MIUI V6 及以上，2 魅族 Flyme，3 Android 6.0 及以上原生方式，4 其他(不设置)。
 */
public class RomUtils {
    static final int MIUI = 1;
    static final int FLYME = 2;
    static final int ANDROID_NATIVE = 3;
    private static final int NA = 4;

    public static int getLightStatusBarAvailableRomType() {
        // Checked first, so a MIUI 6+ device on Android 6.0 or later reports 1, not 3.
        if (getMiUIVersion() >= 6) {
            return MIUI;
        }
        if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")) {
            return FLYME;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ANDROID_NATIVE;
        }
        return NA;
    }

    public static boolean isMiUIV7OrAbove() {
        return getMiUIVersion() >= 7;
    }

    /**
     * MIUI 版本号取自系统属性 ro.miui.ui.version.name（如 "V12" 得 12）；不是 MIUI 时返回 -1。
     */
    private static int getMiUIVersion() {
        String name = getSystemProperty("ro.miui.ui.version.name");
        // A missing or unreadable property arrives as "" and fails this check, and a suffix that
        // is not a whole number also gives -1.
        if (name.startsWith("V")) {
            try {
                return Integer.parseInt(name.substring(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    // android.os.SystemProperties 是隐藏 API，通过反射读取；读取失败时返回 ""
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
