package com.garratix.rn.utils;

/**
 * 字节数组转十六进制字符串
 */
public class HexString {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case digits per byte, no separator: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String hexifyByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Readable form for logs: the bytes in upper-case hex separated by spaces, {0x0A, (byte) 0xFF}
     * gives "0A FF".
     */
    public static String parseStringHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}
