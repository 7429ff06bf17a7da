/*
 * Fetches a page of themes for one topic from the server as a blocking POST. getInstance hands out
 * one shared instance. fetchThemes resolves the endpoint URL, builds a JSON body from client and
 * device details plus the caller's arguments, and queues a cached Volley request. It then waits on
 * a future and lets fastjson map the reply onto ThemeInfo.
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
import com.zenralix.sticker.data.model.ThemeInfo;
import com.zenralix.sticker.utility.EscapeProguard;

import java.util.concurrent.TimeUnit;

public class ThemeManager {

	/**
	 * Empty until the first fetch. Any call that finds it still empty looks it up again, so an
	 * empty lookup result is retried on the next call.
	 */
	private String url;
	private static ThemeManager instance;

	private ThemeManager() {
		url = "";
	}

	public synchronized static ThemeManager getInstance() {
		if (instance == null) {
			instance = new ThemeManager();
		}
		return instance;
	}

	/**
	 * Collects client and device info afresh on every call. fastjson takes the JSON keys from the
	 * JSONField names on RequestBody.
	 */
	private String buildRequestBody(Context context, String topicId, int lastThemeId, int maxNum) {

		RequestBody requestBody = new RequestBody();
		ClientInfo clientInfo = SystemInfoCollector.collectClientInfo(context);
		DeviceInfo deviceInfo = SystemInfoCollector.collectDeviceInfo(context);
		requestBody.setClientInfo(clientInfo);
		requestBody.setDeviceInfo(deviceInfo);
		requestBody.setTopicId(topicId);
		requestBody.setLastThemeId(lastThemeId);
		requestBody.setMaxNum(maxNum);
		return JSON.toJSONString(requestBody);
	}

	/**
	 * Blocks the calling thread for up to 10 seconds. Any failure (URL lookup, network, timeout or
	 * parsing) leaves as a RuntimeException with a fixed message.
	 */
	public ThemeInfo fetchThemes(Context context, String topicId, int lastThemeId, int maxNum) throws Exception {
		try {
			if (TextUtils.isEmpty(url)) {
				url = ApiClient.getApiUrl(context, "topicThemes");
			}
			RequestFuture<JSONObject> future = RequestFuture.newFuture();
			CacheableJsonRequest jsonRequest = new CacheableJsonRequest(Request.Method.POST, url, buildRequestBody(context, topicId, lastThemeId, maxNum), future, future);
			// Both lifetimes get the same 12 hours, 43,200,000 ms.
			jsonRequest.setTtlMs(TimeUnit.HOURS.toMillis(12));
			jsonRequest.setSoftTtlMs(TimeUnit.HOURS.toMillis(12));
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy());
			jsonRequest.setShouldCache(true);
			// The tag lets RequestQueue.cancelAll drop every request this manager queued.
			jsonRequest.setTag(ThemeManager.this);
			// Linking the future to the request lets a cancel on the future reach the queued
			// request.
			future.setRequest(jsonRequest);
			VolleyManager.getRequestQueue().add(jsonRequest);
			JSONObject jsonObject = future.get(10, TimeUnit.SECONDS);
			// The reply is turned back into text so fastjson can bind it to ThemeInfo. A null
			// reply throws here and ends in the catch.
			ThemeInfo themeList = JSON.parseObject(jsonObject.toJSONString(), ThemeInfo.class);
			Log.d("emotion", "network info " + JSONObject.toJSONString(themeList));
			return themeList;
		} catch (Exception e) {
			throw new RuntimeException("loadSync exception");
		}
	}

	private static class RequestBody implements EscapeProguard {
		@JSONField(name = "clientInfo")
		private ClientInfo clientInfo;
		@JSONField(name = "deviceInfo")
		private DeviceInfo deviceInfo;
		@JSONField(name = "topicId")
		private String topicId;
		@JSONField(name = "lastThemeId")
		private int lastThemeId;
		@JSONField(name = "maxNum")
		private int maxNum;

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


		public String getTopicId() {
			return topicId;
		}

		public void setTopicId(String topicId) {
			this.topicId = topicId;
		}


		public int getLastThemeId() {
			return lastThemeId;
		}

		public void setLastThemeId(int lastThemeId) {
			this.lastThemeId = lastThemeId;
		}

		public int getMaxNum() {
			return maxNum;
		}

		public void setMaxNum(int maxNum) {
			this.maxNum = maxNum;
		}
	}
}
