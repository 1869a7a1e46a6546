/*
 * Converts between hexadecimal text and bytes, and splits an int into its four big-endian bytes;
 * every member is static and the only shared data is constant.
 */
package com.app.util;

import java.nio.ByteBuffer;

public final class HexCodec
{
    private static final int BITS_PER_BYTE = 8;
    private static int intByteCount = (Integer.SIZE / BITS_PER_BYTE);
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static final void debugLog(String message)
    {
        // Intentionally does nothing.
    }

    public static final byte[] hexToBytes(String hex)
    {
        int len = hex.length();
        byte[] barr = new byte[(len / 2)];

        for (int i = 0; len > i; i += 2) {
            // Expects an even-length string: each pair becomes one byte with the first digit
            // shifted left four bits, so "1F" gives (1 << 4) + 15 = 31, and an odd length throws.
            barr[(i / 2)] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return barr;
    }


    public static final String toHex(byte[] bytes)
    {
        char[] hexChars = new char[(bytes.length * 2)];
        int last = bytes.length - 1;
        if (0 <= last)
        {
            int j = 0;
            do
            {
                // Masking with 255 maps a negative byte into 0 to 255, so -1 becomes 255 and
                // prints as "FF"; an empty array skips the loop and yields an empty string.
                int v = bytes[j] & 255;
                hexChars[(j * 2)] = HEX_DIGITS[(v >>> 4)];
                hexChars[(j * 2 + 1)] = HEX_DIGITS[(v & 15)];

            } while (j++ != last);
        }
        return new String(hexChars);
    }


    public static final byte[] intToBytes(int i)
    {
        ByteBuffer buffer = ByteBuffer.allocate(intByteCount);
        buffer.putInt(i);

        return buffer.array();
    }

    public static final byte intLowByte(int i)
    {
        byte[] arr = intToBytes(i);
        // ByteBuffer writes big-endian by default, so the last index holds the least significant
        // byte, for example 0x78 from 0x12345678.
        return arr[(intByteCount - 1)];
    }

}
