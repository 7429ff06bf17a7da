package com.zenralix.sticker;

import com.alibaba.fastjson.JSONObject;

/**
 * User properties for AnalyticsTracker.identify: set ones replace the stored value, setOnce ones
 * are kept only while the user has no value for them yet.
 */
public class UserProperties {
    final JSONObject set = new JSONObject();
    final JSONObject setOnce = new JSONObject();

    public UserProperties set(String key, Object value) {
        set.put(key, value);
        return this;
    }

    public UserProperties setOnce(String key, Object value) {
        setOnce.put(key, value);
        return this;
    }
}
