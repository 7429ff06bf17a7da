package com.zenralix.sticker;

import java.io.IOException;

public abstract class ProtoMessage {
    /**
     * -1 means the size has not been computed yet. The field is volatile, so a size cached on one
     * thread is visible to others.
     */
    protected volatile int cachedSize = -1;

    /**
     * Returns the last cached value even if fields changed since. Call computeAndCacheSize to
     * refresh it.
     */
    public int getCachedSize() {
        if (cachedSize < 0) {
            computeAndCacheSize();
        }
        return cachedSize;
    }

    /**
     * Computes the size of this message and sets {@link #cachedSize} to the result.
     *
     * @return The size of this message.
     */
    public int computeAndCacheSize() {
        return cachedSize = computeSize();
    }

    /**
     * Computes the serialized size of this message. Subclasses override this; callers should use
     * {@link #getCachedSize()} or {@link #computeAndCacheSize()} instead.
     *
     * @return The size of this message when serialized.
     */
    protected int computeSize() {
        // The base returns 0, consistent with the empty writeTo.
        return 0;
    }

    /**
     * Serializes the message and writes it to {@code output}.
     *
     * @param output output
     * @throws IOException on error
     */
    public void writeTo(final ProtoEncoder output)
            throws IOException {
    }
    // -----------------------------------------------------------------

    /**
     * Serializes the provided message to an array of bytes.
     */
    public static final byte[] toByteArray(final ProtoMessage msg) {
        // The array is sized exactly to a freshly computed size. writeToByteArray then requires
        // the write to fill it completely, or it throws IllegalStateException.
        final byte[] result = new byte[msg.computeAndCacheSize()];
        writeToByteArray(msg, result, 0, result.length);
        return result;
    }
    /**
     * Serializes the provided message into the given slice of an array of bytes.
     */
    public static final void writeToByteArray(final ProtoMessage msg, final byte[] data, final int offset, final int length) {
        try {
            final ProtoEncoder output = ProtoEncoder.newInstance(data, offset, length);
            msg.writeTo(output);
            output.checkNoSpaceLeft();
        } catch (IOException e) {
            // This includes OutOfSpaceException, when writeTo emits more bytes than computeSize
            // predicted.
            throw new RuntimeException(
                    "Serializing to a byte array threw an IOException "
                            + "(should never happen).",
                    e);
        }
    }

    /**
     * Parses {@code data} and merges its contents into {@code msg}.
     * @param msg message to populate with fields from {@code data}.
     * @param data data
     */
    public static final <T extends ProtoMessage> T parseFrom(final T msg, final byte[] data)
            throws ProtoException {
        return parseFromRange(msg, data, 0, data.length);
    }

    /**
     * Parses the given slice of {@code data} and merges its contents into {@code msg}.
     * @param msg message to populate with fields from {@code data}.
     * @param offset offset
     * @param length length
     */
    public static final <T extends ProtoMessage> T parseFromRange(final T msg,
                                                                         final byte[] data, final int offset, final int length)
            throws ProtoException {
        try {
            final ProtoDecoder input = ProtoDecoder.newInstance(data, offset, length);
            msg.mergeFrom(input);
            input.checkLastTagWas(0);
        } catch (ProtoException e) {
            // Caught first so it is rethrown unchanged rather than wrapped as RuntimeException
            // below.
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(
                    "Reading from a byte array threw an IOException (should " + "never happen).");
        }
        return msg;
    }

    /**
     * Reads fields from {@code input} and merges them into this message.
     */
    public abstract ProtoMessage mergeFrom(ProtoDecoder input)
            throws IOException;

    @Override
    public String toString() {
        return ProtoPrinter.toDebugString(this);
    }

}
