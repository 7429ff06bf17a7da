/*
 * Singleton that sets up an AnalyticsTracker and sends it user properties, events and records. It
 * also serves as the tracker's info provider and event uploader. The constructor configures the
 * tracker, identifies the user with fixed channel and version properties, starts a worker thread
 * and schedules adInfoTask for two seconds later. That task fetches a server config and turns its
 * uploadTargets into two upload switches. It pushes them to the tracker, stores them in PrefsStore
 * so the next construction restores them, and then reschedules itself. When the tracker uploads,
 * sendEvents posts the bytes through postData to the "events" API URL, which is looked up once and
 * cached in eventsUrl.
 */
package com.zenralix.sticker;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.sticker.model.RecordInfo;
import com.zenralix.sticker.utility.DelayedHandlerThread;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.NetworkConfig;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.utility.SecurityCheck;
import com.zenralix.sticker.utility.TrackerStrategy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ReportManager extends BaseReporter implements AnalyticsTracker.InfoProvider,
        AnalyticsTracker.EventUploader, PrefsStore.OnChangeListener {
    private static ReportManager instance;

    /**
     * Creates the single instance lazily under the class lock, using the application Context so
     * the singleton holds no Activity. After the first call, the argument of later calls is
     * ignored.
     */
    public static synchronized ReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReportManager(context.getApplicationContext());
        }
        return instance;
    }

    private AnalyticsTracker analytics;
    private final DelayedHandlerThread workerThread;
    private String eventsUrl;

    private ReportManager(Context context) {
        super(context);

        // Logging is off and events are uploaded every 600000 ms, which is 10 minutes.
        analytics = Analytics.getInstance().createTracker(context, "YOUR_ANALYTICS_API_KEY");
        analytics.enableLogging(false);
        analytics.setEventUploadPeriodMillis(600000L);
        // Only an Application can enable foreground tracking, and getInstance passes
        // getApplicationContext() here.
        if (context instanceof Application) {
            analytics.enableForegroundTracking((Application) context);
        }
        analytics.trackSessionEvents(false);
        analytics.setAndroidId(DensityUtils.getAndroidId(context));
        analytics.setInfoProvider(this);
        analytics.setPropertyAlias("timeStamp", "effective");
        // Debug-only overrides read from TrackerStrategy. A value of zero or below leaves the
        // tracker's own setting in place.
        if (TrackerStrategy.getInstance().isDebugEnabled()) {
            int eventMaxCount =
                    TrackerStrategy.getInstance().getStrategyInt("event_max_count");
            if (eventMaxCount > 0) {
                analytics.setEventMaxCount(eventMaxCount);
            }
            int upLoadPeriod =
                    TrackerStrategy.getInstance().getStrategyInt("upload_period");
            if (upLoadPeriod > 0) {
                analytics.setUploadPeriod(upLoadPeriod);
            }
        }
        initCommonParams();

        // The thread is started before anything is posted to it. The first config fetch runs 2000
        // ms (2 s) after construction.
        workerThread = new DelayedHandlerThread("adInfoThread");
        workerThread.start();
        analytics.setEventUploader(this);
        workerThread.postDelayed(adInfoTask, 2000L);

        // Registers for preference changes, though onConfigChanged does nothing. It then restores
        // the upload switches saved by the last accepted adInfoTask run, so they apply before the
        // first fetch completes.
        PrefsStore.getInstance().addListener(this);
        analytics.setUploadToAmplitude(PrefsStore.getInstance().getBoolean("upload_to_amplitude_server"));
        analytics.setUploadToParallel(PrefsStore.getInstance().getBoolean("upload_to_parallel_server"));
    }


    public String getDeviceId() {
        return analytics.getDeviceId();
    }

    /**
     * Sends the same channel and version values that getCommonParams also adds to every event, and
     * does so on each call.
     */
    public void initCommonParams() {
        UserProperties params = new UserProperties();

        params.set("channel", "WDJ");
        params.set("version_name", "1.0.3219");
        params.set("version_code", 9);

        analytics.identify(params);
    }

    /**
     * 发送启动，安装等信息统计
     */
    public void reportDefaultDeviceInfo() {
        // Passes null, so only the built-in device properties are sent.
        reportDeviceInfo(null);
    }

    /**
     * Builds install and device properties and sends them in one identify call. First channel,
     * device id, android id, user dimension, fingerprint support and first use date go through
     * setOnce. Version and installer go through set and are refreshed on each call. Entries in
     * params are applied last with set, so a key in params replaces a built-in set value.
     */
    private void reportDeviceInfo(Map<String, String> params) {
        UserProperties omnitureData = new UserProperties();
        omnitureData.setOnce("channel", "WDJ");
        omnitureData.set("version_name", "1.0.3219");
        omnitureData.set("version_code", 9);

        String installer = context.getPackageManager().getInstallerPackageName(
                context.getPackageName());
        // getInstallerPackageName returns null when the installer is unknown, and null or empty
        // becomes the empty string.
        omnitureData.set("installer", TextUtils.isEmpty(installer) ? "" : installer);
        omnitureData.setOnce("first_channel", "WDJ");
        omnitureData.setOnce("device_id", analytics.getDeviceId());
        omnitureData.setOnce("android_id", DensityUtils.getAndroidId(context));
        omnitureData.setOnce("user_dimen", StatsReporter.getUserDimen(context));

        omnitureData.setOnce("support_fingerprint", SecurityCheck.isEnabled(context));

        Date now = new Date();
        // Formatted as yyyy-MM-dd in the device's default time zone.
        omnitureData.setOnce("first_use_date", new SimpleDateFormat("yyyy-MM-dd").format(now));

        if(params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                omnitureData.set(entry.getKey(), entry.getValue());
            }
        }

        analytics.identify(omnitureData);
    }

    @Override
    public void reportEvent(String eventId, Map<String, String> property) {
        // Common params go in first, so a key in property with the same name, such as
        // version_code, overrides the common value.
        Map<String, String> params = new HashMap<>();
        params.putAll(getCommonParams());
        params.putAll(property);

        analytics.logEvent(eventId, toJsonObject(params));
    }

    /**
     * Synchronized so records reach the tracker one at a time. A null record is dropped without a
     * log.
     */
    public synchronized void reportRecord(RecordInfo record) {
        if (record != null) {
            analytics.logRecord(record.getCategory(), record.toJson());
        }
    }

    @Override
    public String getAdInfoJson() {
        // the ads policy the app holds
        return PrefsStore.getInstance().getString("ad_policy_json");
    }

    /**
     * One-key JSON object. lastShowTime is 0 when the preference has never been written.
     */
    @Override
    public String getBannerInfoJson() {
        JSONObject banner = new JSONObject();
        banner.put("lastShowTime", PrefsStore.getInstance().getLong("emoticon_banner_ad_last_show_time", 0L));
        return banner.toJSONString();
    }

    @Override
    public String getSplashInfoJson() {
        JSONObject splash = new JSONObject();
        splash.put("splashUrl", PrefsStore.getInstance().getString("splash_url"));
        return splash.toJSONString();
    }

    @Override
    public String getAffReportUrl() {
        return ApiClient.getApiUrl(context, "affReport");
    }

    @Override
    public void onConfigChanged(PrefsStore.Value<?> config) {
    }

    /**
     * Runs on workerThread. Each run fetches the server config once, updates the upload switches
     * if the response is accepted, and always schedules the next run.
     */
    private Runnable adInfoTask = new Runnable() {

        @Override
        public void run() {
            try {
                ServerConfig.Request info = FeedbackApi.buildConfigRequest(DAApp.getInstance());
                ServerConfig.Response response = FeedbackApi.requestConfig(DAApp.getInstance(), info);
                // Only status 1 with a non-null uploadTargets is accepted. Anything else keeps the
                // current switches.
                if (response != null
                        && response.status == 1
                        && response.uploadTargets != null) {
                    // binarySearch needs a sorted array, which is why the in-place sort comes
                    // first. For example, [2, 1] sorts to [1, 2] and both switches turn on, while
                    // [2] turns on only the second switch and turns the first off.
                    Arrays.sort(response.uploadTargets);
                    boolean uploadToAmplitude = Arrays.binarySearch(response.uploadTargets, 1) >= 0;
                    boolean uploadToParallel = Arrays.binarySearch(response.uploadTargets, 2) >= 0;
                    analytics.setUploadToAmplitude(uploadToAmplitude);
                    analytics.setUploadToParallel(uploadToParallel);

                    // Saved so the constructor can restore these switches at the next start.
                    PrefsStore.getInstance().putBoolean("upload_to_amplitude_server", uploadToAmplitude);
                    PrefsStore.getInstance().putBoolean("upload_to_parallel_server", uploadToParallel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reached for any response, accepted or not, and after a failure. 43200000 ms is
                // 12 hours.
                workerThread.postDelayed(adInfoTask, 43200000L);
            }
        }
    };

    /**
     * Called by the tracker to upload a batch. The URL is looked up on first use and cached. If
     * the lookup gives an empty URL, null is returned and the lookup is tried again on the next
     * call.
     */
    @Override
    public Pair<Integer, String> sendEvents(final byte[] content) {
        if (TextUtils.isEmpty(eventsUrl)) {
            eventsUrl = ApiClient.getApiUrl(context, "events");
        }
        if (!TextUtils.isEmpty(eventsUrl)) {
            return postData(eventsUrl, content);
        }
        return null;
    }

    /**
     * 向服务器发送数据.
     *
     * @param url  服务器地址
     * @param data 数据
     * @return 返回的状态响应码, 如 HttpURLConnection.HTTP_OK
     */
    static public Pair<Integer, String> postData(final String url, final byte[] data) {
        // Returns null when url is empty or any exception is thrown. Otherwise it returns the
        // response code paired with the body decoded as UTF-8, or with the text "fail" when the
        // code is not 200 or the body is empty. The connection is disconnected in finally whenever
        // it was opened.
        HttpURLConnection urlConnection = null;
        try {
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            // trim removes surrounding whitespace before parsing. A malformed URL throws and ends
            // in the null return.
            URL urlObj = new URL(url.trim());
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            // For https the connection is an HttpsURLConnection, so the cast holds. It gets the
            // socket factory from NetworkConfig instead of the default one.
            if (TextUtils.equals("https", urlObj.getProtocol())) {
                SSLSocketFactory sslSocketFactory =
                        NetworkConfig.getInstance().createSslSocketFactory();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // Client clock in milliseconds, sent as a header with each post.
            urlConnection.addRequestProperty("LBE-ClientTime", System.currentTimeMillis() + "");
            // 10 s to connect, 30 s to read.
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(30 * 1000);

            // getOutputStream already opens the connection, so the connect() call after it has no
            // further effect.
            OutputStream out = urlConnection.getOutputStream();
            out.write(data);
            out.flush();
            out.close();

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Reads the whole body into memory in chunks of 1024 bytes.
                byte[] b = new byte[1024];
                int read;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream content = urlConnection.getInputStream();
                while ((read = content.read(b)) != -1) {
                    baos.write(b, 0, read);
                    baos.flush();
                }
                content.close();

                byte[] bytes = baos.toByteArray();
                baos.close();
                // An empty 200 body is reported as "fail" with code 200, so callers must check the
                // text as well as the code.
                if (bytes != null && bytes.length > 0) {
                    return new Pair<>(responseCode, new String(bytes, "UTF-8"));
                } else {
                    return new Pair<>(responseCode, "fail");
                }
            } else {
                return new Pair<>(responseCode, "fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
