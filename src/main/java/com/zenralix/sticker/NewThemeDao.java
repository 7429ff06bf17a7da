/*
 * Records theme ids with an integer status in the new_theme table, replacing any earlier row for
 * the same id on each add. getNewThemeIds lists only ids stored with status 1, while isNewTheme
 * reports whether any row exists for an id whatever its status.
 */
package com.zenralix.sticker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 *
 * 新主题操作类
 */
public class NewThemeDao {
	
	private static NewThemeDao instance;
	
	public static synchronized NewThemeDao getInstance() {
		if (instance == null)
			instance = new NewThemeDao();
		return instance;
	}

	/**
	 * Delete-then-insert keeps one row per themeId; adding an id again with status 0 after 1 drops
	 * it from getNewThemeIds.
	 */
	public void addNewTheme(String themeId,int status,Context context) {
		if(!TextUtils.isEmpty(themeId)) {
			ContentValues values = new ContentValues();
			values.put("themeId", themeId);
			values.put("status", status);
			values.put("emoticonDate", System.currentTimeMillis());
			if(isNewTheme(themeId, context)) {
				removeNewTheme(themeId, context);
			}
			SQLiteDatabase db = StickerDbHelper.getInstance(context)
					.getWritableDatabase();
			db.insert("new_theme", null, values);
		}
	}
	
	public boolean isNewTheme(String themeId, Context context) {
		if (TextUtils.isEmpty(themeId)) {
			return false;
		}
		SQLiteDatabase db = StickerDbHelper.getInstance(context)
				.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("new_theme", null, "themeId=?",
					new String[] { themeId }, null, null, null);
			// True as soon as one matching row exists; errors are logged and give false.
			return cursor != null && cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	public void removeNewTheme(String themeId,Context context) {
		if(!TextUtils.isEmpty(themeId)) {
			SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
			db.delete("new_theme", "themeId=?", new String[] {themeId});
		}
	}
	
	public ArrayList<String> getNewThemeIds(Context context) {
		ArrayList<String> arrayId = new ArrayList<String>();
		// The text argument "1" is compared with the integer-affinity status column, so SQLite
		// converts it and rows stored with status 1 match.
		String[] args = { "1" };
		String[] columns = { "themeId" };
		SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null ;
		try {
			cursor = db.query("new_theme", columns, "status=?", args, null, null, null, null);
			if(cursor != null){
				while(cursor.moveToNext()) {
					int idx = cursor.getColumnIndexOrThrow("themeId");
					String id = cursor.getString(idx);
					arrayId.add(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayId;	
	}


}
