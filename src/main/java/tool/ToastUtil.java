/*
 * Shows a short toast from any thread, centred or at the default position.
 */
package tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast 工具类。可在任意线程调用：不在主线程时转到主线程显示。
 */
public class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    //屏幕中间显示
    public static void ToastCenter(Context context, String msg) {
        show(context, msg, true);
    }

    //屏幕底部显示
    public static void ToastBottow(Context context, String msg) {
        show(context, msg, false);
    }

    private static void show(Context context, String msg, boolean center) {
        // Off the main thread the same call is re-posted to the main looper, where this check
        // passes and the toast is built.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> show(context, msg, center));
            return;
        }
        // The application context means the toast holds no reference to the Context passed in.
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
