/*
 * Reads debug-only tracker settings from JSON files at the root of external storage. The debug
 * flag is a static field set from DensityUtils.isDebugTrackerEnabled when the lazily created
 * singleton is constructed. While the flag is false, getStrategyInt returns -1 and
 * getDefaultAdPolicyJson returns null, without touching storage.
 */
package com.zenralix.sticker.utility;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TrackerStrategy {
    private TrackerStrategy() {
        setDebugEnabled(DensityUtils.isDebugTrackerEnabled());
    }

    private static TrackerStrategy instance = null;

    public static TrackerStrategy getInstance() {
        if (instance == null) {
            instance = new TrackerStrategy();
        }
        return instance;
    }

    private static boolean debugEnabled = false;

    public int getStrategyInt(String key) {
        int result = -1;
        if (!isDebugEnabled()) {
            return result;
        }
        try {
            byte[] data = FileUtils.readExternalFile("debug_tracker_strategy.json");
            // Unmounted storage, a missing file or an empty file leave the result at -1.
            if (data != null && data.length > 0) {
                JSONArray array = null;
                try {
                    array = JSONArray.parseArray(new String(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Text that is not a JSON array also yields -1.
                    return result;
                }
                if (array != null && array.size() > 0) {
                    // Each object's value for the key overwrites result, and getIntValue gives 0
                    // when the key is absent. The first positive value stops the scan. For
                    // [{"a":0},{"a":3},{"a":5}], key "a" returns 3. Elements that are not objects
                    // throw inside the try and are skipped.
                    for (int i = 0; i < array.size(); i++) {
                        try {
                            JSONObject json = (JSONObject) array.get(i);
                            if (json != null) {
                                result = json.getIntValue(key);
                                if (json.getIntValue(key) > 0) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public String getDefaultAdPolicyJson() {
        String result = null;
        try {
            if (isDebugEnabled()) {
                byte[] data = FileUtils.readExternalFile("ad_policy_default.json");
                if (data != null && data.length > 0) {
                    // Parsing and re-serializing returns normalized JSON text. Content that is not
                    // a JSON object ends in the catch and leaves null.
                    result = JSONObject.parseObject(new String(data)).toJSONString();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public void setDebugEnabled(boolean debug) {
        debugEnabled = debug;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
