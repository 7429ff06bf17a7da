/*
 * Defines the protobuf-encoded request and reply of the API list exchange. A request is an
 * ApiRequestBody holding an AppInfo and a DeviceInfo. A reply is an ApiListResponse whose payload
 * bytes parse as an ApiGroupList, which nests ApiGroup and then ApiEntry messages. Each class
 * pairs writeTo, computeSize and mergeFrom: writeTo and computeSize test the same conditions so
 * the size counted matches the bytes written. mergeFrom switches on raw tags, each one being the
 * field number shifted left by three bits and joined with the wire type.
 */
package com.zenralix.sticker;

import java.io.IOException;

/**
 * Messages of the API list exchange, encoded with {@link ProtoEncoder} and read with
 * {@link ProtoDecoder}. As in the protobuf wire format, fields at their default value (empty
 * string, 0, empty bytes, no message) are not written; a null string is written as nothing too.
 */
public final class ApiProto {

    /**
     * Shared zero-length default for bytes fields, so payload and signature are not null on a
     * fresh message and an unset one is skipped when writing.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * The class only holds the nested message classes and is never instantiated.
     */
    private ApiProto() {
    }

    /**
     * A null and an empty string both count as unset, so neither is written; decoding into a fresh
     * message then leaves the "" default.
     */
    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * The app's identity sent with the API list request.
     */
    public static final class AppInfo extends ProtoMessage {
        /**
         * The defaults match protobuf's, "" for strings and 0 for ints, and mergeFrom leaves a
         * field at its default when the input lacks it.
         */
        public String channel = "";
        public String packageName = "";
        public String clientTag = "";
        public int versionCode = 0;
        public String versionName = "";
        public String apkHash = "";

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            // Field numbers 1 to 6 follow declaration order and must stay equal to those in
            // computeSize and to the tags in mergeFrom.
            if (isSet(channel)) {
                output.writeString(1, channel);
            }
            if (isSet(packageName)) {
                output.writeString(2, packageName);
            }
            if (isSet(clientTag)) {
                output.writeString(3, clientTag);
            }
            // A versionCode of 0 is not written, so a reader cannot tell 0 from absent.
            if (versionCode != 0) {
                output.writeInt32(4, versionCode);
            }
            if (isSet(versionName)) {
                output.writeString(5, versionName);
            }
            if (isSet(apkHash)) {
                output.writeString(6, apkHash);
            }
        }

        @Override
        protected int computeSize() {
            // Starts from the size given by ProtoMessage's own computeSize and adds each field
            // that writeTo would write.
            int size = super.computeSize();
            if (isSet(channel)) {
                size += ProtoEncoder.computeStringSize(1, channel);
            }
            if (isSet(packageName)) {
                size += ProtoEncoder.computeStringSize(2, packageName);
            }
            if (isSet(clientTag)) {
                size += ProtoEncoder.computeStringSize(3, clientTag);
            }
            if (versionCode != 0) {
                size += ProtoEncoder.computeInt32Size(4, versionCode);
            }
            if (isSet(versionName)) {
                size += ProtoEncoder.computeStringSize(5, versionName);
            }
            if (isSet(apkHash)) {
                size += ProtoEncoder.computeStringSize(6, apkHash);
            }
            return size;
        }

