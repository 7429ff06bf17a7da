/*
 * Opens the app's single SQLite file and, when it is first created, builds four tables;
 * CollectionDao, ThemeDao and NewThemeDao all share the one helper returned by getInstance.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class StickerDbHelper extends SQLiteOpenHelper {

    private static StickerDbHelper instance;

    /**
     * The Context given on the first call is the one the helper keeps; later contexts are ignored.
     */
    public static synchronized StickerDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StickerDbHelper(context);
        }
        return instance;
    }

    private StickerDbHelper(Context context) {
        // 1 is the schema version; onCreate runs only when the database file does not exist yet.
        super(context, "sticker.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 收藏表
        String sql = "CREATE TABLE collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, emoticonId TEXT,emoticonJson TEXT ,emoticonDate BIGINT);";

        // The id columns are not declared unique, so one row per id comes only from the DAOs'
        // delete-then-insert.
        db.execSQL(sql);

        // 最近表
        sql = "CREATE TABLE recent (_id INTEGER PRIMARY KEY AUTOINCREMENT, emoticonId TEXT ,emoticonJson TEXT ,emoticonDate BIGINT);";
        db.execSQL(sql);

        // 主题表
        sql = "CREATE TABLE theme (_id INTEGER PRIMARY KEY AUTOINCREMENT, themeId TEXT ,emoticonJson TEXT ,emoticonDate BIGINT);";
        db.execSQL(sql);

        //新主题表
        sql = "CREATE TABLE new_theme (_id INTEGER PRIMARY KEY AUTOINCREMENT, themeId TEXT ,status BIGINT ,emoticonDate BIGINT);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
