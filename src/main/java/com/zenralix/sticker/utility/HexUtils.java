/*
 * Encodes bytes as lowercase hex, high nibble first, through a sixteen-character table.
 */
package com.zenralix.sticker.utility;

public class HexUtils {

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex, two characters per byte.
     */
    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking drops the sign that the shift keeps: byte -1 >> 4 is -1, and masking gives
            // 15 ('f').
            chars[i * 2] = HEX_CHARS[(bytes[i] >> 4) & 0xf];
            chars[i * 2 + 1] = HEX_CHARS[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
