/*
 * Talks to three server endpoints with one pattern. A build method fills a protobuf request with
 * app and device info from ApiClient. A send method then posts it through the shared Volley queue
 * and waits on a RequestFuture. The private ProtoRequest subclasses differ only in which response
 * message parseProto fills. Each send method resolves its URL from ApiClient by name on every call
 * and returns the parsed response or null.
 */
package com.zenralix.sticker;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.TimeUnit;

/**
 * The self-update check, the feedback upload and the server config, sent as protobuf to the URLs
 * the API list gives for "selfUpdate", "feedback" and "serverConfig". The calls block, so they
 * must not run on the main thread; any failure gives null.
 */
public class FeedbackApi {

    /**
     * Fills only the appInfo and deviceInfo fields, the same two that every request built here
     * carries.
     */
    public static UpdateMessages.UpdateRequest buildUpdateRequest(Context context) {
        UpdateMessages.UpdateRequest request = new UpdateMessages.UpdateRequest();
        request.appInfo = ApiClient.buildAppInfo(context);
        request.deviceInfo = ApiClient.buildDeviceInfo(context);
        return request;
    }

    public static UpdateMessages.UpdateResponse fetchUpdate(Context context, UpdateMessages.UpdateRequest request) {
        try {
            // The future serves as both the success and the error listener, so a Volley error
            // surfaces as an ExecutionException from get and lands in the catch.
            RequestFuture<UpdateMessages.UpdateResponse> future = RequestFuture.newFuture();
            UpdateCheckRequest updateRequest = new UpdateCheckRequest(ApiClient.getApiUrl(context, "selfUpdate"), request, future, future);
            // Volley's default timeout and retry count apply; the 10 second wait below is an outer
            // limit on top of them.
            updateRequest.setRetryPolicy(new DefaultRetryPolicy());
            // Linking the request lets cancelling the future also cancel the queued request.
            future.setRequest(updateRequest);
            VolleyManager.getRequestQueue().add(updateRequest);
            // Blocks the calling thread for up to 10 seconds. A timeout, an interruption or a
            // failed response all end in the catch, so the caller only sees null.
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Assembles the message without any checks: type, content, contact and attachment are set
     * exactly as given, nulls included.
     */
    public static UpdateResponse.FeedbackRequest createFeedbackRequest(Context context, String type, String packageName,
                                                                       String content, String contact, byte[] attachment) {
        UpdateResponse.FeedbackRequest request = new UpdateResponse.FeedbackRequest();
        request.appInfo = ApiClient.buildAppInfo(context);
        request.deviceInfo = ApiClient.buildDeviceInfo(context);
        request.type = type;
        request.packageName = packageName;
        request.content = content;
        request.contact = contact;
        request.attachment = attachment;
        return request;
    }

    /**
     * Creates a fresh future and request on each call, so concurrent sends share no state here.
     */
    public static UpdateResponse.FeedbackResult sendFeedback(Context context, UpdateResponse.FeedbackRequest request) {
        try {
            RequestFuture<UpdateResponse.FeedbackResult> future = RequestFuture.newFuture();
            FeedbackPostRequest feedbackRequest = new FeedbackPostRequest(ApiClient.getApiUrl(context, "feedback"), request, future, future);
            // Log archives can be large, so the upload gets a longer timeout and no retry.
            feedbackRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
            future.setRequest(feedbackRequest);
            VolleyManager.getRequestQueue().add(feedbackRequest);
            // The 40 second wait is longer than the 30 second request timeout, so a stalled upload
            // normally ends as a Volley timeout error before get gives up.
            return future.get(40, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Carries the same two fields as buildUpdateRequest but goes to the serverConfig endpoint.
     */
    public static ServerConfig.Request buildConfigRequest(Context context) {
        ServerConfig.Request request = new ServerConfig.Request();
        request.appInfo = ApiClient.buildAppInfo(context);
        request.deviceInfo = ApiClient.buildDeviceInfo(context);
        return request;
    }

    /**
     * Uses the same blocking pattern and 10 second limit as fetchUpdate. A null result does not
     * tell a network failure from a parse failure.
     */
    public static ServerConfig.Response requestConfig(Context context, ServerConfig.Request request) {
        try {
            RequestFuture<ServerConfig.Response> future = RequestFuture.newFuture();
            ConfigRequest configRequest = new ConfigRequest(ApiClient.getApiUrl(context, "serverConfig"), request, future, future);
            configRequest.setRetryPolicy(new DefaultRetryPolicy());
            future.setRequest(configRequest);
            VolleyManager.getRequestQueue().add(configRequest);
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each subclass only chooses the response type: parseProto hands a fresh, empty message to
     * ProtoMessage.parseFrom along with the response bytes.
     */
    private static class ConfigRequest extends ProtoRequest<ServerConfig.Request, ServerConfig.Response> {

        ConfigRequest(String url, ServerConfig.Request request, Response.Listener<ServerConfig.Response> listener, Response.ErrorListener errorListener) {
            super(url, request, listener, errorListener);
        }

        @Override
        public ServerConfig.Response parseProto(byte[] data) throws ProtoException {
            return ProtoMessage.parseFrom(new ServerConfig.Response(), data);
        }
    }

    /**
     * Pairs UpdateRequest with UpdateResponse for fetchUpdate's selfUpdate call.
     */
    private static class UpdateCheckRequest extends ProtoRequest<UpdateMessages.UpdateRequest, UpdateMessages.UpdateResponse> {

        UpdateCheckRequest(String url, UpdateMessages.UpdateRequest request, Response.Listener<UpdateMessages.UpdateResponse> listener, Response.ErrorListener errorListener) {
            super(url, request, listener, errorListener);
        }

        @Override
        public UpdateMessages.UpdateResponse parseProto(byte[] data) throws ProtoException {
            return ProtoMessage.parseFrom(new UpdateMessages.UpdateResponse(), data);
        }
    }

    /**
     * Pairs FeedbackRequest with FeedbackResult for the upload in sendFeedback.
     */
    private static class FeedbackPostRequest extends ProtoRequest<UpdateResponse.FeedbackRequest, UpdateResponse.FeedbackResult> {

        FeedbackPostRequest(String url, UpdateResponse.FeedbackRequest request, Response.Listener<UpdateResponse.FeedbackResult> listener, Response.ErrorListener errorListener) {
            super(url, request, listener, errorListener);
        }

        @Override
        public UpdateResponse.FeedbackResult parseProto(byte[] data) throws ProtoException {
            return ProtoMessage.parseFrom(new UpdateResponse.FeedbackResult(), data);
        }
    }
}
