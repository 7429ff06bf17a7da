/*
 * Builds ad and device records for upload and turns them into a flat map or a JSON string with
 * fastjson. A caller chains the Builder's setters and ends with buildAdRecord, which stamps the
 * category and hands back the record the setters have been filling. Numbers and booleans are
 * stored as their decimal or "true"/"false" text, so every field is a String. The record stays
 * mutable after it is built, and setEventType and setEventTime let the caller change the event of
 * an existing record.
 */
package com.zenralix.sticker.model;

import com.alibaba.fastjson.JSON;
import com.zenralix.sticker.utility.EscapeProguard;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad or device record for the "affReport" upload. Unset fields stay null and are left out of
 * toHashMap and toJson. The fields are public so fastjson can store a record in an install's
 * extras and read it back.
 */
public class RecordInfo implements EscapeProguard {
    public String category;
    public String eventType;
    public String eventTime;
    public String pkgName;
    public String policyId;
    public String pageId;
    public String fromPageId;
    public String adSource;
    public String adType;
    public String bdPlacementId;
    public String txPlacementId;
    public String timeStamp;
    public String timeCost;
    public String timeInCache;
    public String effective;
    public String firstBoot;
    public String bqr;
    public String qq;
    public String weixin;

    public String getCategory() {
        return category;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public Map<String, String> toHashMap() {
        Map<String, String> map = new HashMap<>();
        // fastjson reflects this object into a JSONObject whose keys are the property names it
        // derives from the public fields and getters. Each non-null value is copied as text into a
        // new HashMap, so changing the returned map never touches the record. Its iteration order
        // is unspecified.
        for (Map.Entry<String, Object> entry : ((com.alibaba.fastjson.JSONObject) JSON.toJSON(this)).entrySet()) {
            if (entry.getValue() != null) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return map;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance and returns the Builder for chaining.
         * buildAdRecord returns the same object rather than a copy, so a setter called on the
         * Builder after building still changes the record already handed out.
         */
        private final RecordInfo record = new RecordInfo();

        public Builder setEventType(String eventType) {
            record.eventType = eventType;
            return this;
        }

        public Builder setEventTime(String eventTime) {
            record.eventTime = eventTime;
            return this;
        }

        public Builder setPkgName(String pkgName) {
            record.pkgName = pkgName;
            return this;
        }

        public Builder setPolicyId(String policyId) {
            record.policyId = policyId;
            return this;
        }

        public Builder setPageId(String pageId) {
            record.pageId = pageId;
            return this;
        }

        public Builder setFromPageId(String fromPageId) {
            record.fromPageId = fromPageId;
            return this;
        }

        public Builder setAdSource(String adSource) {
            record.adSource = adSource;
            return this;
        }

        public Builder setAdType(String adType) {
            record.adType = adType;
            return this;
        }

        public Builder setBdPlacementId(String bdPlacementId) {
            record.bdPlacementId = bdPlacementId;
            return this;
        }

        public Builder setTxPlacementId(String txPlacementId) {
            record.txPlacementId = txPlacementId;
            return this;
        }

        /**
         * The millisecond count is kept as decimal text, e.g. 1500L becomes "1500", like every
         * other field.
         */
        public Builder setTimeStamp(long timeStamp) {
            record.timeStamp = String.valueOf(timeStamp);
            return this;
        }

        public Builder setTimeCost(String timeCost) {
            record.timeCost = timeCost;
            return this;
        }

        public Builder setTimeInCache(String timeInCache) {
            record.timeInCache = timeInCache;
            return this;
        }

        /**
         * Stored as "true" or "false".
         */
        public Builder setEffective(boolean effective) {
            record.effective = String.valueOf(effective);
            return this;
        }

        public Builder setFirstBoot(String firstBoot) {
            record.firstBoot = firstBoot;
            return this;
        }

        public Builder setBqr(String bqr) {
            record.bqr = bqr;
            return this;
        }

        public Builder setQQ(String qq) {
            record.qq = qq;
            return this;
        }

        public Builder setWeixin(String weixin) {
            record.weixin = weixin;
            return this;
        }

        /**
         * The record, in the "ad" category that the affReport upload files it under.
         */
        public RecordInfo buildAdRecord() {
            // Only this method sets category, so a record filled in any other way has a null
            // category and toHashMap leaves that key out.
            record.category = "ad";
            return record;
        }
    }
}
