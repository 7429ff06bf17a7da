/*
 * Round-trips ApiProto messages through ProtoMessage.toByteArray and each type's parseFrom,
 * covering negative numbers, non-ASCII text, null strings and nested repeated groups. A second
 * case checks that a truncated message and CompressionUtil data decoded with a different key both
 * raise errors.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

public class ProtoTest {

    @Test
    public void apiMessagesSurviveTheWireFormat() throws Exception {
        ApiProto.ApiRequestBody body = new ApiProto.ApiRequestBody();
        body.appInfo = new ApiProto.AppInfo();
        body.appInfo.packageName = "com.zenralix.sticker";
        body.appInfo.versionCode = 300;
        body.deviceInfo = new ApiProto.DeviceInfo();
        // -1 checks that negative integers survive the encoding, and the locale's Chinese
        // characters check multi-byte strings.
        body.deviceInfo.networkType = -1;
        body.deviceInfo.locale = "zh_CN 中文";
        body.deviceInfo.model = null;

        ApiProto.ApiRequestBody read = ApiProto.ApiRequestBody.parseFrom(ProtoMessage.toByteArray(body));
        assertEquals("com.zenralix.sticker", read.appInfo.packageName);
        assertEquals(300, read.appInfo.versionCode);
        assertEquals(-1, read.deviceInfo.networkType);
        assertEquals("zh_CN 中文", read.deviceInfo.locale);
        // A string field set to null comes back as the empty string, not as null.
        assertEquals("", read.deviceInfo.model);

        ApiProto.ApiGroupList list = new ApiProto.ApiGroupList();
        // Two groups, of two entries and of one, check that repeated messages nested in repeated
        // messages keep their count and order.
        list.groups = new ApiProto.ApiGroup[]{group("a", "b"), group("c")};
        ApiProto.ApiGroupList readList = ApiProto.ApiGroupList.parseFrom(ProtoMessage.toByteArray(list));
        assertEquals(2, readList.groups.length);
        assertEquals(Arrays.asList("a", "b"), names(readList.groups[0]));
        assertEquals("http://x/c", readList.groups[1].apis[0].url);
    }

    @Test
    public void damagedInputIsRefused() throws Exception {
        ApiProto.ApiListResponse response = new ApiProto.ApiListResponse();
        response.status = 1;
        response.payload = new byte[]{1, 2, 3, 4};
        response.signature = new byte[]{5, 6};
        byte[] bytes = ProtoMessage.toByteArray(response);
        try {
            // Dropping the last byte must make parseFrom throw ProtoException instead of returning
            // a partial message.
            ApiProto.ApiListResponse.parseFrom(Arrays.copyOf(bytes, bytes.length - 1));
            fail("truncated message parsed");
        } catch (ProtoException expected) {
        }

        // encode and decode take the same key number; with it the bytes come back unchanged, while
        // with a different number decode must throw IOException.
        byte[] encoded = CompressionUtil.encode(bytes, 5.6481325225E06);
        assertArrayEquals(bytes, CompressionUtil.decode(encoded, 5.6481325225E06));
        try {
            CompressionUtil.decode(encoded, 4.37213640136E07);
            fail("decoded with another key");
        } catch (IOException expected) {
        }
    }

    private static ApiProto.ApiGroup group(String... names) {
        ApiProto.ApiGroup group = new ApiProto.ApiGroup();
        group.apis = new ApiProto.ApiEntry[names.length];
        for (int i = 0; i < names.length; i++) {
            group.apis[i] = new ApiProto.ApiEntry();
            group.apis[i].name = names[i];
            group.apis[i].url = "http://x/" + names[i];
        }
        return group;
    }

    /**
     * The entries' names in array order, for comparing with a list.
     */
    private static java.util.List<String> names(ApiProto.ApiGroup group) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (ApiProto.ApiEntry entry : group.apis) {
            names.add(entry.name);
        }
        return names;
    }
}
