/*
 * Sends a JSON string and receives a JSON object, passing both bodies through ResponseCipher. The
 * outgoing bytes go through compress, and the reply goes through decompress before it is decoded
 * and parsed with fastjson.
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

public class EncryptedJsonRequest extends JsonRequest<JSONObject> {

    public EncryptedJsonRequest(String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    /**
     * Wraps the bytes JsonRequest builds from the JSON string; if compress throws, an empty body
     * is sent.
     */
    @Override
    public byte[] getBody() {
        byte[] result = new byte[0];
        try {
            result = ResponseCipher.compress(super.getBody());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The decompressed bytes are decoded with the charset named in the response headers, and
     * caching follows the response's HTTP cache headers. A charset failure or a decompression
     * failure each end as a ParseError.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] decodedData = ResponseCipher.decompress(response.data);
            String jsonString = new String(decodedData, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(JSON.parseObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException exception) {
            return Response.error(new ParseError(exception));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }
}
