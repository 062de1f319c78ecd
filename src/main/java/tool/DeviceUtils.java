/*
 * Creates a random UUID on the first call, stores it in private preferences and returns that
 * stored value afterwards.
 */
package tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 本机标识：第一次调用时生成 UUID 并保存在私有的 "device_info" 文件里，之后一直返回同一个值，
 * 直到应用数据被清除或重装。不放在 "user_info" 中，退出登录不会改变它。
 */
public class DeviceUtils {
    private static final String PREFS_NAME = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * The class lock keeps two threads in one process from both seeing null and storing different
     * IDs, and commit writes the value before it is returned.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
