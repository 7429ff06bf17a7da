/*
 * Copies input streams into output streams through a 4 KB buffer, and closes streams while
 * swallowing IOException. readBytes collects a whole stream into memory via copyStreamInt, which
 * delegates to copyStreamLong and then copyStream. None of the copy methods close the streams they
 * are given.
 */
package com.zenralix.sticker.utility;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils
{
    public static byte[] readBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        copyStreamInt(in,byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static int copyStreamInt(InputStream in,OutputStream out) throws IOException
    {
        long count = copyStreamLong(in,out);
        // A count beyond Integer.MAX_VALUE comes back as -1 instead of a wrapped negative number.
        // readBytes ignores the count either way.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyStreamLong(InputStream in,OutputStream out) throws IOException
    {
        return copyStream(in,out,new byte[4096]);
    }

    public static long copyStream(InputStream in,OutputStream out,byte[] buffer) throws IOException
    {
        long copiedCount = 0;
        int readCount;
        // Only readCount bytes are written each round, so a short final read adds no stale buffer
        // bytes.
        while ((readCount = in.read(buffer)) != -1)
        {
            out.write(buffer,0,readCount);
            copiedCount += readCount;
        }
        return copiedCount;
    }

    public static void closeStreamQuietly(InputStream stream)
    {
        closeQuietly(stream);
    }

    public static void closeQuietly(Closeable stream)
    {
        try
        {
            // A null stream is skipped, so callers can pass a stream that was never opened.
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (IOException e)
        {
        }
    }
}
