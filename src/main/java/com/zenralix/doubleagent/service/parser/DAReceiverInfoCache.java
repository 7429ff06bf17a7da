package com.zenralix.doubleagent.service.parser;

import android.content.ComponentName;
import android.content.IntentFilter;

/**
 * A manifest receiver of a plugin: its component, the process it runs in and its intent filters.
 */
public class DAReceiverInfoCache {
    public ComponentName component;
    public String processName;
    public IntentFilter[] filters;

    public DAReceiverInfoCache(ComponentName component, String processName, IntentFilter[] filters) {
        this.component = component;
        this.processName = processName;
        this.filters = filters;
    }
}
