/*
 * Extends the encoded JSON request so that successful responses go into the Volley cache with
 * fixed lifetimes set by the client instead of lifetimes from server cache headers. Requests to
 * one URL with different bodies get separate cache entries. The setters change the lifetimes for
 * responses parsed after the call.
 */
package com.zenralix.sticker;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.concurrent.TimeUnit;

public class CacheableJsonRequest extends EncodedJsonRequest {

    /**
     * Hard expiry, 5 minutes by default; once it passes, Volley fetches again instead of using the
     * entry.
     */
    private long ttlMs = TimeUnit.MINUTES.toMillis(5);
    /**
     * Soft expiry, 3 minutes by default; between it and the hard expiry, Volley delivers the
     * cached entry and refreshes it over the network.
     */
    private long softTtlMs = TimeUnit.MINUTES.toMillis(3);
    private String requestBody;

    public CacheableJsonRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.requestBody = requestBody;
    }

    public void setTtlMs(long ttlMs) {
        this.ttlMs = ttlMs;
    }

    public void setSoftTtlMs(long softTtlMs) {
        this.softTtlMs = softTtlMs;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> superResponse = super.parseNetworkResponse(response);
        if (superResponse.isSuccess()) {
            Cache.Entry entry = new Cache.Entry();
            // The raw, still encoded bytes are cached, so a cache hit goes through the same decode
            // in the parent parse.
            entry.data = response.data;
            entry.serverDate = System.currentTimeMillis();
            entry.ttl = System.currentTimeMillis() + ttlMs;
            entry.softTtl = System.currentTimeMillis() + softTtlMs;
            superResponse = Response.success(superResponse.result, entry);
        }
        return superResponse;
    }

    @Override
    public String getCacheKey() {
        // The body's hash is appended as decimal text, so a URL ending in /list with a body
        // hashing to 42 gives a key ending in /list42.
        return getUrl() + requestBody.hashCode();
    }
}
