package com.zenralix.sticker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Writes protobuf wire format into a fixed slice of an array. The position moves from offset
 * toward offset + length, and any write past that throws OutOfSpaceException. The array never
 * grows.
 */
public final class ProtoEncoder {
    private final byte[] buffer;
    private final int limit;
    private int position;

    private ProtoEncoder(final byte[] buffer, final int offset, final int length) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = offset + length;
    }

    /**
     * Create a new {@code ProtoEncoder} that writes directly to the given byte array slice. If more bytes are written
     * than fit in the slice, {@link OutOfSpaceException} will be thrown.
     */
    public static ProtoEncoder newInstance(final byte[] flatArray, final int offset, final int length) {
        return new ProtoEncoder(flatArray, offset, length);
    }

    // -----------------------------------------------------------------

    /**
     * Write a {@code int32} field, including tag, to the stream.
     *
     *
     * @param fieldNumber fieldNumber
     * @param value value
     */
    public void writeInt32(final int fieldNumber, final int value)
            throws IOException {
        // Wire type 0 is varint.
        writeTag(fieldNumber, ProtoWireFormat.WIRETYPE_VARINT);
        writeInt32NoTag(value);
    }

    /**
     * Write a {@code bool} field, including tag, to the stream.
     *
     *
     * @param fieldNumber fieldNumber
     * @param value value
     */
    public void writeBool(final int fieldNumber, final boolean value)
            throws IOException {
        writeTag(fieldNumber, ProtoWireFormat.WIRETYPE_VARINT);
        writeBoolNoTag(value);
    }
    /**
     * Write a {@code String} field, including tag, to the stream.
     *
     *
     * @param fieldNumber fieldNumber
     * @param value value
     */
    public void writeString(final int fieldNumber, final String value)
            throws IOException {
        // Wire type 2 is length-delimited: a varint byte count, then the payload.
        writeTag(fieldNumber, ProtoWireFormat.WIRETYPE_LENGTH_DELIMITED);
        writeStringNoTag(value);
    }
    /**
     * Write a message field, including tag, to the stream.
     *
     *
     * @param fieldNumber fieldNumber
     * @param value value
     */
    public void writeMessage(final int fieldNumber, final ProtoMessage value)
            throws IOException {
        writeTag(fieldNumber, ProtoWireFormat.WIRETYPE_LENGTH_DELIMITED);
        writeMessageNoTag(value);
    }

    /**
     * Write a {@code bytes} field, including tag, to the stream.
     *
     * @param fieldNumber fieldNumber
     * @param value value
     */
    public void writeBytes(final int fieldNumber, final byte[] value)
            throws IOException {
        writeTag(fieldNumber, ProtoWireFormat.WIRETYPE_LENGTH_DELIMITED);
        writeBytesNoTag(value);
    }

    /**
     * Write a {@code int32} field to the stream.
     *
     * @param value value
     */
    public void writeInt32NoTag(final int value) throws IOException {
        // Negative values are sign-extended to a 64-bit varint and always take 10 bytes, e.g. -1
        // becomes nine 0xFF bytes then 0x01. computeInt32SizeNoTag must stay in step with this.
        if (value >= 0) {
            writeRawVarint32(value);
        } else {
            // Must sign-extend.
            writeRawVarint64(value);
        }
    }


    /**
     * Write a {@code bool} field to the stream.
     *
     * @param value value
     */
    public void writeBoolNoTag(final boolean value) throws IOException {
        writeByteValue(value ? 1 : 0);
    }

    /**
     * Write a {@code string} field to the stream.
     *
     * @param value value
     */
    public void writeStringNoTag(final String value) throws IOException {
        // A null string throws NullPointerException here.
        final byte[] byteArray = value.getBytes("UTF-8");
        writeRawVarint32(byteArray.length);
        writeRawBytes(byteArray);
    }

    /**
     * Write a message field to the stream.
     *
     * @param value value
     */
    public void writeMessageNoTag(final ProtoMessage value) throws IOException {
        // The prefix comes from the cached size, so it must match what writeTo emits. If fields
        // changed after the size was cached, run computeAndCacheSize (as computeMessageSize does)
        // before writing.
        writeRawVarint32(value.getCachedSize());
        value.writeTo(this);
    }

    /**
     * Write a {@code bytes} field to the stream.
     *
     * @param value value
     */
    public void writeBytesNoTag(final byte[] value) throws IOException {
        writeRawVarint32(value.length);
        writeRawBytes(value);
    }

    // =================================================================

    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code int32} field, including tag.
     */
    public static int computeInt32Size(final int fieldNumber, final int value) {
        return tagSize(fieldNumber) + computeInt32SizeNoTag(value);
    }

    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code bool} field, including tag.
     */
    public static int computeBoolSize(final int fieldNumber,
                                      final boolean value) {
        return tagSize(fieldNumber) + computeBoolSizeNoTag(value);
    }
    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code string} field, including tag.
     */
    public static int computeStringSize(final int fieldNumber,
                                        final String value) {
        return tagSize(fieldNumber) + computeStringSizeNoTag(value);
    }
    /**
     * Compute the number of bytes that would be needed to encode a
     * message field, including tag.
     */
    public static int computeMessageSize(final int fieldNumber,
                                         final ProtoMessage value) {
        return tagSize(fieldNumber) + computeMessageSizeNoTag(value);
    }
    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code bytes} field, including tag.
     */
    public static int computeBytesSize(final int fieldNumber,
                                       final byte[] value) {
        return tagSize(fieldNumber) + computeBytesSizeNoTag(value);
    }

    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code int32} field.
     */
    public static int computeInt32SizeNoTag(final int value) {
        // Must agree byte for byte with writeInt32NoTag, because these sizes feed length prefixes
        // and the exact-fit check.
        if (value >= 0) {
            return computeRawVarint32Size(value);
        } else {
            // Must sign-extend.
            return 10;
        }
    }

    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code bool} field.
     */
    public static int computeBoolSizeNoTag(final boolean value) {
        // A bool is always one byte, 0 or 1.
        return 1;
    }
    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code string} field.
     */
    public static int computeStringSizeNoTag(final String value) {
        try {
            final byte[] bytes = value.getBytes("UTF-8");
            return computeRawVarint32Size(bytes.length) + bytes.length;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported.");
        }
    }
    /**
     * Compute the number of bytes that would be needed to encode a
     * message field.
     */
    public static int computeMessageSizeNoTag(final ProtoMessage value) {
        // Caches the size so a later writeMessageNoTag emits the same length prefix without
        // recomputing it.
        final int size = value.computeAndCacheSize();
        return computeRawVarint32Size(size) + size;
    }

    /**
     * Compute the number of bytes that would be needed to encode a
     * {@code bytes} field.
     */
    public static int computeBytesSizeNoTag(final byte[] value) {
        return computeRawVarint32Size(value.length) + value.length;
    }

    /**
     * Returns the space left in the array.
     */
    public int spaceLeft() {
        return limit - position;
    }

    /**
     * Verifies that {@link #spaceLeft()} returns zero, i.e. that exactly as much data was written as the array
     * could hold.
     */
    public void checkNoSpaceLeft() {
        // After writing into an array sized from computeAndCacheSize, any leftover space means the
        // size computation and writeTo disagree.
        if (spaceLeft() != 0) {
            throw new IllegalStateException("Did not write as much data as expected.");
        }
    }

    /**
     * Write a single byte.
     */
    public void writeRawByte(final byte value) throws IOException {
        if (position == limit) {
            throw new OutOfSpaceException(position, limit);
        }

        buffer[position++] = value;
    }

    /**
     * Write a single byte, represented by an integer value.
     */
    public void writeByteValue(final int value) throws IOException {
        writeRawByte((byte) value);
    }

    /**
     * Write an array of bytes.
     */
    public void writeRawBytes(final byte[] value) throws IOException {
        writeRawBytesRange(value, 0, value.length);
    }

    /**
     * Write part of an array of bytes.
     */
    public void writeRawBytesRange(final byte[] value, int offset, final int length) throws IOException {


        // The whole range is checked before copying, so on failure nothing is written and position
        // is unchanged.
        if (limit - position < length) {
            throw new OutOfSpaceException(position, limit);

        } else {
            System.arraycopy(value, offset, buffer, position, length);
            position += length;
        }
    }

    /**
     * Encode and write a tag.
     */
    public void writeTag(final int fieldNumber, final int wireType)
            throws IOException {
        writeRawVarint32(ProtoWireFormat.makeTag(fieldNumber, wireType));
    }

    /**
     * Compute the number of bytes that would be needed to encode a tag.
     */
    public static int tagSize(final int fieldNumber) {
        return computeRawVarint32Size(ProtoWireFormat.makeTag(fieldNumber, ProtoWireFormat.WIRETYPE_VARINT));
    }

    /**
     * Encode and write a varint.
     */
    public void writeRawVarint32(int value) throws IOException {
        // Writes 7 bits per byte, low group first, with the high bit set on every byte but the
        // last. For example, 300 gives 0xAC 0x02. The unsigned shift makes negative ints end after
        // 5 bytes.
        while (true) {
            if ((value & ~0x7F) == 0) {
                writeByteValue(value);
                return;
            } else {
                writeByteValue((value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }

    /**
     * Compute the number of bytes that would be needed to encode a varint.
     */
    public static int computeRawVarint32Size(final int value) {
        // Counts 7-bit groups: below 2^7 takes 1 byte, below 2^14 takes 2, and so on. Any value
        // using the top four bits, including every negative, takes 5.
        if ((value & (0xffffffff << 7)) == 0) return 1;
        if ((value & (0xffffffff << 14)) == 0) return 2;
        if ((value & (0xffffffff << 21)) == 0) return 3;
        if ((value & (0xffffffff << 28)) == 0) return 4;
        return 5;
    }

    /**
     * Encode and write a varint.
     */
    public void writeRawVarint64(long value) throws IOException {
        // The unsigned shift lets negative input finish, after at most 10 bytes.
        while (true) {
            if ((value & ~0x7FL) == 0) {
                writeByteValue((int) value);
                return;
            } else {
                writeByteValue(((int) value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }


    /**
     * Exception thrown when the flat byte array is full.
     */
    public static class OutOfSpaceException extends IOException {
        /**
         * pos and limit are absolute indices into the backing array, not offsets within the slice.
         */
        OutOfSpaceException(int pos, int limit) {
            super("CodedOutputStream was writing to a flat byte array and ran "
                    + "out of space (pos " + pos + " limit " + limit + ").");
        }
    }
}
