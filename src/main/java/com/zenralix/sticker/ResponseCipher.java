/*
 * Compresses and decompresses byte arrays with zlib-format deflate streams, and treats null or
 * empty input as a null result in both directions.
 */
package com.zenralix.sticker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ResponseCipher {
    public static byte[] compress(byte[] bytes) throws IOException {
        if(bytes == null || bytes.length == 0)
            return null;
        // 使用default 类型压缩
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream compress = new DeflaterOutputStream(bos);
        compress.write(bytes);
        // Closing the ByteArrayOutputStream first has no effect on it, so compress.close() can
        // still write the final deflate block and trailer into bos before toByteArray reads it.
        bos.close();
        compress.close();
        return bos.toByteArray();
    }

    public static byte[] decompress(byte[] bytes) throws IOException {
        if(bytes == null || bytes.length == 0)
            return null;

        InflaterInputStream decompress = new InflaterInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while((len = decompress.read(buffer)) > 0){
                bos.write(buffer, 0, len);
            }
        } finally {
            decompress.close();
        }
        bos.close();
        return bos.toByteArray();
    }
}
