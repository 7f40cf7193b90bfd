package com.mt.retail.mtutil;

import java.util.HashMap;
import java.util.Map;

public class MtBytesUtil
{

    /**
     * Index equals nibble value, so a 4-bit value looks up its hex digit directly; only upper-case
     * letters appear here.
     */
    private static final char[] HEX_CHAR_TABLE = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    //hex转byte
    private static final Map<Character, Byte> MAP = new HashMap<>();

    /**
     * Builds the reverse lookup from the table, so only upper-case hex digits are recognised when
     * parsing.
     */
    static
    {
        for (int i = 0; i < HEX_CHAR_TABLE.length; i++)
        {
            MAP.put(HEX_CHAR_TABLE[i], (byte) i);
        }
    }

    /**
     * Convert byte[] to Hex string.
     * byte[] -> hex String: 0x55 0xAA 0x07 0x02 0x6D 0x00 0x00 0x04 0x00 0x11 0x24
     *
     * @param array the specified byte array
     * @return a hex string upper case.
     */
    public static String toHexString(byte[] array)
    {
        StringBuilder stringBuilder = new StringBuilder();
        // An empty array yields an empty string; a null array throws.
        for (byte b : array)
        {
            // Masking keeps the high nibble in 0..15 even for negative bytes; for 0xAA, (0xAA &
            // 0xF0) >> 4 = 10, giving 'A'.
            stringBuilder.append(HEX_CHAR_TABLE[(b & 0xF0) >> 4]);
            stringBuilder.append(HEX_CHAR_TABLE[b & 0xF]);
        }
        return stringBuilder.toString();
    }

    /**
     * Convert hex string to byte[]
     * if hex String is : 0707
     * byte[] is : 0x07, 0x07
     *
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] toByteArray(String hexString)
    {
        // An odd-length string drops its final character, since length / 2 rounds down.
        byte[] array = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++)
            array[i] = (byte) ((MAP.get(hexString.charAt(i * 2)) << 4) + MAP.get(hexString.charAt(i * 2 + 1)));
        return array;
    }

    public static byte[] mergeByteArray(byte[] a, byte[] b)
    {
        // When one side is null the other array itself is returned, not a copy; both null gives
        // null.
        if (a == null) return b;
        if (b == null) return a;
        byte[] byteMerger = new byte[a.length + b.length];
        System.arraycopy(a, 0, byteMerger, 0, a.length);
        System.arraycopy(b, 0, byteMerger, a.length, b.length);
        return byteMerger;
    }

    public static int bigEndianFourBytesToInt(byte[] bytesValue, int offset)
    {
        // Reads offset..offset+3 with the first byte most significant; 0xFF 0xFF 0xFF 0xFF gives
        // -1 because the result is a signed int.
        return ((bytesValue[offset] & 0xFF) << 24) | ((bytesValue[offset + 1] & 0xFF) << 16) | ((bytesValue[offset + 2] & 0xFF) << 8) | ((bytesValue[offset + 3] & 0xFF));
    }

    public static int bigEndianTwoBytesToInt(byte[] bytesValue, int offset)
    {
        // Result is always 0..65535; bytes 0x01 0x02 give 258.
        return ((bytesValue[offset] & 0xFF) << 8 | (bytesValue[offset + 1] & 0xFF)) & 0xFFFF;
    }

    public static int littleEndianTwoBytesToInt(byte[] bytesValue, int offset)
    {
        // Low byte first; bytes 0x01 0x02 give 513.
        return ((bytesValue[offset] & 0xFF) | (bytesValue[offset + 1] & 0xFF) << 8) & 0xFFFF;
    }

    public static boolean isGBK(byte byte1, byte byte2)
    {
        // Masking turns signed bytes into 0..255 so the range checks work for values above 0x7F.
        int value1 = byte1 & 0xFF;
        int value2 = byte2 & 0xFF;
        return (value1 >= 0x81 && value1 <= 0xFE) && (value2 >= 0x40 && value2 <= 0xFE)
                && value2 != 0x7F;
    }

    public static boolean isPrint(byte data)
    {
        // Byte is signed, so values 0x80..0xFF are negative and fail this test; only 0x20..0x7E
        // pass.
        return data > 0x1F && data < 0x7F;
    }

}
