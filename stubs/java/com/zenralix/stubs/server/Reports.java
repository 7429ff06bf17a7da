/*
 * Stand-in for the app's backend server: report intake (events, affReport, errorReport). The
 * app posts these as form bodies (key=value&...); the handler decodes the form, keeps it as the
 * request's text, and answers "success".
 */
package com.zenralix.stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Reports {

    private Reports() {
    }

    static ApiHandler form() {
        return request -> {
            Map<String, String> form = parseForm(new String(request.body, StandardCharsets.UTF_8));
            if (form.isEmpty()) {
                return new ApiHandler.Reply(400, "text/plain; charset=utf-8", "empty report".getBytes(StandardCharsets.UTF_8));
            }
            request.text = com.alibaba.fastjson.JSON.toJSONString(form);
            return ApiHandler.Reply.text("success");
        };
    }

    /** The fields of an application/x-www-form-urlencoded body, in order. */
    static Map<String, String> parseForm(String body) throws java.io.UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
