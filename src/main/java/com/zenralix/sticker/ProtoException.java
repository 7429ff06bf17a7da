/*
 * Defines the IOException subclass that the protobuf reader raises for malformed input. Each
 * static factory returns a new exception with a fixed message, and the caller throws it.
 */
package com.zenralix.sticker;

import java.io.IOException;

/**
 * Thrown when a protocol message being parsed is invalid, e.g. it ends early or has a bad
 * varint, tag or length.
 */
public class ProtoException extends IOException {
    private static final long serialVersionUID = 1L;

    public ProtoException(final String description) {
        super(description);
    }

    /**
     * Used when a field, length or varint would run past the current limit.
     */
    static ProtoException truncatedMessage() {
        return new ProtoException(
                "While parsing a protocol message, the input ended unexpectedly "
                        + "in the middle of a field.");
    }

    static ProtoException negativeSize() {
        return new ProtoException(
                "Encountered an embedded string or message which claimed to have negative size.");
    }

    static ProtoException malformedVarint() {
        return new ProtoException("Encountered a malformed varint.");
    }

    static ProtoException invalidTag() {
        return new ProtoException("Protocol message contained an invalid tag (zero).");
    }

    /**
     * Raised when a message or group ends on a different tag than the one checkLastTagWas expects.
     */
    static ProtoException invalidEndTag() {
        return new ProtoException("Protocol message end-group tag did not match expected tag.");
    }

    static ProtoException invalidWireType() {
        return new ProtoException("Protocol message tag had invalid wire type.");
    }
}
