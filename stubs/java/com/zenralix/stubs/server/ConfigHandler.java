/*
 * Stand-in for the app's backend server: "serverConfig", which tells the app where its analytics
 * batches go. It reads the app's ServerConfig.Request and answers status 1 with the upload
 * targets of config.json (1 the analytics service, 2 the app's own server); a request without
 * an app's package name gets status 0.
 */
package com.zenralix.stubs.server;

import com.alibaba.fastjson.JSON;
import com.zenralix.sticker.ProtoMessage;
import com.zenralix.sticker.ServerConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class ConfigHandler implements ApiHandler {
    private final File configFile;

    ConfigHandler(File dataDir) {
        configFile = new File(dataDir, "config.json");
    }

    @Override
    public Reply handle(Received request) throws Exception {
        ServerConfig.Request config = ProtoMessage.parseFrom(new ServerConfig.Request(), request.body);
        request.text = config.toString();
        ServerConfig.Response response = new ServerConfig.Response();
        if (config.appInfo != null && !config.appInfo.packageName.isEmpty()) {
            response.status = 1;
            response.uploadTargets = JSON.parseObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("uploadTargets").toJavaObject(int[].class);
        }
        return new Reply(200, "application/protobuf", ProtoMessage.toByteArray(response));
    }
}
