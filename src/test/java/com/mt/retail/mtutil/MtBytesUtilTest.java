/*
 * Checks MtBytesUtil against fixed bytes: hex text both ways, array merging, big- and
 * little-endian number reads, and the GBK-pair and printable-ASCII tests.
 */
package com.mt.retail.mtutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MtBytesUtil's conversions, which the printer protocols and the ESC/POS parser rest on.
 */
public class MtBytesUtilTest {

    @Test
    public void convertsBetweenBytesHexAndNumbers() {
        byte[] bytes = {0x55, (byte) 0xAA, 0x07, 0x00};
        assertEquals("55AA0700", MtBytesUtil.toHexString(bytes));
        assertArrayEquals(bytes, MtBytesUtil.toByteArray("55AA0700"));
        // With an odd-length string, the expected result keeps only the whole pair "07" and drops
        // the lone trailing digit.
        assertArrayEquals(new byte[]{0x07}, MtBytesUtil.toByteArray("070"));

        byte[] a = {1};
        // When one side is null, the other array itself comes back rather than a copy, which
        // assertSame checks.
        assertSame(a, MtBytesUtil.mergeByteArray(a, null));
        assertSame(a, MtBytesUtil.mergeByteArray(null, a));
        assertNull(MtBytesUtil.mergeByteArray(null, null));
        assertArrayEquals(new byte[]{1, 2, 3}, MtBytesUtil.mergeByteArray(a, new byte[]{2, 3}));

        byte[] number = {(byte) 0xFF, (byte) 0xFF, 0x01, 0x02};
        assertEquals(-1, MtBytesUtil.bigEndianFourBytesToInt(new byte[]{-1, -1, -1, -1}, 0));
        // 0xFF,0xFF,0x01,0x02 read big-endian fill all 32 bits, so the int is negative.
        assertEquals(0xFFFF0102, MtBytesUtil.bigEndianFourBytesToInt(number, 0));
        assertEquals(258, MtBytesUtil.bigEndianTwoBytesToInt(number, 2));
        // The bytes 0x01,0x02 at offset 2 give 0x0102 = 258 big-endian and 0x0201 = 513
        // little-endian.
        assertEquals(513, MtBytesUtil.littleEndianTwoBytesToInt(number, 2));
        // Two-byte reads are unsigned: 0xFF,0xFF gives 65535, not -1.
        assertEquals(65535, MtBytesUtil.bigEndianTwoBytesToInt(number, 0));
    }

    @Test
    public void recognisesGbkPairsAndPrintableAscii() {
        assertTrue(MtBytesUtil.isGBK((byte) 0xB0, (byte) 0xA1));
        assertTrue(MtBytesUtil.isGBK((byte) 0x81, (byte) 0x40));
        assertFalse(MtBytesUtil.isGBK((byte) 0x81, (byte) 0x7F));
        assertFalse(MtBytesUtil.isGBK((byte) 0xFF, (byte) 0xA1));
        assertFalse(MtBytesUtil.isGBK((byte) 0x41, (byte) 0x42));
        assertTrue(MtBytesUtil.isPrint((byte) ' '));
        assertTrue(MtBytesUtil.isPrint((byte) '~'));
        assertFalse(MtBytesUtil.isPrint((byte) 0x7F));
        assertFalse(MtBytesUtil.isPrint((byte) 0x1F));
        // Printable means 0x20 through 0x7E, so a high byte such as 0xB0 fails.
        assertFalse(MtBytesUtil.isPrint((byte) 0xB0));
    }
}
