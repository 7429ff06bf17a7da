/*
 * Queues analytics events on one handler thread of its own and sends them in batches; records also
 * go out on that thread, one at a time. identify and logEvent build an event with newEvent on the
 * caller's thread, and queue then hands it to that thread. There it joins the events list and
 * either runs uploadTask at once or schedules it. uploadTask encodes the list with formBody and
 * passes it to the EventUploader, keeping the events for another try unless the reply counts as a
 * success. The events list and the uploadScheduled flag are read and written only by runnables on
 * that thread, so they need no lock.
 */
package com.zenralix.sticker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenralix.sticker.utility.FileHasher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Collects events and user properties and uploads them in batches through the EventUploader:
 * when eventMaxCount events wait, every upload period, and when the app goes to the background.
 * The batch is a form body (v, client, e = the events as a JSON array, upload_time, checksum).
 * Records (logRecord) are posted one by one to the InfoProvider's affReport URL, with the ad,
 * banner and splash info.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    /**
     * Cap on the queued events; queue trims the list from the front, so while uploads are off or
     * failing the newest 1000 survive.
     */
    private static final int MAX_KEPT_EVENTS = 1000;

    /**
     * Supplies the affReport URL and the ad, banner and splash JSON strings that logRecord sends
     * with each record; a null string is left out of the form by formBody.
     */
    public interface InfoProvider {
        String getAdInfoJson();

        String getBannerInfoJson();

        String getSplashInfoJson();

        String getAffReportUrl();
    }

    public interface EventUploader {
        /**
         * Sends one batch; returns the HTTP status and the reply, or null when nothing could be
         * sent.
         */
        Pair<Integer, String> sendEvents(byte[] content);
    }

    private final Context context;
    private final String apiKey;
    /**
     * Handler of the "analytics" thread; every change to events and uploadScheduled is posted
     * here, so those changes run one after another.
     */
    private final Handler handler;
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * Maps a property name as logged to the name it is sent under. aliased applies it when an
     * event or record is built, so an alias set later does not rename events already queued.
     */
    private final Map<String, String> propertyAliases = new HashMap<>();
    private boolean logging;
    private long uploadPeriodMillis = 30000L;
    /**
     * When a queued event brings the list to this size, queue runs uploadTask straight away
     * instead of waiting for the period; a count of 1 or less makes every event trigger an upload.
     */
    private int eventMaxCount = 30;
    private boolean trackSessionEvents = true;
    private boolean uploadToAmplitude;
    private boolean uploadToParallel;
    /**
     * True while a delayed uploadTask is posted, so queue and the retry path post at most one at a
     * time.
     */
    private boolean uploadScheduled;
    private String androidId;
    private String deviceId;
    private InfoProvider infoProvider;
    private EventUploader eventUploader;

    AnalyticsTracker(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
        // The thread is started here and never quit, so each tracker keeps its own looper for the
        // life of the process.
        HandlerThread thread = new HandlerThread("analytics");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void enableLogging(boolean enable) {
        logging = enable;
    }

    public void setEventUploadPeriodMillis(long millis) {
        uploadPeriodMillis = millis;
    }

    /**
     * The upload period in seconds.
     */
    public void setUploadPeriod(int seconds) {
        // The multiplication by 1000L is done in long, so 3,000,000 seconds gives 3,000,000,000 ms
        // instead of overflowing int; an upload already posted keeps its old delay.
        uploadPeriodMillis = seconds * 1000L;
    }

    public void setEventMaxCount(int count) {
        eventMaxCount = count;
    }

    public void trackSessionEvents(boolean track) {
        trackSessionEvents = track;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setInfoProvider(InfoProvider infoProvider) {
        this.infoProvider = infoProvider;
    }

    public void setEventUploader(EventUploader eventUploader) {
        this.eventUploader = eventUploader;
    }

    /**
     * Event and record properties named name are sent under alias instead.
     */
    public void setPropertyAlias(String name, String alias) {
        propertyAliases.put(name, alias);
    }

    /**
     * The analytics service's own endpoint; not one this app's server offers, so batches go
     * through the EventUploader only.
     */
    public void setUploadToAmplitude(boolean upload) {
        uploadToAmplitude = upload;
    }

    /**
     * Batches go to the app's own server through the EventUploader only while this is on.
     */
    public void setUploadToParallel(boolean upload) {
        uploadToParallel = upload;
    }

    /**
     * A random id made on first use and kept in the tracker's preferences.
     */
    public synchronized String getDeviceId() {
        // The id is loaded or created once and then cached. The method is synchronized because
        // newEvent calls it on callers' threads and logRecord on the tracker's thread.
        if (deviceId == null) {
            SharedPreferences prefs = context.getSharedPreferences("analytics_tracker", Context.MODE_PRIVATE);
            deviceId = prefs.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString() + "R";
                prefs.edit().putString("device_id", deviceId).apply();
            }
        }
        return deviceId;
    }

    /**
     * Uploads the waiting events whenever an activity of the app pauses.
     */
    public void enableForegroundTracking(Application application) {
        // The callbacks arrive on the main thread, and logEvent and handler.post both post to the
        // tracker's handler, so that work runs in the order it was posted.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (trackSessionEvents) {
                    logEvent("session_start", new org.json.JSONObject());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The session_end event is posted before uploadTask, so the handler adds it to the
                // list first and the upload that follows includes it.
                if (trackSessionEvents) {
                    logEvent("session_end", new org.json.JSONObject());
                }
                handler.post(uploadTask);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void identify(UserProperties properties) {
        // $set and $setOnce carry the maps from UserProperties; property aliases are not applied
        // to these.
        JSONObject operations = new JSONObject();
        operations.put("$set", new JSONObject(properties.set));
        operations.put("$setOnce", new JSONObject(properties.setOnce));
        JSONObject event = newEvent("$identify");
        event.put("user_properties", operations);
        queue(event);
    }

    public void logEvent(String eventType, org.json.JSONObject properties) {
        JSONObject event = newEvent(eventType);
        // Converts the org.json object into a fastjson one by printing and reparsing it, then
        // renames its keys through aliased.
        event.put("event_properties", aliased(JSONObject.parseObject(properties.toString())));
        queue(event);
    }

    /**
     * Posts one record of the category to the affReport URL on the tracker's thread.
     */
    public void logRecord(final String category, final String recordJson) {
        // Runs on the tracker's thread, so the blocking postData call waits behind queued work and
        // delays any upload posted after it; the result is only logged, and the record is not
        // retried.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without a provider, or with an empty URL, the record is dropped and nothing is
                // logged.
                if (infoProvider == null) {
                    return;
                }
                String url = infoProvider.getAffReportUrl();
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Map<String, String> form = new HashMap<>();
                form.put("category", category);
                form.put("record", aliased(JSONObject.parseObject(recordJson)).toJSONString());
                form.put("device_id", getDeviceId());
                form.put("adInfo", infoProvider.getAdInfoJson());
                form.put("bannerInfo", infoProvider.getBannerInfoJson());
                form.put("splashInfo", infoProvider.getSplashInfoJson());
                Pair<Integer, String> result = ReportManager.postData(url, formBody(form));
                log("record " + category + " -> " + (result == null ? null : result.first));
            }
        });
    }

    /**
     * Each event carries its type, the current time in milliseconds, the cached device id and the
     * androidId given earlier, which is null if setAndroidId was never called.
     */
    private JSONObject newEvent(String eventType) {
        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        event.put("time", System.currentTimeMillis());
        event.put("device_id", getDeviceId());
        event.put("android_id", androidId);
        return event;
    }

    /**
     * Copies every entry into a new object and renames the keys that have an alias: with "uid"
     * aliased to "u", {"uid":5} becomes {"u":5}. If two keys map to one alias, the one iterated
     * last wins.
     */
    private JSONObject aliased(JSONObject properties) {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String alias = propertyAliases.get(entry.getKey());
            result.put(alias != null ? alias : entry.getKey(), entry.getValue());
        }
        return result;
    }

    private void queue(final JSONObject event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.add(event);
                // with no way out, the oldest are dropped
                while (events.size() > MAX_KEPT_EVENTS) {
                    events.remove(0);
                }
                log("event " + event.getString("event_type"));
                // With the default count of 30, the 30th waiting event sends the batch at once; an
                // earlier one starts the 30-second timer if none is running.
                if (events.size() >= eventMaxCount) {
                    uploadTask.run();
                } else if (!uploadScheduled) {
                    uploadScheduled = true;
                    handler.postDelayed(uploadTask, uploadPeriodMillis);
                }
            }
        });
    }

    /**
     * Runs on the tracker's thread. The sent events are dropped only when the server took them
     * (HTTP 200 "success").
     */
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag and removing this runnable's pending posts comes first, so a
            // direct run cancels the timed one and the same events are not sent twice.
            uploadScheduled = false;
            handler.removeCallbacks(this);
            // In these cases the events stay queued and nothing is rescheduled; the next queued
            // event starts the timer again.
            if (events.isEmpty() || !uploadToParallel || eventUploader == null) {
                return;
            }
            // A snapshot of the list, so removeAll afterwards drops just the events that were in
            // this batch.
            List<JSONObject> batch = new ArrayList<>(events);
            String e = new JSONArray(new ArrayList<Object>(batch)).toJSONString();
            String uploadTime = String.valueOf(System.currentTimeMillis());
            Map<String, String> form = new HashMap<>();
            form.put("v", "2");
            form.put("client", apiKey);
            form.put("e", e);
            form.put("upload_time", uploadTime);
            try {
                // Hashes the v, client, e and upload_time values joined in that order. UTF-8 is
                // always supported, so the catch never runs in practice.
                form.put("checksum", FileHasher.md5(("2" + apiKey + e + uploadTime).getBytes("UTF-8")));
            } catch (UnsupportedEncodingException ignored) {
            }
            Pair<Integer, String> result = eventUploader.sendEvents(formBody(form));
            log("upload " + batch.size() + " -> " + (result == null ? null : result.first));
            // Success needs status 200 and a reply body of exactly "success". Any other reply, or
            // null, leaves the events in place and retries after the upload period.
            if (result != null && result.first == 200 && "success".equals(result.second)) {
                events.removeAll(batch);
            } else if (!uploadScheduled) {
                uploadScheduled = true;
                handler.postDelayed(this, uploadPeriodMillis);
            }
        }
    };

    /**
     * Builds a form body in which each non-null value becomes key=value, with both sides
     * URL-encoded in UTF-8 and pairs joined by '&'. The order follows HashMap iteration, so
     * {"v":"2","client":"a b"} gives v=2&client=a+b or the reverse.
     */
    private static byte[] formBody(Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
