/*
 * Packs and unpacks ints as big-endian 4-byte or 2-byte arrays, and joins two arrays. The pack and
 * unpack methods are inverse pairs; inputs must be non-null and long enough.
 */
package com.tencent.tga.livesdk.util;

public class ByteUitl {

    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {

        // Result length is the sum of both lengths; a null argument throws NullPointerException.
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    public static byte[] intTo4Bytes(int value) {

        byte[] result = new byte[4];
        result[0] = (byte) (value >>> 24);//取最高8位放到0下标
        // Shifting left then unsigned right isolates one byte, so 0x12345678 becomes {0x12, 0x34,
        // 0x56, 0x78}.
        result[1] = (byte) (value << 8 >>> 24);
        result[2] = (byte) (value << 16 >>> 24);
        result[3] = (byte) (value << 24 >>> 24); //取最低8位放到3下标
        return result;
    }

    public static int byteTo4int(byte[] src) {

        // Masking with 0xFF stops sign extension; needs at least 4 bytes.
        return src[3] & 0xFF | (src[2] & 0xFF) << 8 | (src[1] & 0xFF) << 16 | (src[0] & 0xFF) << 24;
    }

    public static byte[] intTo2Bytes(int value) {

        byte[] src = new byte[2];
        // Keeps only the low 16 bits. bytesTo2Int returns 0 to 65535, so -1 packs to {0xFF, 0xFF}
        // and reads back as 65535.
        src[0] = (byte) ((value >> 8) & 0xFF);
        src[1] = (byte) (value & 0xFF);
        return src;
    }

    public static int bytesTo2Int(byte[] src) {

        return (src[0] & 0xFF) << 8 | src[1] & 0xFF;
    }
}
