/*
 * Adjusts the system bars of an Activity or Window: it makes the status bar transparent or
 * coloured, switches its icons between dark and light, measures its height and hides the
 * navigation bar. setLightStatusBar picks a path by the ROM type reported by RomUtils. On MIUI it
 * sets a vendor extra flag through reflection, and on FLYME and native Android it sets system UI
 * visibility flags. The Activity overload caches the ROM type in Constants.DEVICE_FIRM, while the
 * Window overload queries it on every call. Each setSystemUiVisibility call here replaces the
 * decor view's whole flag value rather than adding to it.
 */
package tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorRes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {
    /**
     * There is no null check here, so the activity and its window must be non-null.
     */
    public static void transparencyBar(Activity activity) {
        Window window = activity.getWindow();
        // The translucent status flag must be cleared before the colour is set, because while it
        // is on, the system ignores setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 添加 Flag 把状态栏设为可绘制模式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 去掉原来的颜色，设置状态栏为透明
        window.setStatusBarColor(Color.TRANSPARENT);
        // 内容延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * 设置状态栏颜色
     *
     * @param color int
     */
    public static void setStatusBarColor(Activity activity, @ColorRes int color) {
        // The color argument is a colour resource id, resolved through getResources().getColor. A
        // null activity or a null window makes the call a no-op.
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();

        if (window == null) {
            return;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 添加 Flag 把状态栏设为可绘制模式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置状态栏颜色
        window.setStatusBarColor(activity.getResources().getColor(color));
        // 状态栏深色文字
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    }

    /**
     * MIUI 设置状态栏颜色夜间模式(白天--深色文字)
     * 设置状态栏字体图标为深色，需要MIUIV6以上
     *
     * @param lightStatusBar 是否把状态栏字体及图标颜色设置为深色
     */
    private static void MIUISetStatusBarLightMode(Object activityOrDialog, boolean lightStatusBar) {
        // The target must be an Activity or a Window; any other object returns without any change.
        Window window = null;
        if (activityOrDialog instanceof Activity) {//增加对传入Activity对象的处理
            window = ((Activity) activityOrDialog).getWindow();
        } else if (activityOrDialog instanceof Window) {
            window = (Window) activityOrDialog;
        }
        if (window == null) {
            return;
        }
        Class<? extends Window> clazz = window.getClass();
        try {
            int darkModeFlag = 0;
            // The MIUI dark-mode flag value is read through reflection and passed to setExtraFlags
            // as both value and mask to set it, or as 0 with the same mask to clear it. On ROMs
            // without these classes, the exception is swallowed and nothing changes.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            if (lightStatusBar) {
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
            } else {
                extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
            }
            // On MIUI V7 and later, the native visibility flags are also applied, and content
            // stays laid out under the status bar in both branches.
            if (RomUtils.isMiUIV7OrAbove()) {
                if (lightStatusBar) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//状态栏透明且黑色字体
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//清除黑色字体
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The ROM type is computed once and cached in Constants.DEVICE_FIRM, where -1 means not yet
     * known. FLYME and ANDROID_NATIVE share the native path, and any other value does nothing.
     * darkText selects dark icons, and trans keeps content laid out under the bar.
     */
    public static void setLightStatusBar(Activity activityOrDialog, boolean darkText, boolean trans) {
        int deviceFirm = Constants.DEVICE_FIRM;
        if (deviceFirm == -1) {
            Constants.DEVICE_FIRM = RomUtils.getLightStatusBarAvailableRomType();
        }
        switch (Constants.DEVICE_FIRM) {
            case RomUtils.MIUI:
                MIUISetStatusBarLightMode(activityOrDialog, darkText);
                break;

            case RomUtils.FLYME:
                setAndroidNativeLightStatusBar(activityOrDialog, darkText, trans);
                break;

            case RomUtils.ANDROID_NATIVE:
                setAndroidNativeLightStatusBar(activityOrDialog, darkText, trans);
                break;
        }
    }

    /**
     * This overload uses the same dispatch for a bare Window, such as a dialog's window. Unlike
     * the Activity overload, it asks RomUtils on every call instead of using the cache.
     */
    public static void setLightStatusBar(Window window, boolean darkText, boolean trans) {
        int deviceFirm = RomUtils.getLightStatusBarAvailableRomType();

        switch (deviceFirm) {
            case RomUtils.MIUI:
                MIUISetStatusBarLightMode(window, darkText);
                break;

            case RomUtils.FLYME:
                setAndroidNativeLightStatusBar(window, darkText, trans);
                break;

            case RomUtils.ANDROID_NATIVE:
                setAndroidNativeLightStatusBar(window, darkText, trans);
                break;
        }
    }

    /**
     * 设置魅族状态栏深色浅色切换
     */
    private static boolean setFlymeLightStatusBar(Object activityOrDialog, boolean dark) {
        boolean result = false;

        Window window = null;
        if (activityOrDialog instanceof Activity) {//增加对传入Activity对象的处理
            window = ((Activity) activityOrDialog).getWindow();
        } else if (activityOrDialog instanceof Window) {
            window = (Window) activityOrDialog;
        }
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 设置android 6.0以上 文字浅色或者深色
     *
     * @param activityOrWindow 对象
     * @param dark     是否深色
     */
    private static void setAndroidNativeLightStatusBar(Object activityOrWindow, boolean dark, boolean trans) {
        // The two booleans map to one visibility value: dark and trans give
        // LIGHT_STATUS_BAR|LAYOUT_FULLSCREEN, dark alone gives LIGHT_STATUS_BAR, trans alone gives
        // LAYOUT_STABLE|LAYOUT_FULLSCREEN, and neither gives LAYOUT_STABLE.
        View decor = null;
        if (activityOrWindow instanceof Activity) {
            decor = ((Activity) activityOrWindow).getWindow().getDecorView();
        } else if (activityOrWindow instanceof Window) {
            decor = ((Window) activityOrWindow).getDecorView();
        }
        if (decor == null) {
            return;
        }
        if (dark) {
            if (trans) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            if (trans) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // From Android R on, the status_bar_height dimension is looked up by name, and a fixed 25dp
        // converted by DisplayUtil.dip2px is used if it is missing. Earlier versions read the
        // internal status_bar_height dimension, and the method returns 0 if that lookup fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : DisplayUtil.dip2px(context, 25.0F);
        } else {
            try {
                // The internal R.dimen class is instantiated by reflection. Its status_bar_height
                // field is converted to text and parsed back into a resource id, which is then
                // resolved to pixels for this context.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(o).toString());
                return context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    //隐藏系统导航栏
    public static void hideBottomUIMenu(Activity activity, boolean hide) {
        //隐藏虚拟按钮
        View decorView = activity.getWindow().getDecorView();
        // Hiding combines a fullscreen layout, hidden status and navigation bars and IMMERSIVE, so
        // an edge swipe brings the bars back. Showing resets everything to SYSTEM_UI_FLAG_VISIBLE,
        // which also clears any light-status-bar flag set earlier.
        if (hide) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }


}