        /**
         * Returns this so the call can be chained; fields present in the input overwrite those
         * already set.
         */
        @Override
        public AppInfo mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                // Tags follow the wire-format rule (field << 3) | wire type, where wire type 2 is
                // a length-delimited string and 0 is a varint.
                int tag = input.readTag();
                // Field numbers start at 1, so a tag of 0 never names a field and ends the
                // message.
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    // 10 is field 1 with wire type 2: (1 << 3) | 2.
                    case 10:
                        channel = input.readString();
                        break;
                    case 18:
                        packageName = input.readString();
                        break;
                    case 26:
                        clientTag = input.readString();
                        break;
                    // 32 is field 4, versionCode, as a varint: (4 << 3) | 0.
                    case 32:
                        versionCode = input.readInt32();
                        break;
                    case 42:
                        versionName = input.readString();
                        break;
                    case 50:
                        apkHash = input.readString();
                        break;
                    // Tags not listed here go to skipField, so input with extra fields still
                    // parses; when skipField returns false the loop stops and keeps what was read
                    // so far.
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
     * The device description sent with the API list request.
     */
    public static final class DeviceInfo extends ProtoMessage {
        /**
         * Fields are numbered 1 to 14 in declaration order, and networkType and sdkInt are the
         * only varint ones.
         */
        public String deviceId = "";
        public String country = "";
        public String networkCountryIso = "";
        public String locale = "";
        public String networkOperatorName = "";
        public int networkType = 0;
        public String manufacturer = "";
        public String model = "";
        public String fingerprint = "";
        public String product = "";
        public String language = "";
        public int sdkInt = 0;
        public String screenInfo = "";
        public String extra = "";

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            // Each check mirrors one in computeSize; a new field has to be added to writeTo,
            // computeSize and mergeFrom together, with the same number in all three.
            if (isSet(deviceId)) {
                output.writeString(1, deviceId);
            }
            if (isSet(country)) {
                output.writeString(2, country);
            }
            if (isSet(networkCountryIso)) {
                output.writeString(3, networkCountryIso);
            }
            if (isSet(locale)) {
                output.writeString(4, locale);
            }
            if (isSet(networkOperatorName)) {
                output.writeString(5, networkOperatorName);
            }
            if (networkType != 0) {
                output.writeInt32(6, networkType);
            }
            if (isSet(manufacturer)) {
                output.writeString(7, manufacturer);
            }
            if (isSet(model)) {
                output.writeString(8, model);
            }
            if (isSet(fingerprint)) {
                output.writeString(9, fingerprint);
            }
            if (isSet(product)) {
                output.writeString(10, product);
            }
            if (isSet(language)) {
                output.writeString(11, language);
            }
            if (sdkInt != 0) {
                output.writeInt32(12, sdkInt);
            }
            if (isSet(screenInfo)) {
                output.writeString(13, screenInfo);
            }
            if (isSet(extra)) {
                output.writeString(14, extra);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (isSet(deviceId)) {
                size += ProtoEncoder.computeStringSize(1, deviceId);
            }
            if (isSet(country)) {
                size += ProtoEncoder.computeStringSize(2, country);
            }
            if (isSet(networkCountryIso)) {
                size += ProtoEncoder.computeStringSize(3, networkCountryIso);
            }
            if (isSet(locale)) {
                size += ProtoEncoder.computeStringSize(4, locale);
            }
            if (isSet(networkOperatorName)) {
                size += ProtoEncoder.computeStringSize(5, networkOperatorName);
            }
            if (networkType != 0) {
                size += ProtoEncoder.computeInt32Size(6, networkType);
            }
            if (isSet(manufacturer)) {
                size += ProtoEncoder.computeStringSize(7, manufacturer);
            }
            if (isSet(model)) {
                size += ProtoEncoder.computeStringSize(8, model);
            }
            if (isSet(fingerprint)) {
                size += ProtoEncoder.computeStringSize(9, fingerprint);
            }
            if (isSet(product)) {
                size += ProtoEncoder.computeStringSize(10, product);
            }
            if (isSet(language)) {
                size += ProtoEncoder.computeStringSize(11, language);
            }
            if (sdkInt != 0) {
                size += ProtoEncoder.computeInt32Size(12, sdkInt);
            }
            if (isSet(screenInfo)) {
                size += ProtoEncoder.computeStringSize(13, screenInfo);
            }
            if (isSet(extra)) {
                size += ProtoEncoder.computeStringSize(14, extra);
            }
            return size;
        }

