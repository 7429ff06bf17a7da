/*
 * Stand-in for the app's backend server: one API of the stand-in, by the name the app looks up
 * in the API list (e.g. "themeWall"). Add one with StubServer.addApi.
 */
package com.zenralix.stubs.server;

public interface ApiHandler {

    /**
     * Computes the reply to one request. The handler decodes the body the way that API's client
     * encodes it, and may set request.text to the decoded form so that tests can read it from
     * StubServer.received.
     */
    Reply handle(Received request) throws Exception;

    /** A request as it arrived. */
    final class Received {
        public final String api;
        public final String method;
        public final java.util.Map<String, java.util.List<String>> headers;
        public final byte[] body;
        /** The decoded body, set by the handler. */
        public volatile String text;

        Received(String api, String method, java.util.Map<String, java.util.List<String>> headers, byte[] body) {
            this.api = api;
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (java.util.Map.Entry<String, java.util.List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** The reply: status, content type and body. */
    final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
