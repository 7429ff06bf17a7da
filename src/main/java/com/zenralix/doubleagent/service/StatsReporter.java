package com.zenralix.doubleagent.service;

import android.content.Context;

import com.zenralix.doubleagent.config.LBELog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the recent state changes plugin processes report, and writes them out as a plugin's log
 * on request (multidroid.service.PluginHub).
 */
public class StatsReporter {
    private static final int MAX_ENTRIES = 200;
    private static StatsReporter sInstance;

    /** Told of a plugin event: a log written (its path), or a package's state (its package name). */
    public static abstract class PluginLoaderListener {
        public abstract void onPluginEvent(String path, int event);
    }

    private final Context context;
    private final LinkedList<String> entries = new LinkedList<>();
    private final List<PluginLoaderListener> observers = new ArrayList<>();
    private DAActivityManagerService service;

    public static synchronized StatsReporter getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new StatsReporter(context.getApplicationContext());
        }
        return sInstance;
    }

    private StatsReporter(Context context) {
        this.context = context;
    }

    public void attach(DAActivityManagerService service) {
        this.service = service;
    }

    /** The folder a plugin's logs are written to. */
    public static File getPluginDirectory(Context context, String packageName) {
        return new File(context.getFilesDir(), "plugin_logs/" + packageName);
    }

    public void reportPackageState(int vuid, String packageName, String processName, int state, boolean foreground) {
        String entry = String.format(Locale.US, "%s vuid=%d package=%s process=%s state=%d foreground=%b",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()),
                vuid, packageName, processName, state, foreground);
        List<PluginLoaderListener> listeners;
        synchronized (this) {
            entries.add(entry);
            if (entries.size() > MAX_ENTRIES) {
                entries.removeFirst();
            }
            listeners = new ArrayList<>(observers);
        }
        for (PluginLoaderListener listener : listeners) {
            listener.onPluginEvent(packageName, state);
        }
    }

    /** Told of every state a plugin process reports. */
    public synchronized void addObserver(PluginLoaderListener listener) {
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
    }

    /**
     * Writes the package's recent states as log "<subtype>.log" in its plugin folder, then gives
     * the listener the file's path (event 0), or null and -1 when it could not be written.
     */
    public void registerObserver(int vuid, String packageName, String subtype, PluginLoaderListener listener) {
        File directory = getPluginDirectory(context, packageName);
        directory.mkdirs();
        File log = new File(directory, subtype + ".log");
        String marker = "vuid=" + vuid + " package=" + packageName + " ";
        try {
            FileWriter writer = new FileWriter(log);
            try {
                synchronized (this) {
                    for (String entry : entries) {
                        if (entry.contains(marker)) {
                            writer.write(entry);
                            writer.write('\n');
                        }
                    }
                }
            } finally {
                writer.close();
            }
            listener.onPluginEvent(log.getAbsolutePath(), 0);
        } catch (IOException e) {
            LBELog.w("Unable to write log of %s: %s", packageName, e);
            listener.onPluginEvent(null, -1);
        }
    }
}
