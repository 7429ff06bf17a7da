/*
 * Keeps the state of one offered app update: the server's version details (ServerInfo), a notify
 * flag, a download id and the network type the download uses. The state round-trips through a JSON
 * string so it can be saved and later matched against a finished download. setSelfUpdate copies a
 * server response item into a new ServerInfo. toJsonString and parseJsonString write and read the
 * four top-level keys, with serverInfo nested as an object only when it is set. ServerInfo can
 * also travel in a Parcel, and DownloadInfo is a plain holder for one download's path, status and
 * size.
 */
package com.zenralix.sticker.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenralix.sticker.UpdateResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {

	private static final String JK_SERVER_INFO = "serverInfo";
	private static final String JK_NOTIFY_UPDATE = "notifyUpdate";
	private static final String JK_DOWNLOAD_ID = "downloadId";
	private static final String JK_DOWNLOAD_TYPE = "downloadType";

	/**
	 * UpdateDownloadReceiver opens the upgrade dialog only for WIFI or MOBILE. NONE (0) is also
	 * the value of a new UpdateInfo whose type was never set.
	 */
	public static final int DOWNLOAD_TYPE_NONE = 0;
	public static final int DOWNLOAD_TYPE_WIFI = 1;
	public static final int DOWNLOAD_TYPE_MOBILE = 2;

	private ServerInfo serverInfo;
	private boolean notifyUpdate;
	private long downloadId;
	private int downloadType;

	public UpdateInfo() {
	}

	public void setDownloadId(long id) {
		this.downloadId = id;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}

	public int getDownloadType() {
		return downloadType;
	}

	/**
	 * A null item leaves any current serverInfo in place. Otherwise the current serverInfo is
	 * replaced by a fresh object holding the item's eight fields.
	 */
	public void setSelfUpdate(UpdateResponse.UpdateResponseItem item) {
		if (null != item) {
			ServerInfo server = new ServerInfo();
			server.setVersionName(item.versionName);
			server.setVersionCode(item.versionCode);
			server.setTitle(item.title);
			server.setDescription(item.description);
			server.setDownloadSize(item.downloadSize);
			server.setDownloadURL(item.downloadUrl);
			server.setDisplayType(item.displayType);
			server.setForceUpgrade(item.forceUpgrade);

			setServerInfo(server);
		}
	}

	/**
	 * updateInfo must not be null, since it is dereferenced at once. On a JSONException the keys
	 * written so far are still returned as a string, so a partly filled object can be stored.
	 */
	public static String toJsonString(UpdateInfo updateInfo) {
		JSONObject jsonObject = new JSONObject();
		try {
			ServerInfo serverInfo = updateInfo.getServerInfo();
			if (null != serverInfo) {
				// The key is written only when serverInfo exists, which is why parseJsonString
				// reads it as optional.
				jsonObject.put(JK_SERVER_INFO,
						ServerInfo.toJson(serverInfo));
			}

			jsonObject.put(JK_NOTIFY_UPDATE, updateInfo.isNotifyUpdate());
			jsonObject.put(JK_DOWNLOAD_ID, updateInfo.getDownloadId());
			jsonObject.put(JK_DOWNLOAD_TYPE, updateInfo.getDownloadType());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * Returns null for a null or empty string, and also when any of the three required keys is
	 * missing or mistyped. In those cases the exception fires before updateInfo is created.
	 */
	public static UpdateInfo parseJsonString(String jsonString) {
		if (TextUtils.isEmpty(jsonString))
			return null;
		UpdateInfo updateInfo = null;
		try {
			JSONObject object = new JSONObject(jsonString);
			boolean notifyUpdate = object.getBoolean(JK_NOTIFY_UPDATE);
			long downloadId = object.getLong(JK_DOWNLOAD_ID);
			int downloadType = object.getInt(JK_DOWNLOAD_TYPE);

			updateInfo = new UpdateInfo();
			updateInfo.setNotifyUpdate(notifyUpdate);
			updateInfo.setDownloadId(downloadId);
			updateInfo.setDownloadType(downloadType);

			// optJSONObject yields null when the key is absent, and serverInfo then stays null. A
			// nested object that ServerInfo.parseJson cannot read also leaves serverInfo null.
			JSONObject serverJSON = object.optJSONObject(JK_SERVER_INFO);
			if (null != serverJSON) {
				ServerInfo serverInfo = ServerInfo.parseJson(serverJSON);
				updateInfo.setServerInfo(serverInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return updateInfo;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[downloadId:").append(downloadId);
		builder.append(" notifyUpdate:").append(notifyUpdate);
		builder.append(" downloadType:").append(downloadType).append("]");
		// serverInfo is appended after the closing bracket, and shows as "null" when unset.
		builder.append(" serverInfo-->").append(serverInfo);
		return builder.toString();

	}

	public static class ServerInfo implements Parcelable {
		private static final String JK_VERSION_CODE = "versionCode";
		private static final String JK_VERSION_NAME = "versionName";
		private static final String JK_DOWNLOAD_URL = "downloadUrl";
		private static final String JK_DOWNLOAD_SIZE = "downloadSize";
		private static final String JK_TITLE = "title";
		private static final String JK_DESCRIPTION = "description";
		private static final String JK_IS_FORCE_UPGRADE = "isForceUpgrade";
		private static final String JK_DISPLAY_TYPE = "displayType";

		private int versionCode;
		private String versionName;
		private String downloadURL;
		private int downloadSize;
		private String title;
		private String description;
		private boolean isForceUpgrade;
		private int displayType;

		/**
		 * Any exception is only printed, so the caller gets an object missing the keys after the
		 * failing put.
		 */
		public static JSONObject toJson(ServerInfo serverInfo) {
			JSONObject object = new JSONObject();
			try {
				object.put(JK_VERSION_CODE, serverInfo.getVersionCode());
				object.put(JK_VERSION_NAME, serverInfo.getVersionName());
				object.put(JK_DOWNLOAD_URL, serverInfo.getDownloadURL());
				object.put(JK_DOWNLOAD_SIZE, serverInfo.getDownloadSize());
				object.put(JK_TITLE, serverInfo.getTitle());
				object.put(JK_DESCRIPTION, serverInfo.getDescription());
				object.put(JK_IS_FORCE_UPGRADE, serverInfo.isForceUpgrade());
				object.put(JK_DISPLAY_TYPE, serverInfo.getDisplayType());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}

		/**
		 * All eight keys are required. If one is missing or of the wrong type, the catch leaves
		 * serverInfo null and null is returned, never a partly filled ServerInfo.
		 */
		public static ServerInfo parseJson(JSONObject jsonObject) {
			ServerInfo serverInfo = null;
			try {
				int versionCode = jsonObject.getInt(JK_VERSION_CODE);
				String versionName = jsonObject.getString(JK_VERSION_NAME);
				String downloadUrl = jsonObject.getString(JK_DOWNLOAD_URL);
				int downloadSize = jsonObject.getInt(JK_DOWNLOAD_SIZE);
				String title = jsonObject.getString(JK_TITLE);
				String description = jsonObject.getString(JK_DESCRIPTION);
				boolean isForceUpgrade = jsonObject
						.getBoolean(JK_IS_FORCE_UPGRADE);
				int displayType = jsonObject.getInt(JK_DISPLAY_TYPE);

				serverInfo = new ServerInfo();
				serverInfo.setVersionCode(versionCode);
				serverInfo.setVersionName(versionName);
				serverInfo.setDownloadURL(downloadUrl);
				serverInfo.setDownloadSize(downloadSize);
				serverInfo.setTitle(title);
				serverInfo.setDescription(description);
				serverInfo.setForceUpgrade(isForceUpgrade);
				serverInfo.setDisplayType(displayType);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return serverInfo;
		}

		public boolean isForceUpgrade() {
			return isForceUpgrade;
		}

		public void setForceUpgrade(boolean isForceUpgrade) {
			this.isForceUpgrade = isForceUpgrade;
		}

		public int getDisplayType() {
			return displayType;
		}

		public void setDisplayType(int displayType) {
			this.displayType = displayType;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}

		public String getDownloadURL() {
			return downloadURL;
		}

		public void setDownloadURL(String downloadURL) {
			this.downloadURL = downloadURL;
		}

		public int getDownloadSize() {
			return downloadSize;
		}

		public void setDownloadSize(int downloadSize) {
			this.downloadSize = downloadSize;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Only versionCode, versionName, downloadURL and downloadSize go into the parcel. Title,
		 * description, the force flag and displayType come back as their defaults. The write order
		 * must match the read order in ServerInfo(Parcel).
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.versionCode);
			dest.writeString(this.versionName);
			dest.writeString(this.downloadURL);
			dest.writeInt(this.downloadSize);
		}

		public ServerInfo() {
		}

		/**
		 * Reads in exactly the order writeToParcel wrote: int, string, string, int.
		 */
		protected ServerInfo(Parcel in) {
			this.versionCode = in.readInt();
			this.versionName = in.readString();
			this.downloadURL = in.readString();
			this.downloadSize = in.readInt();
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild single objects and arrays from a Parcel.
		 */
		public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
			public ServerInfo createFromParcel(Parcel source) {
				return new ServerInfo(source);
			}

			public ServerInfo[] newArray(int size) {
				return new ServerInfo[size];
			}
		};
	}

	public boolean isNotifyUpdate() {
		return notifyUpdate;
	}

	public void setNotifyUpdate(boolean notifyUpdate) {
		this.notifyUpdate = notifyUpdate;
	}

	/**
	 * Filled by UpdateDownloader.queryDownloadInfo. status is compared against
	 * DownloadManager.STATUS_SUCCESSFUL by UpdateDownloadReceiver.
	 */
	public static class DownloadInfo {
		public String filePath;
		public int status;
		public long fileSize;

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("[path:").append(filePath);
			builder.append(" status:").append(status);
			// Integer division truncates, so 1536 bytes prints as 1KB and anything under 1024
			// bytes as 0KB.
			builder.append(" size:").append(fileSize / 1024).append("KB]");
			return builder.toString();
		}
	}
}
