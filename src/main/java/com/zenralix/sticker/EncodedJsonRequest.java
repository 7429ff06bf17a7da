/*
 * A Volley JSON request whose outgoing body and incoming response bytes pass through
 * CompressionUtil with one fixed numeric value, with the result parsed into a fastjson JSONObject.
 * getBody encodes the JSON text that JsonRequest builds. parseNetworkResponse decodes the bytes,
 * turns them into text using the response charset, parses them and keeps the cache headers from
 * the response.
 */
package com.zenralix.sticker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EncodedJsonRequest extends JsonRequest<JSONObject> {

    public EncodedJsonRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    // the request body is encoded before sending; responses are decoded with the same value
    @Override
    public byte[] getBody() {
        byte[] buffer;
        try {
            buffer = CompressionUtil.encode(super.getBody(), 4.37213640136E07);
        } catch (IOException e) {
            e.printStackTrace();
            // If encoding fails, the request is sent with an empty body instead of failing.
            buffer = new byte[0];
        }
        return buffer;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response parsedResponse;
        try {
            byte[] buffer = CompressionUtil.decode(response.data, 4.37213640136E07);
            // The charset is taken from the Content-Type header of the response.
            String jsonString = new String(buffer, HttpHeaderParser.parseCharset(response.headers));
            parsedResponse = Response.success(JSON.parseObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure paths become a ParseError, which Volley passes to the error listener.
            parsedResponse = Response.error(new ParseError(e));
        } catch (IOException e) {
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }
}
