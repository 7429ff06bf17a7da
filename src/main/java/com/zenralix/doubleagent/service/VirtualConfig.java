package com.zenralix.doubleagent.service;

import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * What the service hands every plugin process with its config (DAClientConfig.clientSettings):
 * the binders of the engine's own system services by name, and settings.
 */
public class VirtualConfig {
    private static final VirtualConfig sInstance = new VirtualConfig();

    private final Map<String, IBinder> services = new HashMap<>();
    private final Bundle settings = new Bundle();

    public static VirtualConfig getInstance() {
        return sInstance;
    }

    public synchronized void addService(String name, IBinder binder) {
        services.put(name, binder);
    }

    public synchronized IBinder getService(String name) {
        return services.get(name);
    }

    public synchronized void putSetting(String key, String value) {
        settings.putString(key, value);
    }

    /** Services under "service:<name>", settings under their own keys. */
    public synchronized Bundle toBundle() {
        Bundle bundle = new Bundle(settings);
        for (Map.Entry<String, IBinder> entry : services.entrySet()) {
            bundle.putBinder("service:" + entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
