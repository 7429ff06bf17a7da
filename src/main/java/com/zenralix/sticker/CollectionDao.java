/*
 * Keeps collected emoticons in the collection table of the shared StickerDbHelper database, one
 * row per add holding the whole EmoticonInfo as fastjson text next to its emoticonId and a
 * timestamp. Adding first deletes any row with the same emoticonId, and every add or remove
 * broadcasts a local intent so views can reload through getEmoticons.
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
 * 收藏操作类
 */
public class CollectionDao {

    /**
     * Lazily created single instance with no fields of its own; each call gets the database from
     * StickerDbHelper.
     */
    private static CollectionDao instance;

    /**
     * Synchronized so two threads making the first call cannot create two instances.
     */
    public static synchronized CollectionDao getInstance() {
        if (instance == null)
            instance = new CollectionDao();
        return instance;
    }

    /**
     * Items without a relUrl are ignored, yet rows are matched by emoticonId; re-adding an item
     * replaces its row, so its emoticonDate moves to now instead of adding a duplicate.
     */
    public void addToCollection(EmoticonInfo emoticonInfo, Context context) {
        if (emoticonInfo != null && !TextUtils.isEmpty(emoticonInfo.getRelUrl())) {
            ContentValues values = new ContentValues();
            values.put("emoticonJson", JSON.toJSONString(emoticonInfo));
            values.put("emoticonId", emoticonInfo.getEmotionId());
            values.put("emoticonDate", System.currentTimeMillis());
            // Removing first also broadcasts, so re-adding an existing item sends two change
            // broadcasts.
            if (isInCollection(emoticonInfo, context)) {
                removeFromCollection(emoticonInfo, context);
            }
            SQLiteDatabase db = StickerDbHelper.getInstance(context).getWritableDatabase();
            db.insert("collection", null, values);
            //通知视图更新
            notifyDataChanged(context);
        }
    }

    public void removeFromCollection(EmoticonInfo emoticonInfo, Context context) {
        if (emoticonInfo != null) {
            SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
            // Deletes every row with this emoticonId and broadcasts even when no row matched.
            db.delete("collection", "emoticonId=?", new String[]{emoticonInfo.getEmotionId()});
            //通知视图更新
            notifyDataChanged(context);
        }
    }

    public ArrayList<EmoticonInfo> getEmoticons(Context context) {
        ArrayList<EmoticonInfo> emoticonCollection = new ArrayList<>();
        SQLiteDatabase db = StickerDbHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = null;
        try {
            // No ordering is requested, so list order is whatever SQLite returns; if a row fails
            // to parse, the exception is caught and the items read before it are still returned.
            cursor = db.query("collection", new String[]{"emoticonJson"}, null, null, null, null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndexOrThrow("emoticonJson"));
                    EmoticonInfo info = JSON.parseObject(json, EmoticonInfo.class);
                    emoticonCollection.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return emoticonCollection;
    }

    public boolean isInCollection(EmoticonInfo emoticonInfo, Context context) {
        if (emoticonInfo == null) {
            return false;
        }
        SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("collection", null, "emoticonId=?",
                    new String[]{emoticonInfo.getEmotionId()}, null, null, null);
            // moveToFirst is true when at least one row has this emoticonId; query errors are
            // caught and give false below.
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


    /**
     * Uses the same action string as ThemeDao, so a receiver cannot tell which table changed.
     */
    private void notifyDataChanged(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("data_base_change_action"));
        }
    }

}
