/*
 * Keeps a per-user record of app installs in the app_install table through the content resolver,
 * and hands install and removal requests to the plugin service. Rows are keyed by package name and
 * vuid, and every query and update uses one selection with arguments in that order. upsertInstall
 * inserts a new row or rewrites one whose install type differs, starting each at the
 * prepare-install status. The read methods return null rather than throw on failure.
 */
package com.zenralix.sticker.install;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.SelectionBuilder;
import com.zenralix.sticker.install.AppInstallProvider.InstallUris;
import com.zenralix.sticker.model.AppInstallInfo;
import com.zenralix.sticker.model.RecordInfo;
import com.zenralix.sticker.utility.PackageUtils;

public class AppInstallManager {
	/**
	 * Argument order is fixed: package name first, then vuid, as every call below passes them.
	 */
	private static final String selection = SelectionBuilder.combineSelection("package_name = ? ", "vuid = ? ");
	/**
	 * Taken from the application once, when the single instance is built.
	 */
	private ContentResolver resolver = DAApp.getInstance().getContentResolver();
	private static AppInstallManager instance = null;

	public static synchronized AppInstallManager getInstance() {
		if (instance == null)
			instance = new AppInstallManager();

		return instance;
	}

	private AppInstallManager() {
	}


	/**
	 * Returns null for an empty name, no matching row, or any exception. The table's uniqueness on
	 * package name and vuid means at most one row matches.
	 */
	public AppInstallInfo queryInstallInfo(String packageName, int vuid) {
		AppInstallInfo installInfo = null;
		Cursor cursor = null;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				cursor = this.resolver.query(AppInstallProvider.InstallUris.contentUri, null, selection,
						new String[] { packageName, String.valueOf(vuid) }, null);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
					AppInstallInfo.Reader reader = new AppInstallInfo.Reader(cursor);
					installInfo = reader.newAppInstallInfo();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return installInfo;
	}

