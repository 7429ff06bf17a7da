/*
 * Lets client processes register with the manager service and ask it to start activities or
 * services for a virtual user. All work goes through call(), which is keyed by method name and
 * reads its arguments from the extras bundle. The standard query and modification methods do
 * nothing. A check per process name refuses repeated initialization requests.
 */
package com.zenralix.doubleagent.service.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClientInfo;
import com.zenralix.doubleagent.service.DAClientConfig;
import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.util.HashMap;

public class InitializeProvider extends ContentProvider
{
	/**
	 * checkRate compares each request with the previous one for the same process name; requests
	 * closer together than this window count toward MAX_ATTEMPTS.
	 */
	private static final int ATTEMPT_WINDOW_MS = 1000;
	private static final int MAX_ATTEMPTS = 5;

	class CallAttempt
	{
		public int count;
		public long timestamp;
	}

	private HashMap<String, CallAttempt> attempts = new HashMap<String, CallAttempt>();

	private DAActivityManagerService service;

	/**
	 * Looks up the manager service on a background thread so provider creation returns at once;
	 * call() looks it up itself if a request arrives first.
	 */
	@Override
	public boolean onCreate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InitializeProvider.this.service = DAActivityManagerService
						.getInstance(InitializeProvider.this.getContext());
			}
		}).start();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (this.service == null) {
			this.service = DAActivityManagerService.getInstance(this
					.getContext().getApplicationContext());
		}

		Bundle result = null;

		// A null extras bundle, like an unknown method name, goes to the base
		// ContentProvider.call.
		if (extras != null) {
			if ("_doubleagent_|_initprocess_".equals(method)) {
				// The class loader is set before reading Parcelables such as DAClientInfo, so the
				// bundle can unmarshal this app's classes.
				extras.setClassLoader(getClass().getClassLoader());
				int vpid = extras.getInt("vpid");
				DAClientInfo info = extras.getParcelable("info");
				int uid = extras.getInt("vuid");
				String processName = extras.getString("process_name");
				String packageName = extras.getString("package_name");
				// The reply is always a bundle here. It holds the client config when attachClient
				// returns one, stays empty when it returns null, and holds err_code -1 when the
				// rate check refuses.
				result = new Bundle();
				if (checkRate(processName, info)) {
					DAClientConfig config = service.attachClient(vpid, info,
							uid, packageName, processName);
					if (config != null) {
						config.packageUid = service.getPackageRegistry()
								.getPackageUid(config.packageName);
					}
					if (config != null)
						result.putParcelable("config", config);
				} else {
					result.putInt("err_code", -1);
				}

			} else if ("_doubleagent_|_start_activity_".equals(method)) {
				extras.setClassLoader(getClass().getClassLoader());
				int uid = extras.getInt("vuid");
				Intent intent = extras.getParcelable("intent");
				// Start requests return a null bundle; the caller gets no result either way.
				this.service.startActivityForUser(uid, intent);
			} else if ("_doubleagent_|_start_service_".equals(method)) {
				extras.setClassLoader(getClass().getClassLoader());
				int uid = extras.getInt("vuid");
				Intent intent = extras.getParcelable("intent");
				this.service.startServiceForUser(uid, intent);
			} else {
				result = super.call(method, arg, extras);
			}
		}
		else {
			result = super.call(method, arg, extras);
		}
		return result;
	}

	// Refuses a process that keeps asking to initialize in quick succession
	private synchronized boolean checkRate(String processName,
			DAClientInfo info) {
		// Example with calls 100 ms apart: the first sets count 1 and the next four raise it to 5.
		// The sixth finds 5 within the window, drops the record and is refused. A call 1000 ms or
		// more after the last one drops the record but is allowed. An empty name is never limited.
		if (!TextUtils.isEmpty(processName)) {
			CallAttempt attempt = this.attempts.get(processName);
			if (attempt == null) {
				attempt = new CallAttempt();
				attempt.count = 1;
				attempt.timestamp = System.currentTimeMillis();
				this.attempts.put(processName, attempt);
			} else if (System.currentTimeMillis() - attempt.timestamp < ATTEMPT_WINDOW_MS) {
				if (attempt.count >= MAX_ATTEMPTS) {
					this.attempts.remove(processName);
					return false;
				}
				attempt.count++;
				attempt.timestamp = System.currentTimeMillis();
			} else {
				this.attempts.remove(processName);
			}
		}
		return true;
	}
}
