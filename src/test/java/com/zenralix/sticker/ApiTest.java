/*
 * Robolectric tests of the app's network clients against a StubServer. They cover the signed API
 * list and its check, the topic, theme and sticker wall lists, event and error reports, and image
 * loading through the app's shared Volley queue. setUp starts a server and points the API list
 * property at a URL unique to the test. Blocking calls run on a worker thread through offMain
 * while the main looper is idled for Volley's replies. Expected values are read from the JSON
 * files in the server's data directory, so the assertions follow the data rather than fixed
 * counts.
 */
package com.zenralix.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.data.model.WallInfo;
import com.zenralix.sticker.data.remote.ThemeManager;
import com.zenralix.sticker.data.remote.TopicManager;
import com.zenralix.sticker.data.remote.WallManager;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        // A list request that an earlier test left in flight never finishes (Robolectric drops its reply with that
        // test's main looper), and Volley holds back later requests of the same URL behind it: each test asks its own URL.
        System.setProperty(StubServer.API_LIST_URL_PROPERTY, server.apiListUrl() + "?test=" + System.nanoTime());
        PrefsStore.init(context);
        VolleyManager.init(context);
    }

    /** Runs a blocking client call off the main thread while the main looper delivers Volley's replies. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The main looper must be idled on this thread while the worker blocks, since Volley posts
        // its responses there.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    private JSONArray data(String file) throws Exception {
        // Reads one of the server's data files as UTF-8 and parses it as a JSON array.
        return JSON.parseArray(new String(Files.readAllBytes(new File(server.dataDir(), file).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void apiListIsFetchedAndItsSignatureChecked() throws Exception {
        // getApiUrl resolves an API name through the list it fetches from the server.
        String url = offMain(() -> ApiClient.getApiUrl(context, "themeWall"));
        assertEquals(server.apiUrl("themeWall"), url);
        // the stand-in decoded the app's own request
        assertTrue(arrived(server, "apiList", "package_name: \"" + context.getPackageName() + "\""));
    }

    @Test
    public void tamperedApiListIsRefused() throws Exception {
        StubServer tampering = new StubServer(0, server.dataDir());
        // The client must refuse a tampered list. getApiUrl then returns an empty string, even
        // though the list request did reach the server.
        tampering.setApiListTampered(true);
        System.setProperty(StubServer.API_LIST_URL_PROPERTY, tampering.apiListUrl());
        try {
            assertEquals("", offMain(() -> ApiClient.getApiUrl(context, "themeWall")));
            assertFalse(tampering.received("apiList").isEmpty());
        } finally {
            System.setProperty(StubServer.API_LIST_URL_PROPERTY, server.apiListUrl());
            tampering.stop();
        }
    }

    @Test
    public void topicsThemesAndWallComeFromTheStandIn() throws Exception {
        JSONObject popular = null;
        JSONObject animals = null;
        // Picks out the two topics the load below asks for by ID.
        for (Object o : data("topics.json")) {
            JSONObject topic = (JSONObject) o;
            if (topic.getString("topicId").equals("popularTopic001")) {
                popular = topic;
            } else if (topic.getString("topicId").equals("listTopic001")) {
                animals = topic;
            }
        }
        // Three IDs are requested and two come back, in the order asked, with the unknown ID left
        // out.
        TopicInfo topics = offMain(() -> TopicManager.getInstance().loadTopics(context, "listTopic001", "noSuchTopic", "popularTopic001"));
        assertEquals(2, topics.getTopics().size());
        TopicInfo.Topic first = topics.getTopics().get(0);
        assertEquals("listTopic001", first.getTopicId());
        assertEquals(animals.getString("title"), first.getStyle().getTitle());
        List<Integer> animalThemes = animals.getJSONArray("themes").toJavaList(Integer.class);
        int shown = animals.getIntValue("shown");
        // A listed topic carries only its first "shown" themes, and isHasMore reports that more
        // follow.
        assertEquals(animalThemes.subList(0, shown), ids(first.getThemes()));
        assertTrue(first.isHasMore());
        assertEquals(popular.getJSONArray("themes").toJavaList(Integer.class), ids(topics.getTopics().get(1).getThemes()));

        // topicThemes pages through all of the topic's themes
        ThemeInfo page1 = offMain(() -> ThemeManager.getInstance().fetchThemes(context, "listTopic001", 0, 4));
        assertEquals(animalThemes.subList(0, 4), ids(page1.getThemes()));
        assertEquals((int) animalThemes.get(3), page1.getLastThemeId());
        ThemeInfo page2 = offMain(() -> ThemeManager.getInstance().fetchThemes(context, "listTopic001", page1.getLastThemeId(), 4));
        assertEquals(animalThemes.subList(4, animalThemes.size()), ids(page2.getThemes()));
        assertEquals(-1, page2.getLastThemeId());

        // the wall of theme 1 holds stickers 1001.. as many as themes.json says
        int stickers = 0;
        for (Object o : data("themes.json")) {
            if (((JSONObject) o).getIntValue("id") == 1) {
                stickers = ((JSONObject) o).getIntValue("stickers");
            }
        }
        // Theme 1's wall in two pages. The first holds 20 stickers, 1001 to 1020, with lastId
        // 1020; the second starts after 1020 with room for 100 and returns the rest with lastId
        // -1. With 25 stickers in the file, for example, the second page holds 5.
        WallInfo wall = offMain(() -> WallManager.getInstance().loadWall(context, 1, 0, 20));
        assertEquals(20, wall.getWall().size());
        assertEquals(1001, wall.getWall().get(0).getEmotionId());
        assertEquals(1020, wall.getLastId());
        WallInfo rest = offMain(() -> WallManager.getInstance().loadWall(context, 1, 1020, 100));
        assertEquals(stickers - 20, rest.getWall().size());
        assertEquals(-1, rest.getLastId());
        assertFalse(rest.getWall().get(0).getUrl().isEmpty());
    }

    @Test
    public void reportedEventAndErrorReportReachTheStandIn() throws Exception {
        TrackerDispatcher dispatcher = new TrackerDispatcher();
        dispatcher.init(context, 4);
        Map<String, String> properties = new HashMap<>();
        properties.put("themeId", "7");
        // a batch goes out as soon as 30 events wait
        for (int i = 0; i < 30; i++) {
            // All 30 events carry the same name and properties, so the event name found in an
            // events request shows that the batch went out.
            dispatcher.onEvent("event_api_test", properties);
        }
        waitForText("events", "event_api_test");

        // reportLastError sends the error stored under this key, so its text must turn up in an
        // errorReport request.
        PrefsStore.getInstance().put("last_error_report", "java.lang.IllegalStateException: api test");
        ErrorReporter.reportLastError(context);
        waitForText("errorReport", "IllegalStateException: api test");
    }

    @Test
    public void imagesLoadThroughTheAppsQueue() throws Exception {
        List<String> finished = new CopyOnWriteArrayList<>();
        // The listener sees only requests that finish on the app's own queue. The image URL
        // therefore shows up in the list only if the ImageLoader sends through that queue;
        // otherwise the loop times out.
        VolleyManager.getRequestQueue().addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) request -> finished.add(request.getUrl()));
        String url = server.imageUrl("ad-icon");
        VolleyManager.getImageLoader().get(url, ImageLoader.getImageListener(new ImageView(context), 0, 0));
        long end = System.currentTimeMillis() + 15000;
        while (!finished.contains(url)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the image went through a queue of its own");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits (delivering Volley's replies meanwhile) until a request to the API arrived whose decoded body holds the text. */
    private void waitForText(String api, String text) throws Exception {
        // Thirty-second deadline, polled every 20 ms, with the main looper idled between polls.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (arrived(server, api, text)) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no " + api + " request with " + text);
    }

    /** Whether a request to the API arrived whose decoded body holds the text. */
    private static boolean arrived(StubServer server, String api, String text) {
        for (com.zenralix.stubs.server.ApiHandler.Received r : server.received(api)) {
            // text can still be null while the server has not yet decoded a request's body; such
            // entries are skipped.
            if (r.text != null && r.text.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns themes into their IDs in list order, for comparison with the data files' ID lists.
     */
    private static List<Integer> ids(List<ThemeInfo.Theme> themes) {
        List<Integer> ids = new ArrayList<>();
        for (ThemeInfo.Theme theme : themes) {
            ids.add(theme.getId());
        }
        return ids;
    }
}
