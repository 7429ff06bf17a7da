/*
 * Describes one app install as it moves through download and install states. The status constants
 * (100–106) and type constants (2, 3) give installStatus and installType their values. The nested
 * Reader fills an instance from the current row of a database cursor. writeToParcel and the Parcel
 * constructor carry an instance between Android components. compareTo orders instances by
 * installedTime.
 */
package com.zenralix.sticker.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AppInstallInfo implements Parcelable, Comparable<AppInstallInfo> {
	/**
	 * 安装阶段的一些状态定义
	 */
	public final static int STATUS_PREPARE_INSTALL = 100;
	/**
	 * 安装中
	 */
	public final static int STATUS_INSTALLING = 101;
	/**
	 * 安装成功
	 */
	public final static int STATUS_INSTALL_SUCCESS = 102;
	/**
	 * 安装失败
	 */
	public final static int STATUS_INSTALL_FAILED = 103;
	/**
	 * 下载中
	 */
	public final static int STATUS_DOWNLOADING = 104;
	
	/**
	 * Its value, 105, sits between STATUS_DOWNLOADING and STATUS_DOWNLOAD_COMPLETED. New codes
	 * must avoid 100–106 so they do not collide with the existing states.
	 */
	public final static int STATUS_INSTALLED = 105;
	/**
	 * 下载完成的状态定义
	 */
	public final static int STATUS_DOWNLOAD_COMPLETED = 106;
	/**
	 * 类型定义
	 */
	public final static int TYPE_INSTALL_OUTER = 2;
	/**
	 * Only types 2 and 3 are defined. installType stores whichever int it is given, and nothing
	 * here checks it against these constants.
	 */
	public final static int TYPE_INSTALL_LOCAL_APP = 3;

	/**
	 * Comes from the "_id" column when the object is loaded through Reader.
	 */
	private long id;
	
	private long downloadId;
	private long startTime;
	private String iconUrl;
	private String packageLabel;
	private String packageName;
	private int installStatus;
	private int installType;
	/**
	 * Loaded from the "vuid" column and exposed through setVuid/getVuid.
	 */
	private int vUid;
	private String filePath;
	/**
	 * 安装完成时间
	 */
	private long installedTime;
	
	/**
	 * In the database this is an int column where any nonzero value means true. In a Parcel it is
	 * written as 1 or 0.
	 */
	private boolean deleted = false;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public AppInstallInfo() {
		
	}
	
	/**
	 * Sets only the listed fields. iconUrl, packageLabel, vUid, installedTime and deleted keep
	 * their defaults (null, 0 or false) until their setters are called.
	 */
	public AppInstallInfo(long id, long downloadId, long startTime,
			String packageName, int installStatus, int installType, String filePath) {
		super();
		this.id = id;
		this.downloadId = downloadId;
		this.startTime = startTime;
		this.packageName = packageName;
		this.installStatus = installStatus;
		this.installType = installType;
		this.filePath = filePath;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public void setPackageLabel(String pkgLabel) {
		this.packageLabel = pkgLabel;
	}
	
	public String getPackageLabel() {
		return packageLabel;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getInstallStatus() {
		return installStatus;
	}

	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	public int getInstallType() {
		return installType;
	}

	public void setInstallType(int installType) {
		this.installType = installType;
	}
	
	public void setVuid(int vUid) {
		this.vUid = vUid;
	}
	
	public int getVuid() {
		return vUid;
	}

	public void setInstalledTime(long installedTime) {
		this.installedTime = installedTime;
	}
	
	public long getInstalledTime() {
		return this.installedTime;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Sorts in ascending order of installedTime. It compares with < and > instead of subtracting,
	 * so long values far apart cannot overflow. For example, 1000 compared with 2000 returns -1,
	 * and equal times return 0 whatever the other fields hold.
	 */
	@Override
	public int compareTo(AppInstallInfo another) {
		return getInstalledTime() > another.getInstalledTime() ? 1 :
				getInstalledTime() < another.getInstalledTime() ? -1 : 0;
	}

	/**
	 * Reads whatever row the wrapped cursor currently points at. The caller must move the cursor
	 * and close it, because Reader does neither.
	 */
	public static class Reader {

		private Cursor mCursor;

		public Reader(Cursor cursor) {
			mCursor = cursor;
		}

		/**
		 * Builds a fresh instance from the current row. To refresh an existing object in place,
		 * use updateFromCursor instead.
		 */
		public AppInstallInfo newAppInstallInfo() {
			AppInstallInfo info = new AppInstallInfo();
			updateFromCursor(info);
			return info;
		}

		/**
		 * getColumnIndexOrThrow throws IllegalArgumentException for any missing column. The query
		 * must therefore project all twelve columns read here, even when the caller needs only
		 * some of them.
		 */
		public void updateFromCursor(AppInstallInfo appInfo) {
			appInfo.setId(getLong("_id"));
			appInfo.setVuid(getInt("vuid"));
			appInfo.setPackageName(getString("package_name"));
			appInfo.setDownloadId(getLong("download_id"));
			appInfo.setInstallStatus(getInt("install_status"));
			appInfo.setInstallType(getInt("install_type"));
			appInfo.setStartTime(getLong("start_time"));
			appInfo.setIconUrl(getString("icon_url"));
			appInfo.setFilePath(getString("file_path"));
			appInfo.setPackageLabel(getString("package_label"));
			appInfo.setInstalledTime(getLong("installed_time"));
			// The int column becomes a boolean, so a stored 2 or -1 also reads as deleted.
			appInfo.setDeleted(getInt("deleted") != 0);
		}

		/**
		 * Turns an empty string into null, so an empty column and a NULL column both come back as
		 * null.
		 */
		private String getString(String column) {
			String result = mCursor.getString(mCursor.getColumnIndexOrThrow(column));
			if (TextUtils.isEmpty(result)) {
				result = null;
			}
			return result;
		}

		private Integer getInt(String column) {
			return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
		}
		
		private Long getLong(String column) {
			return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
		}
		
	}
	
	/**
	 * Leaves out id, startTime, filePath and deleted, so two different records can print the same
	 * text.
	 */
	@Override
	public String toString() {
		return " downloadId:" + downloadId + 
				" vUid:" + vUid + 
				" iconUrl:" + iconUrl +
				" pkgLabel:" + packageLabel + 
				" pkgName:" + packageName + 
				" status:" + installStatus + 
				" installType:" + installType +
				" installTime:" + installedTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reading a Parcel is positional, so the order of these writes must match the reads in the
	 * Parcel constructor exactly. Adding a field means adding it at the same position in both
	 * places.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeInt(this.vUid);
		dest.writeLong(this.downloadId);
		dest.writeLong(this.startTime);
		dest.writeString(this.iconUrl);
		dest.writeString(this.packageLabel);
		dest.writeString(this.packageName);
		dest.writeInt(this.installStatus);
		dest.writeInt(this.installType);
		dest.writeLong(this.installedTime);
		dest.writeInt(this.deleted ? 1 : 0);
	}

	/**
	 * Reads fields in the same order that writeToParcel writes them. The deleted flag is restored
	 * by treating any nonzero int as true.
	 */
	protected AppInstallInfo(Parcel in) {
		this.id = in.readLong();
		this.vUid = in.readInt();
		this.downloadId = in.readLong();
		this.startTime = in.readLong();
		this.iconUrl = in.readString();
		this.packageLabel = in.readString();
		this.packageName = in.readString();
		this.installStatus = in.readInt();
		this.installType = in.readInt();
		this.installedTime = in.readLong();
		this.deleted = in.readInt() != 0;
	}

	/**
	 * Android requires this public static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<AppInstallInfo> CREATOR = new Parcelable.Creator<AppInstallInfo>() {
		@Override
		public AppInstallInfo createFromParcel(Parcel source) {
			return new AppInstallInfo(source);
		}

		@Override
		public AppInstallInfo[] newArray(int size) {
			return new AppInstallInfo[size];
		}
	};
}
