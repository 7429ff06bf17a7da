package com.zenralix.doubleagent.service;

import android.content.Context;

import java.io.File;

/**
 * The folder where plugin data outlives an uninstall of the plugin; its path goes to every plugin
 * process through VirtualConfig ("persistent_dir").
 */
public class DAPersistentStorage {
    private final File directory;

    public DAPersistentStorage(VirtualConfig config, Context context) {
        directory = new File(context.getFilesDir(), "doubleagent/persistent");
        directory.mkdirs();
        config.putSetting("persistent_dir", directory.getAbsolutePath());
    }
}
