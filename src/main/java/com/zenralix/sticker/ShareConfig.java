/*
 * Exposes the share count map and share set held in Constants, plus two fixed key strings. The
 * getters return those same collection objects.
 */
package com.zenralix.sticker;

import com.zenralix.doubleagent.Constants;

import java.util.Map;
import java.util.Set;

public class ShareConfig {

    public static Map<String, Integer> getShareCounts() {
        return Constants.shareCounts;
    }

    public static Set<String> getShareSet() {
        return Constants.shareSet;
    }

    public static String getShareKeyPrefix() {
        return "parallel.share_";
    }

    public static String getShareRemainKey() {
        return "parallel.share_remain.apps";
    }
}
