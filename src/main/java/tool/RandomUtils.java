/*
 * Builds strings of the requested length from 62 ASCII letters and digits using java.util.Random.
 */
package tool;

import java.util.Random;

public class RandomUtils {
    // 生成指定长度的随机字符串
    public static String generateRandomString(int length) {
        // 定义可用字符
        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        Random random = new Random();
        StringBuilder result = new StringBuilder();
        // Each position draws an index from 0 to 61. A length of zero or a negative length returns
        // an empty string.
        for (int i = 0; i < length; i++) {
            result.append(characters.charAt(random.nextInt(characters.length())));
        }
        return result.toString();
    }
}
