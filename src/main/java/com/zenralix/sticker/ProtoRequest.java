/*
 * Base class for POST requests that send and receive ProtoMessage objects over Volley. getBody
 * serializes the request message given to the constructor, and the response bytes go to the
 * subclass's parseProto. A parsed message reaches the listener through deliverResponse and
 * deliverResult, but only while the request has not finished.
 */
package com.zenralix.sticker;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public abstract class ProtoRequest<REQ extends ProtoMessage, RSP extends ProtoMessage> extends Request {

    /**
     * Sent as the Content-Type of the body; the format call gives application/protobuf;
     * charset=utf-8.
     */
    private final static String CONTENT_TYPE = String.format("application/protobuf; charset=%s", "utf-8");

    private Response.Listener<RSP> listener;
    private REQ request;

    @Override
    protected void deliverResponse(Object response) {
        // The unchecked cast holds because parseNetworkResponse builds successful responses only
        // from an RSP.
        deliverResult((RSP) response);
    }

    public ProtoRequest(String url, REQ request, Response.Listener<RSP> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // After finish, the listener is cleared, so later deliveries are dropped and this request
        // no longer holds a reference to it.
        listener = null;
    }

    protected void deliverResult(RSP result) {
        if (listener != null) {
            listener.onResponse(result);
        }
    }


    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    protected Response<RSP> parseNetworkResponse(NetworkResponse response) {
        Response<RSP> rspResponse;
        try {
            RSP rsp = parseProto(response.data);
            rspResponse = Response.success(rsp, HttpHeaderParser.parseCacheHeaders(response));
        } catch (ProtoException e) {
            e.printStackTrace();
            // A message that parseProto rejects becomes a ParseError for the error listener.
            rspResponse = Response.error(new ParseError(e));
        }
        return rspResponse;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return encodeRequest(request);
    }

    public byte[] encodeRequest(REQ object) {
        return ProtoMessage.toByteArray(object);
    }

    /**
     * Subclasses turn the response body into their RSP type and throw ProtoException on bad data.
     */
    public abstract RSP parseProto(byte[] data) throws ProtoException;
}
