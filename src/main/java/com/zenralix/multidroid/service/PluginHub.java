/*
 * Process-wide facade over StatsReporter for registering plugin observers and finding plugin
 * directories. ObserverHolder creates one private adapter extending
 * StatsReporter.PluginLoaderListener, and both registration methods hand that adapter, not the
 * holder, to the StatsReporter. Callbacks then flow from StatsReporter through the adapter to the
 * holder's onPluginEvent.
 */
package com.zenralix.multidroid.service;

import android.content.Context;

import com.zenralix.doubleagent.service.StatsReporter;

import java.io.File;

public class PluginHub {



    private StatsReporter pluginLoader;

    private static PluginHub instance;

    /**
     * Lazily creates the instance on the first call; later calls ignore their context and return
     * that first instance.
     */
    public static PluginHub getInstance(Context context) {
        if (instance == null) {
            instance = new PluginHub(context);
        }

        return instance;
    }

    public PluginHub(Context context) {
        this.pluginLoader = StatsReporter.getInstance(context);
    }

    public void registerObserver(int origUid, String packageName, String subtype,
                                 ObserverHolder holder) {
        // Because each holder has exactly one adapter, registering the same holder twice passes
        // the same listener object both times.
        pluginLoader.registerObserver(origUid, packageName, subtype, holder.getAdapter());
    }


    public void addObserver(ObserverHolder holder) {
        pluginLoader.addObserver(holder.getAdapter());
    }

    public static File getPluginDirectory(Context context, String packageName)
    {
        return StatsReporter.getPluginDirectory(context, packageName);
    }

    public static class ObserverHolder {

        private ObserverAdapter adapter;

        public ObserverHolder() {
            // Created once per holder, so getAdapter returns the same object for the holder's
            // lifetime.
            adapter = new ObserverAdapter();
        }

        public void onPluginEvent(String packageName, int event)
        {

        }

        public ObserverAdapter getAdapter() {
            return adapter;
        }

        private class ObserverAdapter extends StatsReporter.PluginLoaderListener
        {
            /**
             * The first argument, named path here, arrives in the holder's packageName parameter
             * unchanged.
             */
            @Override
            public void onPluginEvent(String path, int event)
            {
                ObserverHolder.this.onPluginEvent(path, event);
            }
        }


    }
}
