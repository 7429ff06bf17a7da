/*
 * Holds the request and response messages of the server configuration exchange. Each message can
 * write itself with ProtoEncoder, compute its encoded size and fill itself from a ProtoDecoder.
 * The request carries app and device info as embedded messages. The response carries a status and
 * a repeated list of upload target codes. Fields left at their defaults (null, 0 or an empty
 * array) are left out when writing.
 */
package com.zenralix.sticker;

import java.io.IOException;

/**
 * Messages of the "serverConfig" API, which tells the app where its analytics batches go.
 */
public final class ServerConfig {

    /**
     * The private constructor means only the nested message classes are used.
     */
    private ServerConfig() {
    }

    public static final class Request extends ProtoMessage {
        public ApiProto.AppInfo appInfo;
        public ApiProto.DeviceInfo deviceInfo;

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            // Both fields are embedded messages under fields 1 and 2; a null field is left out.
            if (appInfo != null) {
                output.writeMessage(1, appInfo);
            }
            if (deviceInfo != null) {
                output.writeMessage(2, deviceInfo);
            }
        }

        @Override
        protected int computeSize() {
            // Tests the same conditions as writeTo, so the size it reports matches the bytes
            // actually written.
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
        public Request mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 10 is field 1 with wire type 2 (1 << 3 | 2), and 18 is field 2 with wire
                    // type 2. An existing object is reused, so a second occurrence merges into it.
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
                        // skipField returns false on an end-group tag, which ends this message.
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * status 1 means uploadTargets holds the targets: 1 the analytics service, 2 the app's own
     * server.
     */
    public static final class Response extends ProtoMessage {
        public int status;
        /**
         * Starts as an empty array, so the loops below work before anything is read.
         */
        public int[] uploadTargets = new int[0];

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (status != 0) {
                output.writeInt32(1, status);
            }
            // Each target is written under its own field-2 varint tag.
            for (int target : uploadTargets) {
                output.writeInt32(2, target);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (status != 0) {
                size += ProtoEncoder.computeInt32Size(1, status);
            }
            for (int target : uploadTargets) {
                size += ProtoEncoder.computeInt32Size(2, target);
            }
            return size;
        }

        @Override
        public Response mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 8 is field 1 as a varint; 16 is field 2 as a varint.
                    case 8:
                        status = input.readInt32();
                        break;
                    case 16:
                        // Appends by copying into an array one element longer. Targets 1 then 2
                        // read in that order leave {1, 2}.
                        int[] more = new int[uploadTargets.length + 1];
                        System.arraycopy(uploadTargets, 0, more, 0, uploadTargets.length);
                        more[uploadTargets.length] = input.readInt32();
                        uploadTargets = more;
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
