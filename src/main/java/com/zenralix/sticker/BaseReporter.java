/*
 * Base class for event reporters. It keeps the Context given at construction and has empty onStart
 * and onStop hooks. For subclasses it supplies a new map of fixed channel, flavor and version
 * fields on each call, and a helper that wraps a string map in an org.json JSONObject.
 */
package com.zenralix.sticker;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseReporter {
    protected Context context;

    public BaseReporter(Context context) {
        this.context = context;
    }

    public void onStart(Context context) {
    }
    public void onStop(Context context) {
    }

    public abstract void reportEvent(String eventId, Map<String, String> property);

    protected final Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("channel", "WDJ");
        params.put("flavor", "WDJ");
        params.put("version_code", String.valueOf(9));
        params.put("version_name", "1.0.3219");
        return params;
    }

    protected final JSONObject toJsonObject(Map<String, String> inputParam) {
        return new JSONObject(inputParam);
    }
}