        /**
         * Fields may come in any order, and a field that appears twice keeps the later value, the
         * usual protobuf rule for scalars.
         */
        @Override
        public DeviceInfo mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        deviceId = input.readString();
                        break;
                    case 18:
                        country = input.readString();
                        break;
                    case 26:
                        networkCountryIso = input.readString();
                        break;
                    case 34:
                        locale = input.readString();
                        break;
                    case 42:
                        networkOperatorName = input.readString();
                        break;
                    // 48 is field 6 as a varint, (6 << 3) | 0; 96 below is field 12 in the same
                    // way.
                    case 48:
                        networkType = input.readInt32();
                        break;
                    case 58:
                        manufacturer = input.readString();
                        break;
                    case 66:
                        model = input.readString();
                        break;
                    case 74:
                        fingerprint = input.readString();
                        break;
                    case 82:
                        product = input.readString();
                        break;
                    case 90:
                        language = input.readString();
                        break;
                    case 96:
                        sdkInt = input.readInt32();
                        break;
                    // Tags stay within one varint byte up to field 15; for field 13, (13 << 3) | 2
                    // gives 106, and field 14 gives 114.
                    case 106:
                        screenInfo = input.readString();
                        break;
                    case 114:
                        extra = input.readString();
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
     * Body of the API list request.
     */
    public static final class ApiRequestBody extends ProtoMessage {
        /**
         * Null means the sub-message is absent, so writeTo leaves it out; mergeFrom creates it
         * when the field first appears.
         */
        public AppInfo appInfo;
        public DeviceInfo deviceInfo;

        /**
         * appInfo is written as field 1 and deviceInfo as field 2, and either may be omitted.
         */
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
        public ApiRequestBody mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        // A second occurrence of field 1 merges into the AppInfo already read
                        // rather than replacing it, as protobuf does for embedded messages, so
                        // later fields overwrite earlier ones one by one.
                        if (appInfo == null) {
                            appInfo = new AppInfo();
                        }
                        input.readMessage(appInfo);
                        break;
                    case 18:
                        if (deviceInfo == null) {
                            deviceInfo = new DeviceInfo();
                        }
                        input.readMessage(deviceInfo);
                        break;
                    default:
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ApiRequestBody parseFrom(byte[] data) throws ProtoException {
            // Fills a fresh instance from the whole array through ProtoMessage.parseFrom, which
            // declares ProtoException for input it cannot read.
            return ProtoMessage.parseFrom(new ApiRequestBody(), data);
        }
    }

    /**
     * Reply to the API list request: status 1 means payload holds an encoded ApiGroupList,
     * signed (SHA1withRSA) in signature.
     */
    public static final class ApiListResponse extends ProtoMessage {
        /**
         * 0 is the default, so a reply that omits field 1 reads as status 0, not 1.
         */
        public int status = 0;
        public byte[] payload = EMPTY_BYTES;
        public byte[] signature = EMPTY_BYTES;

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (status != 0) {
                output.writeInt32(1, status);
            }
            // The null test lets a caller clear payload with null; null and empty are both left
            // out.
            if (payload != null && payload.length > 0) {
                output.writeBytes(2, payload);
            }
            if (signature != null && signature.length > 0) {
                output.writeBytes(3, signature);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (status != 0) {
                size += ProtoEncoder.computeInt32Size(1, status);
            }
            if (payload != null && payload.length > 0) {
                size += ProtoEncoder.computeBytesSize(2, payload);
            }
            if (signature != null && signature.length > 0) {
                size += ProtoEncoder.computeBytesSize(3, signature);
            }
            return size;
        }

