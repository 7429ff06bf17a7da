/*
 * A content provider over one SQLite table, app_install, stored in install.db, which holds install
 * records keyed by package name and vuid. The matcher accepts the whole table (code 1) or one row
 * by _id (code 2). query, delete and update work with both codes, while insert works only with the
 * table. Each change notifies observers of the URI. applyBatch runs a list of operations in one
 * transaction.
 */
package com.zenralix.sticker.install;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenralix.sticker.SelectionBuilder;
import com.zenralix.sticker.utility.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AppInstallProvider extends ContentProvider {
	/**
	 * Table URIs are built on this one; InstallUris appends the install path.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.zenralix.sticker.appinstall");

	private SQLiteOpenHelper dbHelper = null;

	public static class InstallUris implements BaseColumns {
		public static Uri contentUri = Uri.withAppendedPath(CONTENT_URI, "install");
	}

	/**
	 * Code 1 is the whole table; code 2 is a single row, with # matching a numeric _id.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI("com.zenralix.sticker.appinstall", "install", 1);
		uriMatcher.addURI("com.zenralix.sticker.appinstall", "install/#", 2);
	}

	/**
	 * Per-thread set of URIs for applyBatch to notify once its batch ends. Only the thread running
	 * the batch sees its set.
	 */
	private final ThreadLocal<Set<Uri>> notifyUris = new ThreadLocal<>();

	@Override
	public boolean onCreate() {
		this.dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case 1:
			break;
		case 2:
			// For code 2, the _id from the URI is combined with any caller selection, so
			// /install/7 only reads row 7.
			selection = SelectionBuilder.combineSelection(BaseColumns._ID + " = " + ContentUris.parseId(uri), selection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		qb.setTables("app_install");
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI lets cursor observers hear of later notifyChange calls on it.
		if (c != null && getContext() != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			contentType = "vnd.android.cursor.dir/com.zenralix.emoticon.install";
			break;
		case 2:
			contentType = "vnd.android.cursor.item/com.zenralix.emoticon.install";
			break;
		}
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Both null values and an item URI are rejected: the first with SQLException, the second
		// with IllegalArgumentException.
		if (values == null) {
			throw new SQLException("ContentValues is not null " + uri);
		}
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		Uri insertedUri = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			// SQLite returns -1 on failure, for example on a duplicate package_name and vuid. In
			// that case null is returned and nothing is notified.
			long rowId = db.insert("app_install", null, values);
			if (rowId > 0L) {
				Context context = getContext();
				// The new row's URI is the table URI with the rowId appended, for example
				// /install/12.
				insertedUri = ContentUris.withAppendedId(uri, rowId);
				if (context != null) {
					context.getContentResolver().notifyChange(insertedUri, null);
				}
			} else {
				LogUtils.logError("jnw", "Failed to insert row into %s", uri);
			}
			return insertedUri;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case 1:
			break;
		case 2:
			selection = SelectionBuilder.combineSelection(BaseColumns._ID + " = " + ContentUris.parseId(uri), selection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		count = db.delete("app_install", selection, selectionArgs);
		if (count != 0 && getContext() != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (values == null) {
			throw new SQLException("ContentValues is not null " + uri);
		}
		int count = 0;
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		// Code 2 falls through into code 1 after adding the _id condition, so both run the same
		// update. An unknown URI skips the switch and returns 0.
		case 2:
			selection = SelectionBuilder.combineSelection(BaseColumns._ID + " = " + ContentUris.parseId(uri), selection);
		case 1:
			count = db.update("app_install", values, selection, selectionArgs);
			break;

		}
		Context context = getContext();
		// Observers are notified even when no row changed.
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	private final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Version 2 keys the rows by package name and vuid; onUpgrade carries version 1's rows
			// over.
			super(context, "install.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dropping first makes onCreate start from an empty table whenever it runs.
			db.execSQL("DROP TABLE IF EXISTS app_install");
			// package_name is unique per vuid, so the same package can be recorded for each vuid.
			db.execSQL("CREATE TABLE " + "app_install"
					+ "(_id INTEGER primary key autoincrement, "
					+ "download_id INTEGER, " + "vuid INTEGER, "
					+ "package_name" + " TEXT NOT NULL, "
					+ "start_time BIGINT,"
					+ "icon_url TEXT,"
					+ "package_label TEXT,"
					+ "install_type INTEGER,"
					+ "install_status INTEGER,"
					+ "extras TEXT,"
					+ "deleted BOOLEAN NOT NULL DEFAULT 0," + "file_path TEXT,"
					+ "installed_time BIGINT NOT NULL DEFAULT 0,"
					+ "UNIQUE (package_name, vuid))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The old table is renamed, a fresh one is created, and every row is copied across.
			// SELECT * copies by position, so the old table's columns must match the new ones in
			// number and order. The same steps run for any old version.
			db.execSQL("ALTER TABLE app_install RENAME TO app_install_v1");
			onCreate(db);
			db.execSQL("INSERT INTO app_install SELECT * FROM app_install_v1");
			db.execSQL("DROP TABLE app_install_v1");
		}
	}


	private Set<Uri> getNotifyUris() {
		return AppInstallProvider.this.notifyUris.get();
	}

	private void setNotifyUris(Set<Uri> uris) {
		AppInstallProvider.this.notifyUris.set(uris);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		setNotifyUris(new HashSet<Uri>());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
			// The set is read before being cleared, so it is taken from this thread's batch, and
			// each URI in it is notified once after the transaction ends.
			Set<Uri> uris = getNotifyUris();
			setNotifyUris(null);
			for (Uri uri : uris) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
	}
}
