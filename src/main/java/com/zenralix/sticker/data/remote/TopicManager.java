/*
 * Loads topic data for a set of topic ids with a blocking POST through one shared instance.
 * loadTopics resolves the endpoint URL once it is non-empty and builds a body of client info,
 * device info, the ids and a version of 0. It queues a Volley request cached for 12 hours and
 * waits up to 10 seconds for a reply, which fastjson maps onto TopicInfo.
 */
package com.zenralix.sticker.data.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.zenralix.sticker.ApiClient;
import com.zenralix.sticker.CacheableJsonRequest;
import com.zenralix.sticker.SystemInfoCollector;
import com.zenralix.sticker.VolleyManager;
import com.zenralix.sticker.data.model.ClientInfo;
import com.zenralix.sticker.data.model.DeviceInfo;
import com.zenralix.sticker.data.model.TopicInfo;
import com.zenralix.sticker.utility.EscapeProguard;

import java.util.concurrent.TimeUnit;

public class TopicManager {

	/**
	 * Public and mutable. These ids are not used inside this class, so callers pick them and pass
	 * them to loadTopics.
	 */
	public static final String[] defaultTopics = new String[]{"bannerTopic001", "popularTopic001", "listTopic001", "listTopic002", "listTopic003", "listTopic004", "listTopic005"};
	private String url;
	private static TopicManager instance;

	private TopicManager() {
		url = "";
	}

	public synchronized static TopicManager getInstance() {
		if (instance == null) {
			instance = new TopicManager();
		}
		return instance;
	}

	private String buildRequestBody(Context context, String[] topicIds) {
		RequestBody requestBody = new RequestBody();
		ClientInfo clientInfo = SystemInfoCollector.collectClientInfo(context);
		DeviceInfo deviceInfo = SystemInfoCollector.collectDeviceInfo(context);
		requestBody.setClientInfo(clientInfo);
		requestBody.setDeviceInfo(deviceInfo);
		requestBody.setTopicIds(topicIds);
		// currentVersion is always sent as 0; no caller can set it.
		requestBody.setCurrentVersion(0);
		return JSON.toJSONString(requestBody);
	}

	/**
	 * With no ids given, the varargs array is empty and is sent as an empty list; a null array is
	 * passed through as it is.
	 */
	public TopicInfo loadTopics(Context context, String... topicIds) throws Exception {
		try {
			if (TextUtils.isEmpty(url)) {
				url = ApiClient.getApiUrl(context, "styleTopic");
			}
			RequestFuture<JSONObject> future = RequestFuture.newFuture();
			CacheableJsonRequest jsonRequest = new CacheableJsonRequest(Request.Method.POST, url, buildRequestBody(context, topicIds), future, future);
			// 12 hours is 43,200,000 ms, used for both lifetimes.
			jsonRequest.setTtlMs(TimeUnit.HOURS.toMillis(12));
			jsonRequest.setSoftTtlMs(TimeUnit.HOURS.toMillis(12));
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy());
			jsonRequest.setShouldCache(true);
			// The manager itself is the tag, for cancelling its requests through the queue.
			jsonRequest.setTag(TopicManager.this);
			future.setRequest(jsonRequest);
			VolleyManager.getRequestQueue().add(jsonRequest);
			// Waits on the calling thread until the reply arrives or 10 seconds pass.
			JSONObject jsonObject = future.get(10, TimeUnit.SECONDS);
			TopicInfo topicList = JSON.parseObject(jsonObject.toJSONString(), TopicInfo.class);
			Log.d("emotion", "network info " + JSONObject.toJSONString(topicList));
			return topicList;
		} catch (Exception e) {
			// The exception is logged here before being replaced by a RuntimeException with a
			// fixed message, so this log line is the only trace of the real cause.
			Log.d("kpell", "exception : " + e);
			throw new RuntimeException("loadTopicSync exception");
		}
	}

	/**
	 * Body serialized by fastjson through its getters, each field under its JSONField key.
	 */
	private static class RequestBody implements EscapeProguard {
		@JSONField(name = "clientInfo")
		private ClientInfo clientInfo;
		@JSONField(name = "deviceInfo")
		private DeviceInfo deviceInfo;
		@JSONField(name = "currentVersion")
		private int currentVersion;
		@JSONField(name = "topicIds")
		private String[] topicIds;

		public RequestBody() {
		}

		public DeviceInfo getDeviceInfo() {
			return deviceInfo;
		}

		public void setDeviceInfo(DeviceInfo deviceInfo) {
			this.deviceInfo = deviceInfo;
		}

		public ClientInfo getClientInfo() {
			return clientInfo;
		}

		public void setClientInfo(ClientInfo clientInfo) {
			this.clientInfo = clientInfo;
		}

		public String[] getTopicIds() {
			return topicIds;
		}

		public void setTopicIds(String[] topicIds) {
			this.topicIds = topicIds;
		}

		public int getCurrentVersion() {
			return currentVersion;
		}

		public void setCurrentVersion(int currentVersion) {
			this.currentVersion = currentVersion;
		}
	}
}
