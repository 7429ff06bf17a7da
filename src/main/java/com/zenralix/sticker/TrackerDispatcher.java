/*
 * Fans analytics events and resume/pause lifecycle calls out to the reporters that ItemHolder
 * returns for the flags given at init. init must run first, because it creates the holder that the
 * other methods read.
 */
package com.zenralix.sticker;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class TrackerDispatcher {
    private int flags;
    private ItemHolder trackers;
    private Context context;

    public void init(Context context, int flags) {
        this.flags = flags;
        this.context = context;
        trackers = new ItemHolder();
        // The bit with value 4 turns on ReportManager; for example, flags 5 registers it and flags
        // 3 does not.
        if ((flags & 4) != 0) {
            trackers.setItem(ReportManager.getInstance(context));
        }
    }

    /**
     * 用来进行数据采集的事件定义
     */
    public void onEvent(String eventId, Map<String, String> attributes) {
        List<BaseReporter> reporters = trackers.getItemsByFlags(flags);
        for (BaseReporter reporter : reporters) {
            reporter.reportEvent(eventId, attributes);
        }
    }

    public void onResume(Context context) {
        // A resume triggers each reporter's onStart, and a pause triggers onStop.
        List<BaseReporter> reporters = trackers.getItemsByFlags(flags);
        for (BaseReporter reporter : reporters) {
            reporter.onStart(context);
        }
    }

    public void onPause(Context context) {
        List<BaseReporter> reporters = trackers.getItemsByFlags(flags);
        for (BaseReporter reporter : reporters) {
            reporter.onStop(context);
        }
    }

}
