/*
 * Wraps a stream so that, after mark, reads and skips cannot go past the mark's read limit. Before
 * any mark, or after reset, everything passes straight through. remaining counts the bytes still
 * allowed, and Integer.MIN_VALUE means no limit. clampToRemaining shortens each request, and check
 * subtracts what was actually consumed.
 */
package com.zenralix.sticker;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {
    private int remaining = Integer.MIN_VALUE;  // no mark()

    public LimitedInputStream(InputStream in) {
        super(in);
    }

    @Override public void mark(int readlimit) {
        super.mark(readlimit);
        remaining = readlimit;
    }

    @Override public int read() throws IOException {
        if (clampToRemaining(1) == -1) {
            return -1;
        }
        int result = super.read();
        check(1);
        return result;
    }

    @Override public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        int toRead = (int) clampToRemaining(byteCount);
        return (toRead != -1) ? (int) check(super.read(buffer, byteOffset, toRead)) : -1;
    }

    @Override public void reset() throws IOException {
        super.reset();
        remaining = Integer.MIN_VALUE;
    }

    @Override public long skip(long byteCount) throws IOException {
        long toSkip = clampToRemaining(byteCount);
        return check(toSkip != -1 ? super.skip(toSkip) : -1);
    }

    @Override public int available() throws IOException {
        return remaining == Integer.MIN_VALUE ? super.available()
                : Math.min(remaining, super.available());
    }

    private long clampToRemaining(long byteCount) {
        // With no bytes left, this reports end of stream without touching the wrapped stream.
        if (remaining == 0) return -1;
        if (remaining == Integer.MIN_VALUE) return byteCount;
        // Example: with 5 remaining, a request for 8 asks for 5. If all 5 arrive, remaining
        // becomes 0 and the next read returns -1.
        return byteCount > remaining ? remaining : byteCount;
    }

    private long check(long n) {
        if (remaining == Integer.MIN_VALUE || n == -1) return n;
        remaining -= n;
        return n;
    }

}
