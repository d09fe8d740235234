/*
 * Packs four 12-bit fields of a long into a dotted decimal string and parses such a string back.
 * The main method prints one round trip.
 */
package com.minobex.blepenlib.utils;

public class PageUtil {
    /**
     * 将long整型转换为页地址字符串，四个字段各占12位，分别位于第40、24、12、0位起
     */
    public static String longToAddress(long l) {
        return String.format("%d.%d.%d.%d",
            (int) ((l >> 40) & 0xFFF),  // 第1段
            (int) ((l >> 24) & 0xFFF),  // 第2段
            (int) ((l >> 12) & 0xFFF),  // 第3段
            (int) (l & 0xFFF)           // 第4段
        );
    }

    /**
     * 反向转换：从地址字符串转回long整型
     */
    public static long addressToLong(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid address format");
        }

        // Each field is cast to long before shifting, because an int shifted by 40 would in effect
        // shift by only 8.
        return (long) validateAndParse(parts[0]) << 40 | (long) validateAndParse(parts[1]) << 24
                | (long) validateAndParse(parts[2]) << 12 | validateAndParse(parts[3]);
    }

    // 验证方法（确保每个数值不超过12位）
    private static int validateAndParse(String s) {
        int value = Integer.parseInt(s);
        if (value < 0 || value > 4095) { // 4095 = 2^12-1
            throw new IllegalArgumentException("Value out of range: " + value);
        }
        return value;
    }



    // 测试示例
    public static void main(String[] args) {
        long original = 1302921278935076L;
        String address = longToAddress(original);
        System.out.println("Address: " + address);
        
        long restored = addressToLong(address);
        System.out.println("Restored: " + restored);
    }
}