	/**
	 * Null when there are no extras, no recordInfo key, or the conversion fails.
	 */
	public RecordInfo queryRecordInfo(int vuid, String packageName) {
		try {
			JSONObject extras = queryExtras(vuid, packageName);
			if (extras != null) {
				return extras.getObject("recordInfo", RecordInfo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An empty name also throws NullPointerException, not only a null one.
	 */
	public int getPackageVuid(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			throw new NullPointerException("packageName can not be null");
		}
		DAApp application = DAApp.getInstance();
		PluginServiceClient pluginServiceClient = PluginServiceClient.getInstance(application);
		return pluginServiceClient.getPackageHandler().getPackageVuid(application.getUserId(), packageName);
	}

	/**
	 * Installs for the application's current user id and returns the plugin handler's code
	 * unchanged.
	 */
	public int requestInstall(String filePath, String iconUrl, int triggerId) {
		DAApp application = DAApp.getInstance();
		String selfPackageName= application.getPackageName();
		// The file path is compared with this app's own package name; a match returns -4 without
		// calling the service.
		if (TextUtils.equals(selfPackageName, filePath)) {
			//cant install one self
			return -4;
		}
		int userId = application.getUserId();
		PluginServiceClient pluginServiceClient = PluginServiceClient.getInstance(application);
		return pluginServiceClient.getPackageHandler().requestInstall(userId, filePath, iconUrl, triggerId);
	}

	/**
	 * Installs an app of the device into the container for the app's user, as requestInstall does,
	 * and on success records it as a local install (type 3). Returns requestInstall's code, 0 on
	 * success.
	 */
	public int addInstallRecord(String packageName, String iconUrl, int triggerId) {
		// Only a result of 0 writes a record. The label may be null when PackageUtils finds none.
		int errorCode = requestInstall(packageName, iconUrl, triggerId);
		if (errorCode == 0) {
			DAApp application = DAApp.getInstance();
			CharSequence label = PackageUtils.getAppLabel(packageName);
			upsertInstall(application.getUserId(), packageName, iconUrl, label == null ? null : label.toString(), null,
					AppInstallInfo.TYPE_INSTALL_LOCAL_APP);
		}
		return errorCode;
	}

	/**
	 * The app was removed from the device: its copy in the container has nothing left to run,
	 * so it is removed for the app's user too.
	 */
	public void onPackageRemoved(String packageName) {
		DAApp application = DAApp.getInstance();
		PluginServiceClient.getInstance(application).getService().deletePackage(application.getUserId(), packageName);
	}

	/**
	 * Reads only the extras column of the first matching row and parses it as JSON. Null on an
	 * empty name, no row, or an error.
	 */
	public JSONObject queryExtras(int vuid, String packageName) {
		Cursor cursor = null;
		JSONObject extras = null;

		if (!TextUtils.isEmpty(packageName))
			try {
				cursor = this.resolver.query(InstallUris.contentUri, new String[] { "extras" }, selection, new String[] { packageName, Integer.toString(vuid) }, null);

				if (cursor != null && cursor.moveToFirst()) {
					String extrasStr = cursor.getString(cursor.getColumnIndex("extras"));
					extras = JSONObject.parseObject(extrasStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

		return extras;
	}

	/**
	 * True only if a row was inserted or updated. A row that already holds the outer install type
	 * is left alone, so this returns false for it.
	 */
	public boolean recordInstall(int vuid, String packageName, String iconUrl, String packageLabel, RecordInfo info) {
		int result = upsertInstall(vuid, packageName, iconUrl, packageLabel, info, AppInstallInfo.TYPE_INSTALL_OUTER);
		return result > 0;
	}

	/**
	 * Example: no row for (pkg, 5) inserts one and returns 1. A row of type 3 asked for type 1 is
	 * updated, returning the update count. A row already of the asked type returns 0 unchanged. An
	 * empty name throws.
	 */
	private int upsertInstall(int vuid, String packageName, String iconUrl, String packageLabel, RecordInfo info, int installType) {
		int affectTotal = 0;
		if (TextUtils.isEmpty(packageName)) {
			throw new NullPointerException("packageName can not be null");
		}

		AppInstallManager installManager = AppInstallManager.getInstance();
		AppInstallInfo installInfo = installManager.queryInstallInfo(packageName, vuid);
		if (installInfo == null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("vuid", vuid);
			contentValues.put("package_name", packageName);
			contentValues.put("icon_url", iconUrl);
			contentValues.put("package_label", packageLabel);
			contentValues.put("install_type", installType);
			contentValues.put("install_status", AppInstallInfo.STATUS_PREPARE_INSTALL);
			contentValues.put("start_time", System.currentTimeMillis());
			if (info != null) {
				JSONObject extras = new JSONObject();
				extras.put("recordInfo", info);
				contentValues.put("extras", extras.toJSONString());
			}
			Uri item = this.resolver.insert(InstallUris.contentUri, contentValues);
			if (item != null) {
				affectTotal = 1;
			}
		} else if (installInfo.getInstallType() != installType) {
			ContentValues contentValues = new ContentValues(6);
			contentValues.put("icon_url", iconUrl);
			contentValues.put("package_label", packageLabel);
			contentValues.put("install_type", installType);
			contentValues.put("install_status", AppInstallInfo.STATUS_PREPARE_INSTALL);
			contentValues.put("start_time", System.currentTimeMillis());

			// Extras are replaced only when info is given; otherwise the stored extras stay as
			// they were.
			if (info != null) {
				JSONObject extras = new JSONObject();
				extras.put("recordInfo", info);
				contentValues.put("extras", extras.toJSONString());
			}

			affectTotal = updateInstall(packageName, vuid, contentValues);
		}

		return affectTotal;
	}

	/**
	 * Updates through the shared selection and returns the provider's row count.
	 */
	private int updateInstall(String packageName, int vuid, ContentValues params) {
		if (TextUtils.isEmpty(packageName)) {
			throw new NullPointerException("packageName can not be null");
		}
		return this.resolver.update(InstallUris.contentUri, params, selection, new String[] { packageName, String.valueOf(vuid) });
	}
}
