/*
 * Converts dp to px and holds the screen width.
 */
package tool;

import android.content.Context;

/**
 * 尺寸换算。screenWidthPx 是屏幕宽度(px)，MainActivity 启动时从 DisplayMetrics 写入，之前为 0。
 */
public class DisplayUtil {
    public static int screenWidthPx;

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating, so 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dipValue * scale + 0.5f);
    }
}
