/*
 * Debounces clicks with one shared timestamp.
 */
package tool;

/**
 * 防抖：isFastClick1 在距上一次被放行的调用不足 500 毫秒时返回 true，调用方此时直接忽略这次事件。
 */
public class Util {
    private static final int MIN_DELAY_TIME = 500;
    private static long lastClickTime1;

    public static synchronized boolean isFastClick1() {
        long currentTime = System.currentTimeMillis();
        // Refused calls leave the timestamp alone: allowed at 1000, refused at 1300, allowed at
        // 1600.
        if (currentTime - lastClickTime1 < MIN_DELAY_TIME) {
            return true;
        }
        lastClickTime1 = currentTime;
        return false;
    }
}
