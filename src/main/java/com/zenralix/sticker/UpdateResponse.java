/*
 * Holds the self-update item and the feedback request and result messages. Each message writes its
 * fields with ProtoEncoder, computes a matching size and fills itself from ProtoDecoder by
 * switching on raw tag values. Strings and byte arrays count as unset when they are null or empty,
 * and numbers and booleans count as unset at 0 or false; unset fields are not written. isSet and
 * EMPTY_BYTES are shared by the nested classes.
 */
package com.zenralix.sticker;

import java.io.IOException;

/**
 * Messages of the feedback exchange and the self-update item, encoded with {@link ProtoEncoder}
 * and read with {@link ProtoDecoder}. Fields at their default value are not written.
 */
public final class UpdateResponse {

    /**
     * Shared empty default for attachment, so a new request has a zero-length array rather than
     * null.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private UpdateResponse() {
    }

    /**
     * Treats null and "" the same, so a null string field is skipped rather than passed to the
     * encoder.
     */
    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * A version of the app offered by the server.
     */
    public static final class UpdateResponseItem extends ProtoMessage {
        /**
         * Every field starts at its wire default, so a message that reads no fields still has
         * non-null strings.
         */
        public int versionCode = 0;
        public String versionName = "";
        public String title = "";
        public String description = "";
        public int downloadSize = 0;
        public String downloadUrl = "";
        public int displayType = 0;
        public boolean forceUpgrade = false;

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            // Fields 1 to 8 follow the declaration order; each is written only when it differs
            // from its default.
            if (versionCode != 0) {
                output.writeInt32(1, versionCode);
            }
            if (isSet(versionName)) {
                output.writeString(2, versionName);
            }
            if (isSet(title)) {
                output.writeString(3, title);
            }
            if (isSet(description)) {
                output.writeString(4, description);
            }
            if (downloadSize != 0) {
                output.writeInt32(5, downloadSize);
            }
            if (isSet(downloadUrl)) {
                output.writeString(6, downloadUrl);
            }
            if (displayType != 0) {
                output.writeInt32(7, displayType);
            }
            // false is the default, so only true is written.
            if (forceUpgrade) {
                output.writeBool(8, forceUpgrade);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            // Must test the same conditions as writeTo, or the reported size and the written bytes
            // would disagree.
            if (versionCode != 0) {
                size += ProtoEncoder.computeInt32Size(1, versionCode);
            }
            if (isSet(versionName)) {
                size += ProtoEncoder.computeStringSize(2, versionName);
            }
            if (isSet(title)) {
                size += ProtoEncoder.computeStringSize(3, title);
            }
            if (isSet(description)) {
                size += ProtoEncoder.computeStringSize(4, description);
            }
            if (downloadSize != 0) {
                size += ProtoEncoder.computeInt32Size(5, downloadSize);
            }
            if (isSet(downloadUrl)) {
                size += ProtoEncoder.computeStringSize(6, downloadUrl);
            }
            if (displayType != 0) {
                size += ProtoEncoder.computeInt32Size(7, displayType);
            }
            if (forceUpgrade) {
                size += ProtoEncoder.computeBoolSize(8, forceUpgrade);
            }
            return size;
        }

        @Override
        public UpdateResponseItem mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                // Each tag is field number << 3 | wire type. For example, 18 is field 2 as a
                // string, 40 is field 5 as a varint and 64 is field 8 as a varint.
                switch (tag) {
                    case 8:
                        versionCode = input.readInt32();
                        break;
                    case 18:
                        versionName = input.readString();
                        break;
                    case 26:
                        title = input.readString();
                        break;
                    case 34:
                        description = input.readString();
                        break;
                    case 40:
                        downloadSize = input.readInt32();
                        break;
                    case 50:
                        downloadUrl = input.readString();
                        break;
                    case 56:
                        displayType = input.readInt32();
                        break;
                    case 64:
                        // Any non-zero varint reads as true.
                        forceUpgrade = input.readBool();
                        break;
                    default:
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * A feedback form or an automatic crash report: its type, the package it is about, the text,
     * the contact and the zipped logs.
     */
    public static final class FeedbackRequest extends ProtoMessage {
        /**
         * Fields 1 and 2 are embedded messages; the remaining fields are strings except
         * attachment, which is raw bytes under field 7.
         */
        public ApiProto.AppInfo appInfo;
        public ApiProto.DeviceInfo deviceInfo;
        public String type = "";
        public String packageName = "";
        public String content = "";
        public String contact = "";
        /**
         * null and empty are both left out by writeTo and computeSize.
         */
        public byte[] attachment = EMPTY_BYTES;

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (appInfo != null) {
                output.writeMessage(1, appInfo);
            }
            if (deviceInfo != null) {
                output.writeMessage(2, deviceInfo);
            }
            if (isSet(type)) {
                output.writeString(3, type);
            }
            if (isSet(packageName)) {
                output.writeString(4, packageName);
            }
            if (isSet(content)) {
                output.writeString(5, content);
            }
            if (isSet(contact)) {
                output.writeString(6, contact);
            }
            // Checks for null as well as length, because a caller may set attachment to null.
            if (attachment != null && attachment.length > 0) {
                output.writeBytes(7, attachment);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (appInfo != null) {
                size += ProtoEncoder.computeMessageSize(1, appInfo);
            }
            if (deviceInfo != null) {
                size += ProtoEncoder.computeMessageSize(2, deviceInfo);
            }
            if (isSet(type)) {
                size += ProtoEncoder.computeStringSize(3, type);
            }
            if (isSet(packageName)) {
                size += ProtoEncoder.computeStringSize(4, packageName);
            }
            if (isSet(content)) {
                size += ProtoEncoder.computeStringSize(5, content);
            }
            if (isSet(contact)) {
                size += ProtoEncoder.computeStringSize(6, contact);
            }
            if (attachment != null && attachment.length > 0) {
                size += ProtoEncoder.computeBytesSize(7, attachment);
            }
            return size;
        }

        @Override
        public FeedbackRequest mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        // An existing embedded object is reused, so a repeated field 1 merges into
                        // it.
                        if (appInfo == null) {
                            appInfo = new ApiProto.AppInfo();
                        }
                        input.readMessage(appInfo);
                        break;
                    case 18:
                        if (deviceInfo == null) {
                            deviceInfo = new ApiProto.DeviceInfo();
                        }
                        input.readMessage(deviceInfo);
                        break;
                    case 26:
                        type = input.readString();
                        break;
                    case 34:
                        packageName = input.readString();
                        break;
                    // 42 is field 5 and 58 is field 7, both length-delimited.
                    case 42:
                        content = input.readString();
                        break;
                    case 50:
                        contact = input.readString();
                        break;
                    case 58:
                        // readBytes returns a new array copied from the input.
                        attachment = input.readBytes();
                        break;
                    default:
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * The server's answer to a feedback request: status 1 means it was stored.
     */
    public static final class FeedbackResult extends ProtoMessage {
        /**
         * 0 is the default and is not written, so an empty reply reads back as 0.
         */
        public int status = 0;

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (status != 0) {
                output.writeInt32(1, status);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (status != 0) {
                size += ProtoEncoder.computeInt32Size(1, status);
            }
            return size;
        }

        @Override
        public FeedbackResult mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 8:
                        // 8 is field 1 as a varint; any other field is skipped.
                        status = input.readInt32();
                        break;
                    default:
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }
}
