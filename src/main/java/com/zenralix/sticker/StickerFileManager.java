/*
 * Works out where sticker files live, on external storage when it is mounted and otherwise under
 * the app cache, and copies emoticon images into those folders. Each path getter checks the mount
 * state on every call, so a path can change if storage is mounted or removed between calls.
 * copyFile names the target through resolveLocalUrl and, for the collection tag, records the item
 * through CollectionDao; deleteEmoticon removes both the row and the file.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zenralix.sticker.data.model.EmoticonInfo;
import com.zenralix.sticker.utility.DigestUtils;
import com.zenralix.sticker.utility.FileUtils;
import com.zenralix.sticker.utility.PrefsStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件目录管理
 */
public class StickerFileManager {

    /**
     * Clearing runs before the folders are made, so whatever clearTempShare removes is recreated
     * by the ensureDir calls below; the launch count comes from PrefsStore.
     */
    public static void initDirectories(Context context) {
        // 初始化创建各目录文件，仅在目录不存在时创建
        if (PrefsStore.getInstance().getInt("homepage_launch_count") == 0) {
            // 当是首次启动app时删除临时目录
            clearTempShare(context);
        }
        // Results are ignored; copyFile makes its own parent folder, so a folder missing here does
        // not stop a copy.
        ensureDir(getSaveDir(context));
        ensureDir(getStickerDir(context));
        ensureDir(getCollectionDir(context));
        ensureDir(getShareDir(context));
        // 初始化数据库帮助类
        StickerDbHelper.getInstance(context);
    }

    /**
     * 获取sticker目录的文件路径
     */
    public static String getStickerDir(Context context) {
        // The sticker root, without a trailing slash, on external storage or in the cache directory.
        return isSdCardMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/sticker"
                : context.getCacheDir().getAbsolutePath() + "/sticker";
    }

    /**
     * 获取收藏目录的文件路径
     */
    public static String getCollectionDir(Context context) {
        // The trailing slash lets resolveLocalUrl append a file name directly.
        return isSdCardMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/sticker/collection/"
                : context.getCacheDir().getAbsolutePath() + "/sticker/collection/";
    }

    /**
     * 获取保存目录的文件路径
     */
    public static String getSaveDir(Context context) {
        return isSdCardMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/sticker/save/"
                : context.getCacheDir().getAbsolutePath() + "/sticker/save/";
    }

    /**
     * 获取分享到其他应用时的临时目录文件的路径
     */
    public static String getShareDir(Context context) {
        return isSdCardMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/sticker/tempshare/"
                : context.getCacheDir().getAbsolutePath() + "/sticker/tempshare/";
    }

    /**
     * 清空分享到其他应用时的临时目录文件
     */
    public static void clearTempShare(Context context) {
        if (isSdCardMounted()) {
            FileUtils.deleteFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/sticker/tempshare/"));
        } else {
            FileUtils.deleteFile(new File(context.getCacheDir().getAbsolutePath() + "/sticker/tempshare/"));
        }
    }

    /**
     * 判断目录是否存在，否则新建目录
     */
    private static boolean ensureDir(String path) {
        // True if the path is already a directory or mkdirs created it; a regular file at the path
        // makes mkdirs fail, giving false.
        boolean ok = false;
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            ok = true;
        } else {
            ok = dir.mkdirs();
        }
        return ok;
    }

    /**
     * 判断是否插入SD卡
     *
     * @return 是否插入
     */
    public static boolean isSdCardMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    // 删除表情的文件并删除数据库里的记录
    public static void deleteEmoticon(Context context, EmoticonInfo emoticonInfo) {
        // The database row goes first, so the change broadcast is sent even when the file turns
        // out to be missing.
        CollectionDao.getInstance().removeFromCollection(emoticonInfo, context);
        File file = new File(emoticonInfo.getUrl());
        if (file.exists()) {
            // A directory at the url is neither deleted nor logged; only a missing path is logged.
            if (file.isFile())
                file.delete();
        } else {
            Log.d("file", "文件不存在/目录类型\n");
        }
    }

    public static EmoticonInfo resolveLocalUrl(Context context, EmoticonInfo emoticonInfo,
            String tag) {
        String relUrl = null;
        String fileName = null;
        if (emoticonInfo != null) {
            relUrl = emoticonInfo.getRelUrl();
            // 采用md5作为唯一文件名
            if (relUrl != null) {
                // Digesting relUrl gives one fixed file name per source URL, so copying the same
                // emoticon again overwrites the same file.
                fileName = DigestUtils.digest(relUrl, "MD5");

                // Any relUrl containing ".gif" anywhere gets .gif and all others .png:
                // "x/a.gif?s=1" ends in .gif, "x/a.webp" in .png.
                if (relUrl.contains(".gif")) {
                    fileName = fileName + ".gif";
                } else {
                    fileName = fileName + ".png";
                }
            }

            // Other tags leave url unchanged; the passed object is modified in place and returned.
            if (tag.equals("collection")) {
                String url = getCollectionDir(context) + fileName;
                emoticonInfo.setUrl(url);
            } else if (tag.equals("save")) {
                String url = getSaveDir(context) + fileName;
                emoticonInfo.setUrl(url);
            }
        }
        return emoticonInfo;

    }

    /**
     * 文件拷贝
     */
    public static boolean copyFile(Context context, File srcFile, EmoticonInfo emoticonInfo,
            String tag) {
        boolean success = false;
        // A null or directory source returns false before any folder or database work.
        if (srcFile == null || srcFile.isDirectory()) {
            return success;
        }
        // 写入所到路径
        EmoticonInfo localEmoticonInfo = resolveLocalUrl(context, emoticonInfo, tag);

        String disUrl = localEmoticonInfo.getUrl();
        File disFile = new File(disUrl);
        if (!disFile.getParentFile().exists()) {
            disFile.getParentFile().mkdirs();
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(disFile));
            // 1024 * 5 = 5120-byte buffer; read returns -1 only at end of stream.
            byte[] buffer = new byte[1024 * 5];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // The collection row is written only after the copy flushed without an exception, so a
            // failed copy leaves no row.
            if (tag.equals("collection")) {
                // 收藏操作时写进收藏数据库
                CollectionDao.getInstance().addToCollection(localEmoticonInfo, context);
            }
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

}
