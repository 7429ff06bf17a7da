/*
 * Stores saved themes in the theme table as fastjson-serialized EmoticonInfo keyed by themeId,
 * working like CollectionDao: adding replaces any row for the same themeId, and adds and removals
 * broadcast the shared change action so views can reload through getEmoticons.
 */
package com.zenralix.sticker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.zenralix.sticker.data.model.EmoticonInfo;

import java.util.ArrayList;

/**
 * 主题操作类
 */
public class ThemeDao {

    /**
     * Single instance with no fields of its own; each call gets the database from StickerDbHelper.
     */
    private static ThemeDao instance;

    public static synchronized ThemeDao getInstance() {
        if (instance == null)
            instance = new ThemeDao();
        return instance;
    }

    /**
     * The guard checks themeIcon while matching uses themeId; with an empty themeId isThemeSaved
     * returns false, so nothing is removed before the insert.
     */
    public void addTheme(EmoticonInfo emoticonInfo, Context context) {
        if (emoticonInfo != null && !TextUtils.isEmpty(emoticonInfo.getThemeIcon())) {
            ContentValues values = new ContentValues();
            values.put("emoticonJson", JSON.toJSONString(emoticonInfo));
            values.put("themeId", emoticonInfo.getThemeId());
            values.put("emoticonDate", System.currentTimeMillis());
            // Removing first broadcasts as well, so replacing a theme sends two change broadcasts.
            if (isThemeSaved(emoticonInfo.getThemeId(), context)) {
                removeTheme(emoticonInfo.getThemeId(), context);
            }
            SQLiteDatabase db = StickerDbHelper.getInstance(context).getWritableDatabase();
            db.insert("theme", null, values);
            //通知视图更新
            notifyDataChanged(context);
        }
    }

    public void removeTheme(String themeId, Context context) {
        // Empty ids are ignored without a broadcast; a non-empty id broadcasts whether or not a
        // row was deleted.
        if (!TextUtils.isEmpty(themeId)) {
            SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
            db.delete("theme", "themeId=?", new String[]{themeId});
            //通知视图更新
            notifyDataChanged(context);
        }
    }

    public boolean isThemeSaved(String themeId, Context context) {
        if (TextUtils.isEmpty(themeId)) {
            return false;
        }
        SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("theme", null, "themeId=?", new String[]{themeId}, null, null, null);
            // True when at least one row has this themeId; errors are logged and give false below.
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

    public ArrayList<EmoticonInfo> getEmoticons(Context context) {
        ArrayList<EmoticonInfo> themes = new ArrayList<>();
        SQLiteDatabase db = StickerDbHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = null;
        try {
            // No order is requested; a parse failure ends the loop but keeps the themes already
            // read.
            cursor = db.query("theme", new String[]{"emoticonJson"}, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndexOrThrow("emoticonJson"));
                    EmoticonInfo info = JSON.parseObject(json, EmoticonInfo.class);
                    themes.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return themes;
    }


    /**
     * Same action as CollectionDao uses, so receivers reload without knowing which table changed.
     */
    private void notifyDataChanged(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("data_base_change_action"));
        }
    }

}
