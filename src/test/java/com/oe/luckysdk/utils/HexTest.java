/*
 * Checks Hex encoding and decoding, including the null input and the rejected inputs.
 */
package com.oe.luckysdk.utils;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HexTest {
    @Test
    public void encodesLowercaseAndDecodesEitherCase() {
        // Encoding gives lowercase digits, an offset and byte count pick a slice, null gives an
        // empty string, and decoding accepts mixed case.
        byte[] bytes = {0x00, (byte) 0xAB, 0x7F, (byte) 0xF0};
        assertEquals("00ab7ff0", Hex.encodeHexStr(bytes));
        assertEquals("ab7f", Hex.encodeHexStr(bytes, 1, 2));
        assertEquals("", Hex.encodeHexStr(null));
        assertArrayEquals(bytes, Hex.decodeHex("00AB7fF0".toCharArray()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void oddLengthIsRejected() {
        Hex.decodeHex("abc".toCharArray());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nonDigitIsRejected() {
        Hex.decodeHex("0g".toCharArray());
    }
}
