/*
 * Stand-in for the app's backend server: the sticker catalogue. Topics and themes come from
 * topics.json and themes.json in the data directory; a theme with "stickers": n has the stickers
 * id*1000+1 .. id*1000+n. It answers styleTopic, topicThemes and themeWall, paging by the ids the
 * app sends, in the app's encoded JSON (CompressionUtil with the key of EncodedJsonRequest).
 */
package com.zenralix.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenralix.sticker.CompressionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StickerCatalog {

    /** The key EncodedJsonRequest encodes bodies with. */
    static final double KEY = 4.37213640136E07;

    private final StubServer server;
    private final Map<String, JSONObject> topics = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> themes = new LinkedHashMap<>();

    StickerCatalog(StubServer server, File dataDir) throws IOException {
        this.server = server;
        for (Object o : JSON.parseArray(read(new File(dataDir, "topics.json")))) {
            JSONObject topic = (JSONObject) o;
            topics.put(topic.getString("topicId"), topic);
        }
        for (Object o : JSON.parseArray(read(new File(dataDir, "themes.json")))) {
            JSONObject theme = (JSONObject) o;
            themes.put(theme.getInteger("id"), theme);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    ApiHandler styleTopic() {
        return json(body -> {
            int currentVersion = body.getIntValue("currentVersion");
            JSONArray result = new JSONArray();
            List<Integer> newThemeIds = new ArrayList<>();
            JSONArray asked = body.getJSONArray("topicIds");
            for (int i = 0; asked != null && i < asked.size(); i++) {
                JSONObject topic = topics.get(asked.getString(i));
                if (topic == null) {
                    continue;
                }
                List<Integer> ids = topic.getJSONArray("themes").toJavaList(Integer.class);
                int shown = Math.min(topic.getIntValue("shown"), ids.size());
                JSONObject style = new JSONObject();
                style.put("title", topic.getString("title"));
                JSONObject out = new JSONObject(true);
                out.put("topicId", topic.getString("topicId"));
                out.put("style", style);
                out.put("hasMore", ids.size() > shown);
                out.put("themes", themeList(ids.subList(0, shown)));
                result.add(out);
                for (int id : ids) {
                    JSONObject theme = themes.get(id);
                    if (theme != null && theme.getIntValue("addedIn") > currentVersion && !newThemeIds.contains(id)) {
                        newThemeIds.add(id);
                    }
                }
            }
            JSONObject reply = new JSONObject(true);
            reply.put("topics", result);
            reply.put("newThemeIds", newThemeIds);
            return reply;
        });
    }

    ApiHandler topicThemes() {
        return json(body -> {
            JSONObject topic = topics.get(body.getString("topicId"));
            List<Integer> ids = topic == null ? new ArrayList<Integer>() : topic.getJSONArray("themes").toJavaList(Integer.class);
            List<Integer> page = page(ids, body.getIntValue("lastThemeId"), body.getIntValue("maxNum"));
            JSONObject reply = new JSONObject(true);
            reply.put("themes", themeList(page));
            reply.put("lastThemeId", lastOf(ids, page));
            return reply;
        });
    }

    ApiHandler themeWall() {
        return json(body -> {
            int themeId = body.getIntValue("themeId");
            JSONObject theme = themes.get(themeId);
            List<Integer> ids = new ArrayList<>();
            for (int i = 1; theme != null && i <= theme.getIntValue("stickers"); i++) {
                ids.add(themeId * 1000 + i);
            }
            List<Integer> page = page(ids, body.getIntValue("lastId"), body.getIntValue("maxNum"));
            JSONArray wall = new JSONArray();
            for (int id : page) {
                JSONObject emotion = new JSONObject(true);
                emotion.put("emotionId", id);
                emotion.put("url", server.imageUrl("sticker-" + id));
                wall.add(emotion);
            }
            JSONObject reply = new JSONObject(true);
            reply.put("wall", wall);
            reply.put("lastId", lastOf(ids, page));
            return reply;
        });
    }

    /**
     * The ids after lastId (all of them for lastId 0), at most maxNum; an unknown lastId gives
     * none.
     */
    private static List<Integer> page(List<Integer> ids, int lastId, int maxNum) {
        int from = lastId == 0 ? 0 : ids.indexOf(lastId) + 1;
        if (from <= 0 && lastId != 0) {
            return new ArrayList<>();
        }
        int to = Math.min(ids.size(), from + Math.max(maxNum, 0));
        return new ArrayList<>(ids.subList(from, Math.max(from, to)));
    }

    /** The id to ask the next page from, or -1 when this page ends the list. */
    private static int lastOf(List<Integer> ids, List<Integer> page) {
        if (page.isEmpty() || page.get(page.size() - 1).equals(ids.get(ids.size() - 1))) {
            return -1;
        }
        return page.get(page.size() - 1);
    }

    private JSONArray themeList(List<Integer> ids) {
        JSONArray list = new JSONArray();
        for (int id : ids) {
            JSONObject theme = themes.get(id);
            if (theme == null) {
                continue;
            }
            JSONObject out = new JSONObject(true);
            out.put("id", id);
            out.put("title", theme.getString("title"));
            out.put("cover", server.imageUrl("theme-" + id));
            out.put("shareDesc", theme.getString("shareDesc"));
            out.put("shareUrl", server.imageUrl("theme-" + id));
            list.add(out);
        }
        return list;
    }

    interface JsonAnswer {
        JSONObject answer(JSONObject body) throws Exception;
    }

    /** Decodes the app's encoded JSON body, answers it, and encodes the answer the same way. */
    private static ApiHandler json(JsonAnswer answer) {
        return request -> {
            String text = new String(CompressionUtil.decode(request.body, KEY), StandardCharsets.UTF_8);
            request.text = text;
            JSONObject reply = answer.answer(JSON.parseObject(text));
            return new ApiHandler.Reply(200, "application/json; charset=utf-8",
                    CompressionUtil.encode(reply.toJSONString().getBytes(StandardCharsets.UTF_8), KEY));
        };
    }
}
