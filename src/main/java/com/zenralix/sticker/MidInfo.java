/*
 * Holds four values that are read from and written back to JSON under the keys "ui", "mc", "mid"
 * and "ts". parse fills only the keys that are present and non-null. It returns the defaults (null
 * strings, mid "0", ts 0) when the string fails JsonUtils.isValid. toString emits all four values
 * through toJson.
 */
package com.zenralix.sticker;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidInfo {
    String ui = null;
    String mc = null;
    String mid = "0";
    long ts = 0;

    static MidInfo parse(String s) {
        MidInfo i = new MidInfo();
        if (JsonUtils.isValid(s)) try {
            JSONObject o = new JSONObject(s);
            if (!o.isNull("ui")) {
                i.ui = o.getString("ui");
            }
            if (!o.isNull("mc")) {
                i.mc = o.getString("mc");
            }
            if (!o.isNull("mid")) {
                i.mid = o.getString("mid");
            }
            if (!o.isNull("ts")) {
                i.ts = o.getLong("ts");
            }
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return i;
    }

    public final String getMid() {
        return mid;
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            JsonUtils.putString(o, "ui", ui);
            JsonUtils.putString(o, "mc", mc);
            JsonUtils.putString(o, "mid", mid);
            o.put("ts", ts);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return o;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}
