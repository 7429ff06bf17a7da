/*
 * Stand-in for the app's backend server, which can't be had: a small in-process HTTP server on
 * 127.0.0.1 that serves the signed API list, the sticker catalogue (styleTopic, topicThemes,
 * themeWall) from the data files in stubs/data/server, placeholder images, and takes the
 * reports (events, affReport, errorReport), keeping what arrives for tests to read.
 *
 * Start: StubServer.start(port) (0 = a free port); it points the app at itself by setting the
 * system property ApiClient.API_LIST_URL_PROPERTY. Alone: java ... com.zenralix.stubs.server.StubServer [port]
 * More APIs: addApi(group, name, handler); the API list names every API added.
 */
package com.zenralix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** The system property ApiClient reads the API list's URL from (ApiClient.API_LIST_URL_PROPERTY). */
    public static final String API_LIST_URL_PROPERTY = "zenralix.apiListUrl";

    /** System property naming the data directory; default stubs/data/server. */
    public static final String DATA_DIR_PROPERTY = "zenralix.stubData";

    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dataDir;
    private final Map<String, ApiHandler> apis = Collections.synchronizedMap(new LinkedHashMap<String, ApiHandler>());
    private final Map<String, String> groups = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final List<ApiHandler.Received> received = new CopyOnWriteArrayList<>();
    private final ApiList apiList;

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) and points the app at it. Calling
     * it again while one runs returns the running one.
     */
    public static synchronized StubServer start(int port) throws IOException {
        if (running == null) {
            running = new StubServer(port, new File(System.getProperty(DATA_DIR_PROPERTY, "stubs/data/server")));
        }
        System.setProperty(API_LIST_URL_PROPERTY, running.apiListUrl());
        return running;
    }

    /** The server start() started, or null. */
    public static synchronized StubServer running() {
        return running;
    }

    public StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.apiList = new ApiList(this, new File(dataDir, "api-list-key.pem"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", new Router());
        StickerCatalog catalog = new StickerCatalog(this, dataDir);
        addApi("content", "styleTopic", catalog.styleTopic());
        addApi("content", "topicThemes", catalog.topicThemes());
        addApi("content", "themeWall", catalog.themeWall());
        addApi("report", "events", Reports.form());
        addApi("report", "affReport", Reports.form());
        addApi("report", "errorReport", Reports.form());
        addApi("report", "serverConfig", new ConfigHandler(dataDir));
        addApi("app", "selfUpdate", UpgradeHandler.fromData(dataDir));
        addApi("app", "feedback", new FeedbackHandler());
        addApi("ads", "affGetPolicy", new PolicyHandler(this, dataDir));
        http.start();
    }

    /** Adds (or replaces) the API of that name; it is listed in the API list's group of that name. */
    public void addApi(String group, String name, ApiHandler handler) {
        groups.put(name, group);
        apis.put(name, handler);
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public File dataDir() {
        return dataDir;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String apiListUrl() {
        return baseUrl() + "/getapis/proto";
    }

    public String apiUrl(String name) {
        return baseUrl() + "/api/" + name;
    }

    public String imageUrl(String name) {
        return baseUrl() + "/img/" + name + ".png";
    }

    /** API names and their groups, in the order added. */
    Map<String, String> apiGroups() {
        synchronized (groups) {
            return new LinkedHashMap<>(groups);
        }
    }

    /** The requests that reached the API of that name ("apiList" for the API list), oldest first. */
    public List<ApiHandler.Received> received(String api) {
        List<ApiHandler.Received> result = new ArrayList<>();
        for (ApiHandler.Received r : received) {
            if (r.api.equals(api)) {
                result.add(r);
            }
        }
        return result;
    }

    /** When on, the API list's payload is altered after it is signed, as a tampering proxy would. */
    public void setApiListTampered(boolean tampered) {
        apiList.tampered = tampered;
    }

    private class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            ApiHandler.Reply reply;
            try {
                String path = exchange.getRequestURI().getPath();
                ApiHandler handler = null;
                String api = null;
                if (path.equals("/getapis/proto")) {
                    api = "apiList";
                    handler = apiList;
                } else if (path.startsWith("/api/")) {
                    api = path.substring("/api/".length());
                    handler = apis.get(api);
                } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                    reply = new ApiHandler.Reply(200, "image/png",
                            PlaceholderImage.png(path.substring(5, path.length() - 4)));
                    send(exchange, reply);
                    return;
                }
                if (handler == null) {
                    reply = new ApiHandler.Reply(404, "text/plain", ("no such API: " + path).getBytes("UTF-8"));
                } else {
                    ApiHandler.Received request = new ApiHandler.Received(api, exchange.getRequestMethod(),
                            exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
                    received.add(request);
                    reply = handler.handle(request);
                }
            } catch (Exception e) {
                reply = new ApiHandler.Reply(400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
            send(exchange, reply);
        }
    }

    private static void send(HttpExchange exchange, ApiHandler.Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in at " + server.baseUrl() + ", API list " + server.apiListUrl()
                + "; point the app at it with -D" + API_LIST_URL_PROPERTY + "=" + server.apiListUrl());
        Thread.currentThread().join();
    }
}
