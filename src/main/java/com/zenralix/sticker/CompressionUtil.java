package com.zenralix.sticker;

import java.io.IOException;

/**
 * Codec of the bodies exchanged with the server: deflate (through {@link ResponseCipher}), then
 * a byte-wise XOR with a key stream drawn from the numeric key both sides share. decode reverses
 * it; a wrong key or damaged data fails the inflate with an IOException.
 */
public class CompressionUtil {

    public static byte[] encode(byte[] data, double key) throws IOException {
        byte[] compressed = ResponseCipher.compress(data);
        if (compressed == null) {
            throw new IOException("nothing to encode");
        }
        return xor(compressed, key);
    }

    public static byte[] decode(byte[] data, double key) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("nothing to decode");
        }
        return ResponseCipher.decompress(xor(data, key));
    }

    private static byte[] xor(byte[] data, double key) {
        // xorshift64 seeded from the key's bits; the same key always gives the same stream
        long state = Double.doubleToLongBits(key) | 1L;
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            state ^= state << 13;
            state ^= state >>> 7;
            state ^= state << 17;
            result[i] = (byte) (data[i] ^ (state >>> 24));
        }
        return result;
    }
}
