package com.garratix.rn.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a BLE advertising record into length-type-data items.
 */
public class ScanRecordUtil {


    /**
     * 解析 BLE 广播记录。将原始字节数组解析成多个 AdItem。
     *
     * @param scanRecord 原始广播记录 (byte array)
     * @return 解析成的 AdItem 列表
     */
    public static List<AdItem> parseToAds(byte[] scanRecord) {
        // 创建结果列表来保存解析后的 AdItem 对象
        List<AdItem> ads = new ArrayList<>();
        // 当前解析的偏移
        int offset = 0;
        AdItem ad;
        // Each step skips the item plus its one length byte, e.g. an item with length 3 at offset
        // 0 puts the next one at offset 4.
        do {
            // 调用 parseToAd 解析每个单独的 AdItem，并在解析完毕后跳过 AdItem 的长度
            ad = parseToAd(scanRecord, offset);
            // 如果解析失败或没有更多的 AdItem，停止解析
            if (ad == null) {
                // Parsing stops at the first item parseToAd rejects, and the items read so far are
                // still returned.
                return ads;
            }
            // 将解析成功的 AdItem 添加到结果列表中
            ads.add(ad);
            // 更新已解析的长度，准备解析下一个 AdItem
            offset += ad.length + 1; // 增加当前 AdItem 的长度 + 1 字节的长度字段本身
        } while (ad.length > 0); // 如果当前 AdItem 的长度不大于 0，则结束解析
        return ads; // 返回解析后的 AdItem 列表
    }

    /**
     * 解析单个 AdItem。
     *
     * @param scanRecord 原始广播记录 (byte array)
     * @param offset     当前解析的位置 (偏移)
     * @return 如果解析成功，返回独立的 AdItem 对象，否则返回 null
     */
    private static AdItem parseToAd(byte[] scanRecord, int offset) {
        // 检查是否剩余足够的数据进行解析（Ad 至少需要长度和类型字段）
        if (scanRecord.length <= offset + 1) {
            return null;
        }

        // 获取当前 AdItem 的长度
        byte length = scanRecord[offset];
        // 获取当前 AdItem 的类型
        byte type = scanRecord[offset + 1];

        // 子段解析结束（长度为 0 或超出有效范围）
        if (length <= 0x00) {
            // length is a signed byte, so values of 0x80 and above are negative and also end
            // parsing.
            return null;
        }

        // 创建一个新的 AdItem 对象以保存解析结果
        AdItem adItem = new AdItem();
        adItem.length = length; // 保存 Ad 长度
        adItem.type = type; // 保存 Ad 类型

        // 提取 Ad 数据区 (从偏移 + 2 的位置开始，共 length - 1 个字节)
        byte[] subArray = subArray(scanRecord, offset + 2, offset + length); // 截取出 value 数据
        // Takes length - 1 bytes, offset+2 through offset+length inclusive. If the record is too
        // short, the item is dropped and parsing ends.
        if (subArray != null) {
            // Only printable ASCII, tab, LF and CR are kept, so content can be shorter than the
            // data or even empty.
            adItem.content = bytesToStringWithCustomFilter(subArray);
        } else {
            return null;
        }
        return adItem; // 返回解析成功的 AdItem
    }

    private static String bytesToStringWithCustomFilter(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();

        for (byte b : bytes) {
            // 判断字节是否可打印或者常用空白字符
            if ((b >= 0x20 && b <= 0x7E)       // 可打印的ASCII字符
                    || b == 0x0A        // 换行符 \n
                    || b == 0x0D        // 回车符 \r
                    || b == 0x09) {     // 水平制表符 \t
                stringBuilder.append((char) b);
            }
            // 其他不可打印的字符则跳过
        }

        return stringBuilder.toString();
    }

    /**
     * 获取字节数组中的子数组，指定开始和结束的引索，包含开始和结束偏移。
     *
     * @param arr        原始字节数组
     * @param startIndex 子数组开始的引索 (包括)
     * @param endIndex   子数组结束的引索 (包括)
     * @return 返回提取的子数组
     */
    private static byte[] subArray(byte[] arr, int startIndex, int endIndex) {
        // 如果原始数组长度小于等于 endIndex，返回 null 表示不可分割
        if (arr.length <= endIndex) {
            // endIndex must be a valid index. A null result tells parseToAd to drop the item.
            return null;
        }
        // 创建一个新的数组来保存子数组
        byte[] createdArr = new byte[endIndex - startIndex + 1];
        // 循环遍历从 startIndex 到 endIndex 的字节，将其存储到 createdArr 中
        for (int i = startIndex; i <= endIndex; i++) {
            createdArr[i - startIndex] = arr[i];
        }
        return createdArr; // 返回创建的子数组
    }

    /**
     * 代表一个 AdItem，包含长度、类型和数据内容。
     */
    public static class AdItem {
        byte length; // 数据长度
        byte type; // 数据类型
        String content; // 数据内容

        public byte getLength() {
            return length;
        }

        public byte getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        @Override
        public String toString() {
            // type is sign-extended, so a byte of 0xFF prints as ffffffff.
            return "AdItem{" +
                    "length=" + length +
                    ", type=" + Integer.toHexString(type) +
                    ", content='" + new String(content) + '\'' +
                    '}';
        }
    }
}
