/*
 * Picks one of a fixed set of pet or person notification phrases from the event timestamp instead
 * of a random source, so the same timestamp always yields the same phrase.
 */
package com.garratix.rn.home;

import java.util.Arrays;
import java.util.List;

public class MessageType {
    private static final List<String> notificationMessagesForPet = Arrays.asList(
            "您的宠物刚刚活动了",
            "您的宠物出现在画面中",
            "您的宠物正在散步",
            "您的宠物正在观察",
            "您的宠物正在玩耍",
            "您的宠物正在休息"
    );

    private static final List<String> notificationMessagesForPerson = Arrays.asList(
            "有人在画面中出现",
            "有人在画面中活动",
            "有人出现在画面中",
            "有人在画面中移动",
            "有人在画面中经过"
    );

    /**
     * Sums the character codes of the timestamp's decimal digits and takes the remainder by the
     * list size. Example: 123 gives '1'+'2'+'3' = 49+50+51 = 150, which is index 0 for both the
     * six pet phrases and the five person phrases. A minus sign adds 45, so the sum stays
     * non-negative; an empty list would make % throw ArithmeticException.
     */
    public static int getRandomIndexByTimestamp(List<String> msgList, long timestamp) {
        char[] chars = String.valueOf(timestamp).toCharArray();
        int sum = 0;
        for (char c : chars) {
            sum += c;
        }
        return sum % msgList.size();
    }

    public static String getRandomMessageForPet(long timestamp) {
        return notificationMessagesForPet.get(getRandomIndexByTimestamp(notificationMessagesForPet, timestamp));
    }

    public static String getRandomMessageForPerson(long timestamp) {
        return notificationMessagesForPerson.get(getRandomIndexByTimestamp(notificationMessagesForPerson, timestamp));
    }
}
