/*
 * Stand-in for the app's backend server: the self-update check ("selfUpdate"). It reads the app's
 * UpdateMessages.UpdateRequest and answers resultCode 1 with the latest version of its data when
 * that is newer than the asking app's versionCode, and with no version otherwise.
 * Data: self_update.json in the data directory (the fields of UpdateResponse.UpdateResponseItem);
 * a missing file means no version is published.
 */
package com.zenralix.stubs.server;

import com.alibaba.fastjson.JSON;
import com.zenralix.sticker.ProtoMessage;
import com.zenralix.sticker.UpdateMessages;
import com.zenralix.sticker.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpgradeHandler implements ApiHandler {

    private final UpdateResponse.UpdateResponseItem latest;

    /** Serves the given latest version; null publishes none. */
    public UpgradeHandler(UpdateResponse.UpdateResponseItem latest) {
        this.latest = latest;
    }

    /** Serves the version in dataDir/self_update.json. */
    public static UpgradeHandler fromData(File dataDir) throws IOException {
        File file = new File(dataDir, "self_update.json");
        if (!file.isFile()) {
            return new UpgradeHandler(null);
        }
        String json = new String(StubServer.readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
        return new UpgradeHandler(JSON.parseObject(json, UpdateResponse.UpdateResponseItem.class));
    }

    @Override
    public Reply handle(Received request) throws Exception {
        UpdateMessages.UpdateRequest updateRequest = ProtoMessage.parseFrom(new UpdateMessages.UpdateRequest(), request.body);
        int askingVersion = updateRequest.appInfo != null ? updateRequest.appInfo.versionCode : 0;
        request.text = "versionCode=" + askingVersion;
        UpdateMessages.UpdateResponse response = new UpdateMessages.UpdateResponse();
        response.resultCode = 1;
        if (latest != null && latest.versionCode > askingVersion) {
            response.selfUpdate = latest;
        }
        return new Reply(200, "application/protobuf", ProtoMessage.toByteArray(response));
    }
}
