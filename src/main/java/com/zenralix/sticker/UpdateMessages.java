/*
 * Holds the request and response of the self-update check. Each message writes itself with
 * ProtoEncoder, reports its encoded size and fills itself by looping over ProtoDecoder tags. The
 * request embeds app and device info; the response carries a result code and an optional embedded
 * version item defined in UpdateResponse.
 */
package com.zenralix.sticker;

import java.io.IOException;

/**
 * Messages of the self-update check, encoded with {@link ProtoEncoder} and read with
 * {@link ProtoDecoder}. Fields at their default value are not written.
 */
public final class UpdateMessages {

    /**
     * The private constructor means only the nested message classes are used.
     */
    private UpdateMessages() {
    }

    /**
     * Asks for a newer version; the server compares it with appInfo.versionCode.
     */
    public static final class UpdateRequest extends ProtoMessage {
        /**
         * Both fields are null until set or read, and a null field is not encoded.
         */
        public ApiProto.AppInfo appInfo;
        public ApiProto.DeviceInfo deviceInfo;

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (appInfo != null) {
                output.writeMessage(1, appInfo);
            }
            if (deviceInfo != null) {
                output.writeMessage(2, deviceInfo);
            }
        }

        @Override
        protected int computeSize() {
            // Adds each field under the same condition that writeTo uses to write it, so the size
            // matches the output.
            int size = super.computeSize();
            if (appInfo != null) {
                size += ProtoEncoder.computeMessageSize(1, appInfo);
            }
            if (deviceInfo != null) {
                size += ProtoEncoder.computeMessageSize(2, deviceInfo);
            }
            return size;
        }

        @Override
        public UpdateRequest mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Tag 0 means the input, or the enclosing embedded message, has ended.
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    // 10 and 18 are fields 1 and 2 with wire type 2. An existing object is reused,
                    // so repeated occurrences merge into it.
                    case 10:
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
                    default:
                        // An end-group tag makes skipField return false, which stops parsing here.
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * resultCode 1 means the check succeeded; selfUpdate is then the newer version, or null when
     * there is none.
     */
    public static final class UpdateResponse extends ProtoMessage {
        /**
         * 0 is not written, so a response with no field 1 also reads back as 0.
         */
        public int resultCode = 0;
        /**
         * Written fully qualified because, inside UpdateMessages, the name UpdateResponse refers
         * to the nested response class and not to the top-level class of that name.
         */
        public com.zenralix.sticker.UpdateResponse.UpdateResponseItem selfUpdate;

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (resultCode != 0) {
                output.writeInt32(1, resultCode);
            }
            if (selfUpdate != null) {
                output.writeMessage(2, selfUpdate);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (resultCode != 0) {
                size += ProtoEncoder.computeInt32Size(1, resultCode);
            }
            if (selfUpdate != null) {
                size += ProtoEncoder.computeMessageSize(2, selfUpdate);
            }
            return size;
        }

        @Override
        public UpdateResponse mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    // 8 is field 1 as a varint; 18 is field 2, an embedded message.
                    case 8:
                        resultCode = input.readInt32();
                        break;
                    case 18:
                        if (selfUpdate == null) {
                            selfUpdate = new com.zenralix.sticker.UpdateResponse.UpdateResponseItem();
                        }
                        input.readMessage(selfUpdate);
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
