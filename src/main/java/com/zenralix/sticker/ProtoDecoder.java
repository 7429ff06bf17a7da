/*
 * Parses protobuf wire format from a bounded region of a byte array, one field at a time. A
 * message's mergeFrom loops on readTag, switches on the returned tag, calls the matching read
 * method and passes unknown tags to skipField. A readTag result of 0 ends that loop. All reads
 * share position and limit: readMessage lowers limit to the end of the embedded message while the
 * nested mergeFrom runs, then restores it, so nested parsing stops at its own bytes. lastTag keeps
 * the most recent tag so the end of a message or group can be checked.
 */
package com.zenralix.sticker;

import java.io.IOException;

/**
 * Reads protobuf wire format from a slice of an array; the counterpart of {@link ProtoEncoder}.
 * Reading past the slice, or past the end of an embedded message, throws ProtoException.
 */
public final class ProtoDecoder {
    /**
     * Held by reference, not copied; bytes leave it only through readBytes, which copies them.
     */
    private final byte[] buffer;
    private int position;
    /**
     * Exclusive end of the readable region; it starts as offset + length and is lowered for the
     * duration of readMessage.
     */
    private int limit;
    /**
     * Tag returned by the last readTag, or 0 after a clean end; checkLastTagWas compares against
     * it.
     */
    private int lastTag;

    private ProtoDecoder(final byte[] buffer, final int offset, final int length) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = offset + length;
    }

    public static ProtoDecoder newInstance(final byte[] buf, final int off, final int len) {
        return new ProtoDecoder(buf, off, len);
    }

    /**
     * Reads a field tag, or returns 0 at the end of the input (or of the embedded message).
     */
    public int readTag() throws IOException {
        // Reaching the limit exactly is the normal end; any other position must start a new tag.
        if (position == limit) {
            lastTag = 0;
            return 0;
        }
        lastTag = readRawVarint32();
        // A tag such as 18 splits into field 2 and wire type 2; field numbers start at 1, so 0 is
        // rejected.
        if (ProtoWireFormat.getTagFieldNumber(lastTag) == 0) {
            throw ProtoException.invalidTag();
        }
        return lastTag;
    }

    /**
     * Verifies that the last tag read was {@code value}; 0 means the input ended cleanly.
     */
    public void checkLastTagWas(final int value) throws ProtoException {
        if (lastTag != value) {
            throw ProtoException.invalidEndTag();
        }
    }

    /**
     * Skips the field whose tag was just read. Returns false for an end-group tag.
     */
    public boolean skipField(final int tag) throws IOException {
        switch (ProtoWireFormat.getTagWireType(tag)) {
            case ProtoWireFormat.WIRETYPE_VARINT:
                readRawVarint64();
                return true;
            case ProtoWireFormat.WIRETYPE_FIXED64:
                skipRawBytes(8);
                return true;
            case ProtoWireFormat.WIRETYPE_LENGTH_DELIMITED:
                // Reads the length prefix and then skips that many bytes; a length past the limit
                // throws truncatedMessage.
                skipRawBytes(readRawVarint32());
                return true;
            case ProtoWireFormat.WIRETYPE_START_GROUP:
                // Skips nested fields until the matching end-group tag, which makes the inner
                // skipField return false and stops the loop. If the input ends first, lastTag is 0
                // and the check below throws invalidEndTag.
                int t;
                do {
                    t = readTag();
                } while (t != 0 && skipField(t));
                checkLastTagWas(ProtoWireFormat.makeTag(ProtoWireFormat.getTagFieldNumber(tag),
                        ProtoWireFormat.WIRETYPE_END_GROUP));
                return true;
            case ProtoWireFormat.WIRETYPE_END_GROUP:
                return false;
            case ProtoWireFormat.WIRETYPE_FIXED32:
                skipRawBytes(4);
                return true;
            default:
                throw ProtoException.invalidWireType();
        }
    }

    public int readInt32() throws IOException {
        return readRawVarint32();
    }

    public boolean readBool() throws IOException {
        return readRawVarint32() != 0;
    }

    public String readString() throws IOException {
        return new String(readBytes(), "UTF-8");
    }

    public byte[] readBytes() throws IOException {
        final int size = readRawVarint32();
        if (size < 0) {
            throw ProtoException.negativeSize();
        }
        if (size > limit - position) {
            throw ProtoException.truncatedMessage();
        }
        final byte[] result = new byte[size];
        System.arraycopy(buffer, position, result, 0, size);
        position += size;
        return result;
    }

    /**
     * Reads a length-delimited embedded message into {@code msg}.
     */
    public void readMessage(final ProtoMessage msg) throws IOException {
        final int length = readRawVarint32();
        if (length < 0) {
            throw ProtoException.negativeSize();
        }
        if (length > limit - position) {
            throw ProtoException.truncatedMessage();
        }
        final int oldLimit = limit;
        // With the lower limit, readTag returns 0 at the end of the embedded bytes, which ends
        // msg.mergeFrom.
        limit = position + length;
        msg.mergeFrom(this);
        // Throws if mergeFrom stopped on an end-group tag rather than at the end of the embedded
        // bytes.
        checkLastTagWas(0);
        limit = oldLimit;
    }

    /**
     * Keeps the low 32 bits. A negative int32 arrives as a ten-byte varint, and the cast still
     * yields the negative value.
     */
    public int readRawVarint32() throws IOException {
        return (int) readRawVarint64();
    }

    public long readRawVarint64() throws IOException {
        int shift = 0;
        long result = 0;
        // Each byte gives seven bits, least significant first, and a set high bit means more bytes
        // follow. For example, 0x81 0x01 gives 1 | (1 << 7) = 129. At most ten bytes are read; an
        // eleventh continuation throws malformedVarint.
        while (shift < 64) {
            final byte b = readRawByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            shift += 7;
        }
        throw ProtoException.malformedVarint();
    }

    private byte readRawByte() throws IOException {
        if (position == limit) {
            throw ProtoException.truncatedMessage();
        }
        return buffer[position++];
    }

    private void skipRawBytes(final int size) throws IOException {
        if (size < 0) {
            throw ProtoException.negativeSize();
        }
        if (size > limit - position) {
            throw ProtoException.truncatedMessage();
        }
        position += size;
    }
}
