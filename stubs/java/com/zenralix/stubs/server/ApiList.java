/*
 * Stand-in for the app's backend server: the API list. It decodes the app's ApiRequestBody,
 * lists every API the server has, and signs the encoded list (SHA1withRSA) with the stand-in's
 * own private key, whose certificate the app carries as assets/lbesec.pem.
 */
package com.zenralix.stubs.server;

import com.zenralix.sticker.ApiProto;
import com.zenralix.sticker.CompressionUtil;
import com.zenralix.sticker.ProtoMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ApiList implements ApiHandler {

    /** The key ApiClient's list request is encoded with. */
    static final double KEY = 5.6481325225E06;

    private final StubServer server;
    private final PrivateKey signingKey;
    volatile boolean tampered;

    ApiList(StubServer server, File keyFile) throws java.io.IOException {
        this.server = server;
        try {
            String pem = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII);
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            signingKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (java.security.GeneralSecurityException e) {
            throw new java.io.IOException("bad key " + keyFile, e);
        }
    }

    @Override
    public Reply handle(Received request) throws Exception {
        ApiProto.ApiRequestBody body = ApiProto.ApiRequestBody.parseFrom(CompressionUtil.decode(request.body, KEY));
        request.text = body.toString();
        ApiProto.ApiListResponse response = new ApiProto.ApiListResponse();
        if (body.appInfo == null || body.appInfo.packageName.isEmpty()) {
            // not from an app: nothing to list
            response.status = 0;
        } else {
            response.status = 1;
            response.payload = ProtoMessage.toByteArray(groupList(server.apiUrl("")));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(response.payload);
            response.signature = signature.sign();
            if (tampered) {
                // the signature stays; the URLs now lead elsewhere
                response.payload = ProtoMessage.toByteArray(groupList("http://127.0.0.1:9/api/"));
            }
        }
        return new Reply(200, "application/protobuf", CompressionUtil.encode(ProtoMessage.toByteArray(response), KEY));
    }

    private ApiProto.ApiGroupList groupList(String urlPrefix) {
        Map<String, List<ApiProto.ApiEntry>> byGroup = new LinkedHashMap<>();
        for (Map.Entry<String, String> api : server.apiGroups().entrySet()) {
            ApiProto.ApiEntry entry = new ApiProto.ApiEntry();
            entry.name = api.getKey();
            entry.url = urlPrefix + api.getKey();
            byGroup.computeIfAbsent(api.getValue(), g -> new ArrayList<>()).add(entry);
        }
        ApiProto.ApiGroupList list = new ApiProto.ApiGroupList();
        List<ApiProto.ApiGroup> groups = new ArrayList<>();
        for (List<ApiProto.ApiEntry> entries : byGroup.values()) {
            ApiProto.ApiGroup group = new ApiProto.ApiGroup();
            group.apis = entries.toArray(new ApiProto.ApiEntry[0]);
            groups.add(group);
        }
        list.groups = groups.toArray(new ApiProto.ApiGroup[0]);
        return list;
    }
}
