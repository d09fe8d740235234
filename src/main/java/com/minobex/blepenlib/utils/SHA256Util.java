/*
 * Builds hex strings for the TDES key and data. The key comes from a hex key and a sync number,
 * and the data from eight bytes of the SHA-256 digest of a MAC string, produced through
 * getSHA256StrJava and byte2Hex. A balanced random 32-bit value from randomBinary is fed to
 * randomBinaryToHex to get four bytes.
 */
package com.minobex.blepenlib.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Util {

    public static String getSHA256StrJava(String str){
        MessageDigest messageDigest;
        String encodeStr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes("UTF-8"));
            encodeStr = byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns the empty string when either exception is caught, so callers get "" instead of a
        // digest.
        return encodeStr;
    }

    private static String byte2Hex(byte[] bytes){
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i=0;i<bytes.length;i++){
            // Masking with 0xFF stops sign extension, and one-digit results are padded, so 0x0A
            // gives "0a" and the output is 64 lowercase hex digits.
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length()==1){
                //1得到一位的进行补0操作
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    public static String getDefaultTDESKey() {
        String penlibdefaultkey = "TDES_KEY_PLACEHOLDER";
        return penlibdefaultkey;
    }


    public static String getTDESKey(String penlibdefaultkey, String penmSyncNum) {
        byte[] myBytes = new byte[24];
        byte[] normbytes = HexUtil.hexStringToBytes(penlibdefaultkey);
        int n = 0;
        int m = 0;
        for (n = 0; n < normbytes.length; n++) {
            myBytes[m] = normbytes[n];
            m++;
        }

        byte[] penSyncNunBytes = penmSyncNum.getBytes();
        int y = penSyncNunBytes.length;
        Log.d("_Tag", "getTDESKey penmSyncNum: " + penmSyncNum);
        Log.d("_Tag", "getTDESKey penSyncNunBytes: " + y);

        // With an 8-byte key, m starts at 8, so 23 - m walks from 15 down to 8 while y walks back
        // from the sync number's last byte. The result is key, last eight sync bytes in order, key
        // again. Fewer than eight sync bytes throws an index error.
        for (int x = 0; x < 8; x++) {
            y = y - 1;
            myBytes[23 - m] = penSyncNunBytes[y];
            m++;
        }

        for (n = 0; n < normbytes.length; n++) {
            myBytes[m] = normbytes[n];
            m++;
        }


        return HexUtil.formatHexString(myBytes);
    }


    public static String getTDESData(String mac) {
        byte[] data = HexUtil.hexStringToBytes(SHA256Util.getSHA256StrJava(mac));
        // Picks eight fixed bytes of the 32-byte digest, so the result is 8 bytes formatted as
        // hex.
        byte[] value = {data[1], data[6], data[10], data[14], data[19], data[21], data[24], data[26]};
        return HexUtil.formatHexString(value);
    }

    /**
     * 返回一个包含随机的16个"0"和16个"1"的32位二进制字符串
     */
    public static byte[] randomBinary() {
        //返回的32位二进制字符串
        byte[] binaryBits = new byte[32];

        //初始化0的个数
        int num_0 = 16;
        //初始化1的个数
        int num_1 = 16;
        int bit;
        //32位二进制字符串
        for (int i = 0; i < 32; i++) {
            //生成0到1的随机数
            bit = (int)(0 + Math.random() * (2 - 0));

            // Once one count reaches zero the other value is forced, so the array always holds
            // exactly sixteen 0s and sixteen 1s.
            if (num_0 == 0) {
                bit = 1;
            }
            if (num_1 == 0) {
                bit = 0;
            }
            if (bit == 0) {
                num_0--;
            } else {
                num_1--;
            }
            binaryBits[i] = (byte) bit;
        }

        Log.d("_tag","=============random32============="+ HexUtil.formatBinaryString(binaryBits));
        return binaryBits;
    }

    /**
     * 将二进制随机数转换成4个字节的文件序列号
     */
    public static byte[] randomBinaryToHex(byte[] binaryBits) {
      //将二进制转换为十六进制
        long ll = Long.parseLong(HexUtil.formatBinaryString(binaryBits), 2);
        byte[] binary_hex = new byte[4];
        for (int i = 0; i < binary_hex.length; i++) {
            // Bytes come out least significant first, so a value of 0x12345678 yields 78 56 34 12.
            binary_hex[i] = (byte) (ll & 0xFF);
            ll = ll >> 8;
        }
        return binary_hex;
    }



}
