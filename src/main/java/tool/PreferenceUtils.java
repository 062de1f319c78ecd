/*
 * Wraps the "user_info" SharedPreferences file in a process-wide instance obtained from
 * getInstance, which lazily opens the file from the application object. Setters write
 * synchronously with commit. Getters return 0, an empty string or an empty set for absent keys,
 * and the boolean getter returns the caller's default. The string constants are key names for
 * callers to pass in.
 */
package tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.garratix.rn.application.ALiApplication;

import java.util.HashSet;

/**
 * 本地文件保存工具类
 */
public class PreferenceUtils {
    public static PreferenceUtils INSTANCE;
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REQUEST_TIME = "request_time";
    public static final String UPDATE_TIME = "update_time";
    public static final String USER_NAME = "user_name";
    public static final String PIC_RANDOM = "pic_random";
    public static final String TIME = "time";
    public static final String TITLE = "title";
    public static final String IOTID = "iotid";
    public static final String FIRST_NOTICE = "first_notice";
    public static final String FLOW_DIALOG_TIME = "flow_dialog_time";
    public static final String WIFI_NAME = "wifi_name";
    public static final String WIFI_PASSWORD = "wifi_password";
    public static final String EVENTTYPE = "event_type";
    public static final String ISYINGJIE = "is_yingjie";
    public static final String IS_AGREE = "privacy_and_user";

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * Because of the contains check, a missing key reads as 0. If the key holds a value of another
     * type, getInt throws ClassCastException.
     */
    public int getIntValue(String key) {
        if (preferences.contains(key)) {
            return preferences.getInt(key, 0);
        } else {
            return 0;
        }
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public long getLongValue(String key) {
        if (preferences.contains(key)) {
            return preferences.getLong(key, 0);
        } else {
            return 0;
        }
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * A missing key reads as an empty string. A key explicitly stored as null also falls back to
     * the empty string.
     */
    public String getStringValue(String key) {
        if (preferences.contains(key)) {
            return preferences.getString(key, "");
        } else {
            return "";
        }

    }

    /**
     * Writes an empty set first and then the given set, with each step committed synchronously.
     */
    public void setHashSet(String key, HashSet<String> set) {
        preferences.edit().putStringSet(key, new HashSet<String>()).commit();
        preferences.edit().putStringSet(key, set).commit();
    }

    /**
     * An absent key yields a fresh empty set.
     */
    public HashSet<String> getHashSet(String key) {
        return (HashSet) preferences.getStringSet(key, new HashSet<String>());
    }

    public void setBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Unlike the other getters, this one falls back to the caller's defValue instead of a fixed
     * zero value.
     */
    public boolean getBooleanValue(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    private SharedPreferences preferences;

    /**
     * The method is synchronized so concurrent first calls create only one instance. It also binds
     * preferences to the application's "user_info" file in MODE_PRIVATE.
     */
    public static synchronized PreferenceUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PreferenceUtils();
            INSTANCE.preferences = ALiApplication.getInstance().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        }
        return INSTANCE;
    }

    private PreferenceUtils(Context context) {
        preferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /**
     * This constructor leaves preferences unset; only getInstance and the private Context
     * constructor assign it. The other methods therefore need an instance obtained through
     * getInstance.
     */
    public PreferenceUtils() {

    }

    /**
     * Removes every key in the user_info file, including all keys written under the constants
     * above.
     */
    public void clearPreference() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
    public void remove(String key){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
