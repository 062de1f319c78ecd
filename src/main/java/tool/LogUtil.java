/*
 * Wraps android.util.Log at info, debug, error and warning levels, and every call is gated by the
 * static isOpen switch. The one-argument forms use a fixed default tag.
 */
package tool;

import android.util.Log;

public class LogUtil {
   /**
    * This switch is public, mutable and starts true. Setting it to false silences every method in
    * this class at once.
    */
   public static boolean isOpen = true;

    public static void i(String tag, String info) {
        if(isOpen) {
            Log.i(tag, info);
        }
    }

    public static void i(String info) {
        if(isOpen) {
            Log.i("xygen", info);
        }
    }

    public static void d(String tag, String info) {
        if(isOpen) {
            Log.d(tag, info);
        }
    }

    public static void d(String info) {
        if(isOpen) {
            Log.d("xygen", info);
        }
    }

    public static void e(String tag, String info) {
        if(isOpen) {
            Log.e(tag, info);
        }
    }

    public static void e(String info) {
        if(isOpen) {
            Log.e("xygen", info);
        }
    }

    public static void w(String tag, String info) {
        if(isOpen) {
            Log.w(tag, info);
        }
    }

    public static void w(String info) {
        if(isOpen) {
            Log.w("xygen", info);
        }
    }
}