        @Override
        public ApiListResponse mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    // 8 is field 1 as a varint, (1 << 3) | 0; 18 and 26 are fields 2 and 3 as
                    // length-delimited bytes.
                    case 8:
                        status = input.readInt32();
                        break;
                    case 18:
                        // readBytes replaces the array whole, so if field 2 appears twice the last
                        // value is kept.
                        payload = input.readBytes();
                        break;
                    case 26:
                        signature = input.readBytes();
                        break;
                    default:
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ApiListResponse parseFrom(byte[] data) throws ProtoException {
            return ProtoMessage.parseFrom(new ApiListResponse(), data);
        }
    }

    /**
     * The signed list of API groups.
     */
    public static final class ApiGroupList extends ProtoMessage {
        /**
         * Starts as an empty array, not null, so mergeFrom can append without a null check.
         */
        public ApiGroup[] groups = new ApiGroup[0];

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            // Null elements are skipped both here and in computeSize, so the size and the output
            // stay in step.
            if (groups != null) {
                for (ApiGroup element : groups) {
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (groups != null) {
                for (ApiGroup element : groups) {
                    if (element != null) {
                        size += ProtoEncoder.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        /**
         * The groups array grows by one per element, so decoding n groups copies the array n
         * times.
         */
        @Override
        public ApiGroupList mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        // Each occurrence of field 1 becomes a new group added at the end: the
                        // array is copied into one a slot longer, so input order is kept. With two
                        // groups read, the third makes a 3-long array holding both plus the new
                        // one.
                        ApiGroup group = new ApiGroup();
                        input.readMessage(group);
                        ApiGroup[] moreGroups = new ApiGroup[groups.length + 1];
                        System.arraycopy(groups, 0, moreGroups, 0, groups.length);
                        moreGroups[groups.length] = group;
                        groups = moreGroups;
                        break;
                    default:
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ApiGroupList parseFrom(byte[] data) throws ProtoException {
            return ProtoMessage.parseFrom(new ApiGroupList(), data);
        }
    }

    /**
     * One group of API entries.
     */
    public static final class ApiGroup extends ProtoMessage {
        /**
         * Like groups, it is empty at first, so the append in mergeFrom always has an array to
         * copy.
         */
        public ApiEntry[] apis = new ApiEntry[0];

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (apis != null) {
                for (ApiEntry element : apis) {
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (apis != null) {
                for (ApiEntry element : apis) {
                    if (element != null) {
                        size += ProtoEncoder.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        @Override
        public ApiGroup mergeFrom(ProtoDecoder input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    case 10:
                        // The same append as in ApiGroupList: each field-1 entry is read into a
                        // new ApiEntry and added after the others.
                        ApiEntry api = new ApiEntry();
                        input.readMessage(api);
                        ApiEntry[] moreApis = new ApiEntry[apis.length + 1];
                        System.arraycopy(apis, 0, moreApis, 0, apis.length);
                        moreApis[apis.length] = api;
                        apis = moreApis;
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
     * One API: its name and the URL that serves it.
     */
    public static final class ApiEntry extends ProtoMessage {
        /**
         * Both fields default to "", so an entry missing name or url decodes with that string
         * empty rather than null.
         */
        public String name = "";
        public String url = "";

        @Override
        public void writeTo(ProtoEncoder output) throws IOException {
            if (isSet(name)) {
                output.writeString(1, name);
            }
            if (isSet(url)) {
                output.writeString(2, url);
            }
        }

        @Override
        protected int computeSize() {
            int size = super.computeSize();
            if (isSet(name)) {
                size += ProtoEncoder.computeStringSize(1, name);
            }
            if (isSet(url)) {
                size += ProtoEncoder.computeStringSize(2, url);
            }
            return size;
        }

        @Override
        public ApiEntry mergeFrom(ProtoDecoder input) throws IOException {
            // The same loop as in the other messages: read a tag, stop at 0, dispatch on the tag
            // and skip the ones not listed.
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                switch (tag) {
                    // Tags 10 and 18 are fields 1 and 2, both length-delimited strings.
                    case 10:
                        name = input.readString();
                        break;
                    case 18:
                        url = input.readString();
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
