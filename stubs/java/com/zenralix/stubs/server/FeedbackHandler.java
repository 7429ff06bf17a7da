/*
 * Stand-in for the app's backend server: feedback and crash-log intake ("feedback"). It reads the
 * app's UpdateResponse.FeedbackRequest, keeps its fields and the names of the files in its zipped
 * logs as the request's text (JSON), and answers status 1.
 */
package com.zenralix.stubs.server;

import com.alibaba.fastjson.JSON;
import com.zenralix.sticker.ProtoMessage;
import com.zenralix.sticker.UpdateResponse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FeedbackHandler implements ApiHandler {

    @Override
    public Reply handle(Received request) throws Exception {
        UpdateResponse.FeedbackRequest feedback = ProtoMessage.parseFrom(new UpdateResponse.FeedbackRequest(), request.body);
        List<String> logFiles = new ArrayList<>();
        if (feedback.attachment.length > 0) {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(feedback.attachment));
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                logFiles.add(entry.getName());
            }
            zip.close();
        }
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("type", feedback.type);
        text.put("packageName", feedback.packageName);
        text.put("content", feedback.content);
        text.put("contact", feedback.contact);
        text.put("logFiles", logFiles);
        request.text = JSON.toJSONString(text);
        UpdateResponse.FeedbackResult result = new UpdateResponse.FeedbackResult();
        result.status = 1;
        return new Reply(200, "application/protobuf", ProtoMessage.toByteArray(result));
    }
}
