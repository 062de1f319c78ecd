/*
 * Compares dotted version strings numerically, segment by segment, treating absent segments as 0
 * and stripping non-digits from each segment. The four predicates only test the sign of compare.
 */
package com.garratix.rn.utils;

public class VersionUtils {

    public static int compare(String version1, String version2) {
        // Either argument null compares equal, so isEqual and isAtLeast return true and the other
        // two predicates return false.
        if (version1 == null || version2 == null) {
            return 0; // 无法比较，返回0
        }
        // 按点号分割版本字符串
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);
        // Example: "1.2" vs "1.10.0" compares 1 with 1, then 2 with 10, and returns -8. "1.2" vs
        // "1.2.0" is equal because the absent third segment counts as 0.
        for (int i = 0; i < maxLength; i++) {
            int num1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int num2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            if (num1 != num2) {
                return num1 - num2; // 返回差值
            }
        }
        return 0; // 版本相等
    }

    /**
     * 提取版本号部分，忽略非数字字符
     * @param part 版本号部分
     * @return 提取的整数值
     */
    private static int parseVersionPart(String part) {
        try {
            // 提取数字部分（如 "2suvf" -> "2"）
            String numericPart = part.replaceAll("[^\\d]", "");
            // All digits are concatenated, so "2rc3" counts as 23. A segment with no digits, such
            // as "beta", counts as 0, and one beyond int range makes parseInt throw, which also
            // yields 0.
            return numericPart.isEmpty() ? 0 : Integer.parseInt(numericPart);
        } catch (NumberFormatException e) {
            return 0; // 异常时返回0
        }
    }

    public static boolean isAtLeast(String version1, String version2) {
        return compare(version1, version2) >= 0;
    }

    public static boolean isGreaterThan(String version1, String version2) {
        return compare(version1, version2) > 0;
    }

    public static boolean isLessThan(String version1, String version2) {
        return compare(version1, version2) < 0;
    }

    public static boolean isEqual(String version1, String version2) {
        return compare(version1, version2) == 0;
    }
}
