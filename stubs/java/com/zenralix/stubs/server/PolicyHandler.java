/*
 * Stand-in for the app's backend server: "affGetPolicy", the ad placement policy. The app sends
 * its clientInfo/deviceInfo as deflated JSON (ResponseCipher); the answer is the deflated policy
 * of ad_policy.json, whose image names (info.startUp, info.iconUrl) become this server's image
 * URLs. A request without the app's package name is refused (403); a GET gets 405.
 */
package com.zenralix.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenralix.sticker.ResponseCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class PolicyHandler implements ApiHandler {
    private final StubServer server;
    private final File policyFile;

    PolicyHandler(StubServer server, File dataDir) {
        this.server = server;
        policyFile = new File(dataDir, "ad_policy.json");
    }

    @Override
    public Reply handle(Received request) throws Exception {
        if (!"POST".equals(request.method)) {
            // POST only: the app's reachability check takes this 405 as the API being up
            return new Reply(405, "text/plain", new byte[0]);
        }
        request.text = new String(ResponseCipher.decompress(request.body), StandardCharsets.UTF_8);
        JSONObject clientInfo = JSON.parseObject(request.text).getJSONObject("clientInfo");
        if (clientInfo == null || clientInfo.getString("pkgName") == null) {
            return new Reply(403, "text/plain", "no client".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject policy = JSON.parseObject(new String(Files.readAllBytes(policyFile.toPath()), StandardCharsets.UTF_8));
        for (Object placement : policy.getJSONArray("policy")) {
            JSONObject info = ((JSONObject) placement).getJSONObject("info");
            if (info != null) {
                for (String key : new String[]{"startUp", "iconUrl"}) {
                    if (info.getString(key) != null) {
                        info.put(key, server.imageUrl(info.getString(key)));
                    }
                }
            }
        }
        return new Reply(200, "application/json", ResponseCipher.compress(policy.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }
}
