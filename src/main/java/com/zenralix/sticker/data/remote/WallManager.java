/*
 * Loads a wall of items for one theme with a blocking POST through one shared instance. loadWall
 * resolves the endpoint URL while it is empty and sends a JSON body of client and device info plus
 * the theme id, last id and count. It waits up to 10 seconds on the Volley future and maps the
 * reply onto WallInfo. Unlike the theme and topic loads, nothing here is cached.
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
import com.zenralix.sticker.data.model.WallInfo;
import com.zenralix.sticker.utility.EscapeProguard;

import java.util.concurrent.TimeUnit;

public class WallManager {

	private static WallManager instance;
	/**
	 * Empty until loadWall first resolves it; it stays as resolved afterwards.
	 */
	private String url;

	private WallManager() {
		url = "";
	}

	public synchronized static WallManager getInstance() {
		if (instance == null) {
			instance = new WallManager();
		}
		return instance;
	}


	/**
	 * themeId, lastId and maxNum go into the body unchanged.
	 */
	private String buildRequestBody(Context context, int themeId, int lastId, int maxNum) {

		RequestBody requestBody = new RequestBody();
		ClientInfo clientInfo = SystemInfoCollector.collectClientInfo(context);
		DeviceInfo deviceInfo = SystemInfoCollector.collectDeviceInfo(context);
		requestBody.setClientInfo(clientInfo);
		requestBody.setDeviceInfo(deviceInfo);
		requestBody.setThemeId(themeId);
		requestBody.setLastId(lastId);
		requestBody.setMaxNum(maxNum);
		return JSON.toJSONString(requestBody);
	}

	/**
	 * Every failure, including a timeout or a null reply, is thrown as a RuntimeException with a
	 * fixed message.
	 */
	public WallInfo loadWall(Context context, int themeId, int lastId, int maxNum) throws Exception {
		try {
			if (TextUtils.isEmpty(url)) {
				url = ApiClient.getApiUrl(context, "themeWall");
			}
			RequestFuture<JSONObject> future = RequestFuture.newFuture();
			CacheableJsonRequest jsonRequest = new CacheableJsonRequest(Request.Method.POST, url, buildRequestBody(context, themeId, lastId, maxNum), future, future);
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy());
			// No cache and no lifetimes, so every call reaches the network.
			jsonRequest.setShouldCache(false);
			// Tagged with the manager so its requests can be cancelled together.
			jsonRequest.setTag(WallManager.this);
			future.setRequest(jsonRequest);
			VolleyManager.getRequestQueue().add(jsonRequest);
			// Blocks the caller for at most 10 seconds.
			JSONObject jsonObject = future.get(10, TimeUnit.SECONDS);
			WallInfo wallInfo = JSON.parseObject(jsonObject.toJSONString(), WallInfo.class);
			Log.d("emotion", "network info " + JSONObject.toJSONString(wallInfo));
			return wallInfo;
		} catch (Exception e) {
			throw new RuntimeException("loadWallSync exception");
		}
	}


	/**
	 * Payload written by fastjson under the JSONField names.
	 */
	private static class RequestBody implements EscapeProguard {
		@JSONField(name = "clientInfo")
		private ClientInfo clientInfo;
		@JSONField(name = "deviceInfo")
		private DeviceInfo deviceInfo;
		@JSONField(name = "themeId")
		private int themeId;
		@JSONField(name = "lastId")
		private int lastId;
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

		public int getThemeId() {
			return themeId;
		}

		public void setThemeId(int themeId) {
			this.themeId = themeId;
		}

		public int getLastId() {
			return lastId;
		}

		public void setLastId(int lastId) {
			this.lastId = lastId;
		}

		public int getMaxNum() {
			return maxNum;
		}

		public void setMaxNum(int maxNum) {
			this.maxNum = maxNum;
		}
	}
}
