/*
 * Maps image URLs to local copies in the share directory, with at most five entries. The static
 * LruMap serves lookups, while the entries list mirrors it and is saved as a JSON array in
 * PrefsStore under "share_lru_cache". The singleton constructor reloads that list and deletes
 * every file in the share directory that it does not name. findCachedFile only looks up, dropping
 * entries whose file is gone, while getOrDownload also copies the file on a miss. Once a new entry
 * pushes the list past five, trimCache drops the pairs the LruMap no longer holds and deletes
 * their files.
 */
package com.zenralix.sticker;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zenralix.sticker.utility.FileUtils;
import com.zenralix.sticker.utility.Pair;
import com.zenralix.sticker.utility.PrefsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings({"ConstantConditions", "unchecked"})
public class ShareCache {
    // Shared across the class and used as the lock in both public lookups; its capacity argument
    // is 5, the same limit that loadCache and download apply to entries.
    private static final LruMap<String, String> cache = new LruMap<String, String>(5);

    // Ordered url/file pairs that get persisted; the list can hold six pairs briefly, until
    // trimCache runs.
    private ArrayList<Pair<String, String>> entries = new ArrayList<>();

    private static ShareCache instance;

    public static ShareCache getInstance() {
        if (instance == null)
            instance = new ShareCache();
        return instance;
    }

    private ShareCache() {
        loadCache();
    }

    private void loadCache() {
        // Set when the saved list had more than five usable items or a repeated URL, so the
        // reduced list is written back.
        boolean invalidCache = false;
        String cacheStr = PrefsStore.getInstance().getString("share_lru_cache", null);
        if (cacheStr != null) {
            JSONArray array = JSONArray.parseArray(cacheStr);
            ArrayList<String> fileNames = new ArrayList<String>();
            int count = 0;
            for (Object item : array) {
                // Only the first five usable items are kept; for example, with seven valid saved
                // items the loop stops at the sixth and marks the cache for rewriting.
                if (count >= 5) {
                    invalidCache = true;
                    break;
                }
                JSONObject entry = (JSONObject) item;
                try {
                    String url = entry.getString("url");
                    String filePath = entry.getString("file");
                    if (url != null && filePath != null) {
                        // A URL already in the map keeps its first file; the duplicate item is
                        // dropped and forces a rewrite.
                        if (cache.get(url) == null) {
                            cache.put(url, filePath);
                            fileNames.add(filePath);
                            entries.add(new Pair<String, String>(url, filePath));
                            count++;
                        } else {
                            invalidCache = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            File shareDir = new File(StickerFileManager.getShareDir(DAApp.getInstance()));

            // delete cached files that are not in the loaded entries
            deleteUnusedFiles(shareDir, fileNames);

            // remove invalid cache
            if (invalidCache)
                saveCache();
        }
    }

    // Removes every pair that matches both the url and the file, then persists the list.
    private void removeEntry(String url, String filename) {
        Iterator<Pair<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Pair<String, String> entry = iterator.next();
            if (TextUtils.equals(entry.first, url) && TextUtils.equals(entry.second, filename))
                iterator.remove();
        }
        saveCache();
    }

    private boolean containsEntry(String url, String path) {
        for (Pair<String, String> entry : entries) {
            if (TextUtils.equals(entry.first, url) && TextUtils.equals(entry.second, path))
                return true;
        }
        return false;
    }

    private void saveCache() {
        JSONArray array = new JSONArray();
        for (Pair<String, String> pair : entries) {
            JSONObject entry = new JSONObject();
            try {
                entry.put("url", pair.first);
                entry.put("file", pair.second);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.add(entry);
        }
        PrefsStore.getInstance().put("share_lru_cache", array.toJSONString());
    }

    /**
     * find the cached file for a url.
     * @param url url
     * @return absolute path if exists, otherwise return null.
     */
    public String findCachedFile(String url) {
        synchronized (cache) {
            if (cache.size() == 0)
                return null;
            String path = cache.get(url);
            if (path != null) {
                File file = new File(path);
                // A mapped file deleted outside this class is forgotten in both the map and the
                // saved list, so the caller gets null.
                if (!file.isFile() || !file.exists()) {
                    cache.remove(url);
                    removeEntry(url, path);
                    return null;
                }
            }
            return path;
        }
    }

    /**
     * get the cached file for a url. if there is no such cache, this method will download that url first.
     * @param url url to the image
     * @return absolute path of the cached file, maybe null
     */
    public final String getOrDownload(String url) {
        synchronized (cache) {
            String path = cache.get(url);
            if (path != null) {
                File file = new File(path);
                if (!file.isFile() || !file.exists()) {
                    cache.remove(url);
                    removeEntry(url, path);
                }
                // Checks the same File again, so a missing file leads to a fresh copy through
                // download while an existing one is returned as is.
                if (!file.isFile() || !file.exists()) {
                    path = download(url);
                }
                return path;
            }
            return download(url);
        }
    }

    // Copies the file that ShareDispatcher gives for the URL into the share directory, keeping its
    // name and adding the URL's extension; for example, url ".../a/b.png" with cache file "x/1234"
    // gives "<shareDir>/1234.png".
    private String download(String url) {
        String physicalImagePath = ShareDispatcher.getCacheFilePathForUrl(url, DAApp.getInstance());
        // The extension comes from the url's last segment only; a url without one gives none.
        int dot = url.lastIndexOf(".");
        String extension = dot > url.lastIndexOf("/") ? url.substring(dot) : "";
        String dir = StickerFileManager.getShareDir(DAApp.getInstance());
        String filename = physicalImagePath.substring(physicalImagePath.lastIndexOf("/") + 1);
        String targetPath = new File(dir, filename + extension).getAbsolutePath();
        FileUtils.copyFile(physicalImagePath, targetPath);

        cache.put(url, targetPath);

        // A new pair is saved at once, or trimmed first when the list grows past five.
        if (!containsEntry(url, targetPath)) {
            entries.add(new Pair<String, String>(url, targetPath));
            if (entries.size() > 5) {
                trimCache();
            } else {
                saveCache();
            }
        }

        return targetPath;
    }

    // Drops pairs whose URL the map no longer holds, saves the list, then deletes everything in
    // the share directory that a remaining pair does not name.
    private void trimCache() {
        Iterator<Pair<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Pair<String, String> pair = iterator.next();
            String path = cache.get(pair.first);
            if (path == null) {
                iterator.remove();
            }
        }
        saveCache();
        File shareDir = new File(StickerFileManager.getShareDir(DAApp.getInstance()));
        ArrayList<String> names = new ArrayList<>();
        for (Pair<String, String> entry : entries) {
            names.add(entry.second);
        }
        deleteUnusedFiles(shareDir, names);
    }

    private void deleteUnusedFiles(File shareDir, ArrayList<String> fileNames) {
        File[] files = shareDir.listFiles();

        if (files != null) {
            for (File file : files) {
                // With no names to keep, everything in the directory is removed; subdirectories
                // are removed in every case.
                if (fileNames.size() == 0) {
                    FileUtils.deleteRecursively(file);
                } else if (file.isDirectory()) {
                    FileUtils.deleteRecursively(file);
                } else {
                    // Names are compared as absolute paths, which is the form download produces
                    // and the saved list stores.
                    if (!fileNames.contains(file.getAbsolutePath())) {
                        FileUtils.deleteRecursively(file);
                    }
                }
            }
        }
    }
}
