/*
 * Converts bytes to lowercase hex and hex back to bytes, two characters per byte, and writes bytes
 * as unseparated decimal digits.
 */
package com.minobex.blepenlib.utils;

public class HexUtil {

    /**
     * 十六进制字符串转字节数组，每两位一个字节
     */
    public static byte[] hexStringToBytes(String hexString) {
        // An odd-length string drops its last character: "abc" gives the one byte 0xab.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节数组转十六进制字符串，每字节两位小写，无分隔
     */
    public static String formatHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // b & 0xFF yields 0..255, so (byte) -1 becomes 255 and prints as "ff".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 每个字节（0或1）转为一个字符"0"或"1"
     */
    public static String formatBinaryString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(b);
        }
        return builder.toString();
    }
}
