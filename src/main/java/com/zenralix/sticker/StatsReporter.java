/*
 * Builds analytics events as string maps and hands each to one shared static TrackerDispatcher
 * through onEvent, usually after addCommonProperties has added the channel, version, segment and a
 * 0-99 user bucket. Record-style events are instead built as RecordInfo objects and sent through
 * reportRecord to ReportManager, and a few methods send both a dispatcher event and a record. The
 * user bucket comes from getUserDimen, which hashes the device id or a random id persisted in
 * PrefsStore. Many methods read DAApp.getInstance(), so the application object has to exist before
 * they run. init first sets up the dispatcher and then sends the build-config event between an
 * onResume and onPause pair.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.sticker.ads.placement.PlacementManager;
import com.zenralix.sticker.install.AppInstallManager;
import com.zenralix.sticker.model.RecordInfo;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;
import com.zenralix.sticker.utility.ViewUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 集中统计上报接口
public class StatsReporter {
    /**
     * The single dispatcher behind every method here, created when the class loads and shared by
     * all callers.
     */
    private static final TrackerDispatcher reporter = new TrackerDispatcher();

    private static TrackerDispatcher getReporter() {
        return reporter;
    }

    /**
     * The dispatcher is initialised before any other call on it, and the build-config event is
     * sent only after onResume, with onPause closing the window straight afterwards.
     */
    public static void init(Context context) {
        reporter.init(context, 4);
        getReporter().onResume(context);
        reportBuildConfig(context);
        getReporter().onPause(context);
    }

    /**
     * Only calls onResume; each call is meant to be matched by a later reportStop, the same
     * pairing init uses around its own event.
     */
    public static void reportStart(Context context) {
        getReporter().onResume(context);
    }

    public static void reportStop(Context context) {
        getReporter().onPause(context);
    }

    /**
     * Sends an event that carries nothing but the common properties; the caller's eventId is
     * passed through unchanged.
     */
    public static void reportEvent(final String eventId) {
        Map<String, String> eventProperties = new HashMap<>(4);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * Forwards the caller's map as given, without common properties, so the caller decides every
     * key that is sent.
     */
    public static void sendEvent(final String eventId, Map<String, String> properties) {
        getReporter().onEvent(eventId, properties);
    }

    /**
     * Uses a fixed event id, and the caller's action becomes the "action" property.
     */
    public static void reportTipEvent(String action) {
        Map<String, String> eventProperties = new HashMap<>(6);
        eventProperties.put("action", action);
        addCommonProperties(eventProperties);
        getReporter().onEvent("event_pendant_tip", eventProperties);
    }

    // 根据设备标识计算 0-99 的用户分组
    public static int getUserDimen(Context context) {
        // Tries sources in order: device id first, then the stored random id, then a freshly
        // generated one, so the bucket only changes if the device id becomes available or the
        // prefs are cleared.
        String id = DensityUtils.getDeviceId(context);
        if (TextUtils.isEmpty(id)) {
            id = PrefsStore.getInstance().getString("com.zenralix.sticker.random_id");
            if (TextUtils.isEmpty(id)) {
                // With no device id, 130 random bits are written in base 32, at most 26
                // characters. The result is stored under this key in the app's prefs so later calls
                // reuse it and the bucket stays the same across runs.
                id = new BigInteger(130, new SecureRandom()).toString(32);
                PrefsStore.getInstance().putString("com.zenralix.sticker.random_id", id);
            }
        }
        // The hash can be negative, so abs is applied before the modulo; for example a hash of
        // -1234 gives 1234 and then bucket 34.
        return Math.abs(id.hashCode()) % 100;
    }

    /**
     * Keys are written with put, so any value the caller stored earlier under these four keys is
     * replaced. A caller that needs its own value for one of them has to add it after this call,
     * as reportSplashAdEntry and report do with their extra maps.
     */
    public static void addCommonProperties(Map<String, String> properties) {
        properties.put("channel", "WDJ");
        properties.put("version_name", "1.0.3219");
        // The segment is the version name followed by the channel, giving "1.0.3219WDJ".
        properties.put("segmentId", "1.0.3219WDJ");
        // Reads the device id through the application instance, so this needs the app to be
        // created before any report.
        properties.put("user_dimen",
                String.valueOf(StatsReporter.getUserDimen(DAApp.getInstance())));
    }
    /**
     * Sends the flavor and version code together with the common properties; init is the caller
     * that wraps this in a resume/pause pair.
     */
    public static void reportBuildConfig(Context context) {
        Map<String, String> properties = new HashMap<>(8);
        properties.put("flavor", "WDJ");
        properties.put("version_code", String.valueOf(9));
        addCommonProperties(properties);
        getReporter().onEvent("report_build_config", properties);
    }

    /**
     * Sends only the common properties under the launch event id.
     */
    public static void reportLaunchApplication() {
        String eventId = "event_launch_application";
        Map<String, String> eventProperties = new HashMap<>(4);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * A null or empty list sends nothing. Otherwise one event is sent for each listed package that
     * PackageUtils can resolve; packages it can't resolve are skipped without any event.
     */
    public static void reportThirdPartyCrash(List<String> packageNames) {
        if (packageNames == null || packageNames.size() == 0) {
            return;
        }
        String eventId = "event_third_party_app_crash";
        // The app's own package info is looked up once, before the loop, and reused for every
        // package's event.
        PackageInfo packageInfo = PackageUtils.getPackageInfo(DAApp.getInstance(), DAApp.getInstance().getPackageName(), 0);
        String apiLv = String.valueOf(Build.VERSION.SDK_INT);
        for (String packageName : packageNames) {
            PackageInfo pkgInfo = PackageUtils.getPackageInfo(DAApp.getInstance(), packageName, 0);
            if (pkgInfo != null) {
                Map<String, String> eventProperties = new HashMap<>(14);
                eventProperties.put("packageName", packageName);
                CharSequence pkgLabel = PackageUtils.getApplicationLabel(pkgInfo);
                // A missing label is stored as a null value rather than leaving the key out.
                eventProperties.put("packageLabel", pkgLabel != null ? pkgLabel.toString() : null);
                eventProperties.put("packageVersion", pkgInfo.versionName);
                eventProperties.put("deviceBrand", Build.BRAND);
                eventProperties.put("deviceModel", Build.MODEL);
                eventProperties.put("deviceFingerprint", Build.FINGERPRINT);
                eventProperties.put("deviceVersion", Build.VERSION.RELEASE);
                eventProperties.put("deviceAPILevel", apiLv);
                eventProperties.put("version_name", packageInfo.versionName);
                addCommonProperties(eventProperties);
                getReporter().onEvent(eventId, eventProperties);
            }
        }
    }

    /**
     * All four values are passed through as given; the cost time is already a string and isn't
     * parsed here.
     */
    public static void reportPackageLaunchCostTime(final String packageName, final String packageLabel, final String packageLabelVersion, final String time) {
        String eventId = "event_package_launch_cost_time";
        HashMap<String, String> eventProperties = new HashMap<>(8);
        eventProperties.put("packageName", packageName);
        eventProperties.put("packageLabel", packageLabel);
        eventProperties.put("packageVersion", packageLabelVersion);
        eventProperties.put("costTime", time);
        StatsReporter.addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * The launch entrance is stored under the "installer" key.
     */
    public static void reportLaunchPsApp(final String packageName, final String launchEntrance) {
        String eventId = "event_launch_ps_app";
        Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put("packageName", packageName);
        eventProperties.put("installer", launchEntrance);
        StatsReporter.addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * A null record is ignored; records bypass the dispatcher and go to ReportManager built on the
     * application context.
     */
    public static void reportRecord(RecordInfo recordInfo) {
        if (null != recordInfo) {
            ReportManager.getInstance(DAApp.getInstance())
                    .reportRecord(recordInfo);
        }
    }

    /**
     * The three ids are stored under separate keys even when some of them are null.
     */
    public static void reportCollectionClickDelete(final String eventId_emotion, String eventId_theme, String eventId_topic) {
        String eventId = "event_collection_click_delete";
        Map<String, String> properties = new HashMap<>();
        properties.put("event_key_collection_click_delete_emotion_id", eventId_emotion);
        properties.put("event_key_collection_click_delete_theme_id", eventId_theme);
        properties.put("event_key_collection_click_delete_topic_id", eventId_topic);
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The count arrives as a string and is sent without conversion.
     */
    public static void reportCollectionCount(final String collectionCount) {
        String eventId = "event_collection_count";
        Map<String, String> properties = new HashMap<>();
        properties.put("event_key_collection_count", collectionCount);
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The module id is stored under the topic-id key.
     */
    public static void reportSquareTheme(final String themeId, final String moduleId) {
        String eventId = "event_square_theme";
        Map<String, String> properties = new HashMap<>();
        properties.put("event_key_click_theme_id", themeId);
        properties.put("event_key_click_topic_id", moduleId);
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }
    /**
     * Same keys as reportSquareTheme, only the event id differs.
     */
    public static void reportSquareBannerThemeClick(final String themeId, final String moduleId) {
        String eventId = "event_square_banner_theme_click";
        Map<String, String> properties = new HashMap<>();
        properties.put("event_key_click_theme_id", themeId);
        properties.put("event_key_click_topic_id", moduleId);
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The time is sent as a decimal string of the given long.
     */
    public static void reportSquareLoginAndShow(long time) {
        String eventId = "event_square_login_and_show";
        Map<String, String> properties = new HashMap<>();
        properties.put("requestTime", String.valueOf(time));
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * Shares its event id with reportPopEmoticonUncollection and differs only by the "status" key;
     * String.valueOf turns a null argument into the text "null".
     */
    public static void reportPopEmoticon(String emoticonActiviteCount) {
        String eventId = "event_pop_emoction";
        Map<String, String> properties = new HashMap<>();
        properties.put("status", String.valueOf(emoticonActiviteCount));
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }
    /**
     * Same event id as reportPopEmoticon, but the value goes under the "uncollection" key.
     */
    public static void reportPopEmoticonUncollection(String noDoTwoComplete) {
        String eventId = "event_pop_emoction";
        Map<String, String> properties = new HashMap<>();
        properties.put("uncollection", String.valueOf(noDoTwoComplete));
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The value goes under "action", and a null argument is sent as the text "null".
     */
    public static void reportThemeDetail(String isClick) {
        String eventId = "event_theme_detail";
        Map<String, String> properties = new HashMap<>();
        properties.put("action", String.valueOf(isClick));
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The share name is added only when non-empty, while the other four keys are always present,
     * even when their values are null.
     */
    public static void reportShare(String topicID, String themeID, String packageName, String result, String shareName) {
        String eventId = "event_theme_detail_share";
        Map<String, String> properties = new HashMap<>();
        if (!TextUtils.isEmpty(shareName)) {
            properties.put("event_key_click_share_name", shareName);
        }
        properties.put("event_key_click_theme_id", themeID);
        properties.put("event_key_click_topic_id", topicID);
        properties.put("event_key_click_share_package_name", packageName);
        properties.put("event_key_click_share_result", result);
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The value goes under "status" and is sent as given, as text.
     */
    public static void reportUnCollectionTheme(String isFailed) {
        String eventId = "event_un_collection_theme";
        Map<String, String> properties = new HashMap<>();
        properties.put("status", String.valueOf(isFailed));
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * Same fields as the launch cost event, but the time is stored under "showTime".
     */
    public static void reportUsage(final String packageName, final String packageLabel, final String packageLabelVersion, final String time) {
        String eventId = "event_show_launch_middle_page";
        Map<String, String> eventProperties = new HashMap<>(8);
        eventProperties.put("packageName", packageName);
        eventProperties.put("packageLabel", packageLabel);
        eventProperties.put("packageVersion", packageLabelVersion);
        eventProperties.put("showTime", time);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * The running flag becomes the text "true" or "false".
     */
    public static void reportLaunch(final String packageName, final String packageLabel, final String packageLabelVersion, final boolean isRunning, final String launchSource) {
        String eventId = "event_launch_package";
        Map<String, String> eventProperties = new HashMap<>(9);
        eventProperties.put("packageName", packageName);
        eventProperties.put("packageLabel", packageLabel);
        eventProperties.put("packageVersion", packageLabelVersion);
        eventProperties.put("launchSource", launchSource);
        eventProperties.put("isRunning", isRunning ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * Builds one record with the event time, an estimated boot time, a charge level and whether
     * two packages are installed, then sends it with reportRecord. Any exception, such as a null
     * battery intent, ends the method with nothing sent.
     */
    public static void reportBatteryAndApps(Context context){
        try {
            long current = System.currentTimeMillis();
            RecordInfo.Builder builder = new RecordInfo.Builder().setEventTime(String.valueOf(current));
            // Wall-clock time minus the milliseconds since boot gives the boot moment; for example
            // a current time of 1,000,000 with 400,000 elapsed gives 600,000.
            builder.setFirstBoot(String.valueOf(current - SystemClock.elapsedRealtime()));
            // Registering a null receiver registers nothing and just returns the last sticky
            // battery broadcast.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            // The level is read only while the status is charging or full; otherwise 0 is sent,
            // and -1 if the level extra is absent.
            int bqr = 0;
            if (isCharging) {
                bqr = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
            PackageInfo packageInfoQQ = PackageUtils.getPackageInfo(context, "com.tencent.mobileqq", 0);
            PackageInfo packageInfoWeixin = PackageUtils.getPackageInfo(context, "com.tencent.mm", 0);
            // Each install flag is 1 when package info was found and 0 when the lookup returned
            // null.
            builder.setBqr(String.valueOf(bqr))
                    .setEventType(String.valueOf(LevelConstants.LEVEL_ZERO))
                    .setQQ(String.valueOf(packageInfoQQ == null ? 0 : 1))
                    .setWeixin(String.valueOf(packageInfoWeixin == null ? 0 : 1));
            reportRecord(builder.buildAdRecord());
        } catch (Exception ex) {

        }
    }
    /**
     * The common properties are added first and the caller's map last, so entries in map can
     * replace both the common keys and "value".
     */
    public static void reportSplashAdEntry(final int adSource, Map<String, String> map) {
        String eventId = "event_splash_ad_entry";
        Map<String, String> properties = new HashMap<>();
        addCommonProperties(properties);
        properties.put("value", String.valueOf(adSource));
        if (null != map) {
            properties.putAll(map);
        }
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The flavor, version code and version name are set here, and addCommonProperties then writes
     * the same version name again along with the rest.
     */
    public static void reportUserVersionUpgrade(Context context, int oldVersion) {
        String eventId = "event_user_version_upgrade";
        Map<String, String> properties = new HashMap<>(8);
        properties.put("old_version", String.valueOf(oldVersion));
        properties.put("flavor", "WDJ");
        properties.put("version_code", String.valueOf(9));
        properties.put("version_name", "1.0.3219");
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }

    /**
     * Sends no common properties. The running flag is reported as "packageAddResult" and the
     * launch source as "addSource". Each call also sends an install record through
     * reportInstallToSystem, so one call produces both a dispatcher event and a record.
     */
    public static void reportConfirmAddApp(final String packageName, final String packageLabel, final String packageLabelVersion, final boolean isRunning, final String launchSource, final String installType, boolean isGuide) {
        String eventId = "event_confirm_add_app";
        Map<String, String> eventProperties = new HashMap<>(10);
        eventProperties.put("packageName", packageName);
        eventProperties.put("packageLabel", packageLabel);
        eventProperties.put("packageVersion", packageLabelVersion);
        eventProperties.put("addSource", launchSource);
        eventProperties.put("isGuide", isGuide ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        eventProperties.put("packageAddResult", isRunning ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        eventProperties.put("installType", installType);
        getReporter().onEvent(eventId, eventProperties);
        reportInstallToSystem(packageName);
    }

    /**
     * Carries the package name, label and version plus the common properties.
     */
    public static void reportShortcutCreated(final String packageName, final String packageLabel, final String packageLabelVersion) {
        String eventId = "event_create_single_app_shortcut";
        HashMap<String, String> eventProperties = new HashMap<>(7);
        eventProperties.put("packageName", packageName);
        eventProperties.put("packageLabel", packageLabel);
        eventProperties.put("packageVersion", packageLabelVersion);
        StatsReporter.addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }


    /**
     * Common properties are added first; the device fields use other keys, so nothing is replaced.
     */
    public static void reportDeviceX86() {
        String eventId = "event_detected_x86_device";
        Map<String, String> properties = new HashMap<>(12);
        StatsReporter.addCommonProperties(properties);
        properties.put("deviceBrand", Build.BRAND);
        properties.put("deviceModel", Build.MODEL);
        properties.put("deviceProduct", Build.PRODUCT);
        properties.put("deviceManufacturer", Build.MANUFACTURER);
        properties.put("deviceFingerprint", Build.FINGERPRINT);
        properties.put("deviceVersion", Build.VERSION.RELEASE);
        properties.put("deviceAPILevel", String.valueOf(Build.VERSION.SDK_INT));
        properties.put("deviceType", Build.TYPE);
        // SUPPORTED_ABIS exists only from Lollipop on; older systems report the two legacy ABI
        // fields instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            properties.put("deviceSupportedABIs", ViewUtils.joinArray(Build.SUPPORTED_ABIS));
        } else {
            properties.put("deviceSupportedABIs", ViewUtils.joinArray(new String[]{Build.CPU_ABI, Build.CPU_ABI2}));
        }
        getReporter().onEvent(eventId, properties);
    }

    /**
     * The source package goes under "packageName" and the target activity under "activity",
     * alongside the emoji, theme and topic ids.
     */
    public static void reportShareEmojiClickApp(final String from, final String to, final String eventId_emotion, final String eventId_theme, final String eventId_topic, final String target, final String sourceId) {
        String eventId = "event_share_emoji_click_app";
        HashMap<String, String> eventProperties = new HashMap<>(8);
        eventProperties.put("packageName", from);
        eventProperties.put("activity", to);
        eventProperties.put("destination", target);
        eventProperties.put("source_id", sourceId);
        eventProperties.put("event_key_click_emotion_id", eventId_emotion);
        eventProperties.put("event_key_click_theme_id", eventId_theme);
        eventProperties.put("event_key_click_topic_id", eventId_topic);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * The share source is stored under "share_source".
     */
    public static void reportShareNoShare(String from) {
        String eventId = "event_share_no_share";
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("share_source", from);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * Sends only the source package and its destination along with the common properties.
     */
    public static void reportShareClickApp(String from, String target) {
        String eventId = "event_share_click_app";
        HashMap<String, String> eventProperties = new HashMap<>(8);
        eventProperties.put("packageName", from);
        eventProperties.put("destination", target);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * Carries the emoji, theme and topic ids plus the source id.
     */
    public static void reportShareEmojiSave(final String eventId_emotion, final String eventId_theme, final String eventId_topic, final String sourceId) {
        String eventId = "event_share_emoji_save";
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("event_key_click_emotion_id", eventId_emotion);
        eventProperties.put("event_key_click_theme_id", eventId_theme);
        eventProperties.put("event_key_click_topic_id", eventId_topic);
        eventProperties.put("source_id", sourceId);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }


    /**
     * Same keys as the save event, plus the "favorite" value.
     */
    public static void reportShareEmojiFavorite(final String eventId_emotion, final String eventId_theme, final String eventId_topic, final String sourceId, final String favorite) {
        String eventId = "event_share_emoji_favortie";
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("event_key_click_emotion_id", eventId_emotion);
        eventProperties.put("event_key_click_theme_id", eventId_theme);
        eventProperties.put("event_key_click_topic_id", eventId_topic);
        eventProperties.put("source_id", sourceId);
        eventProperties.put("favorite", favorite);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }


    /**
     * Builds a record with event type "20", the current time and the package name, and sends it
     * through reportRecord, not the dispatcher.
     */
    public static void reportInstallToSystem(String packageName) {
        RecordInfo.Builder builder = new RecordInfo.Builder();
        builder.setEventTime(String.valueOf(System.currentTimeMillis()))
                .setPkgName(packageName).setEventType("20");
        reportRecord(builder.buildAdRecord());
    }

    /**
     * 插屏广告点击率
     */
    public static void reportInsetAdClick(String source, String packageName, int adType) {
        // Common properties are added first, then the click source, package name and ad type as a
        // decimal string.
        Map<String, String> map = new HashMap<>();
        addCommonProperties(map);
        map.put("click_source", source);
        map.put("packageName", packageName);
        map.put("adType", String.valueOf(adType));
        getReporter().onEvent("event_click_inset_ad", map);
    }

    /**
     * 插屏广告跳过按钮点击情况统计
     */
    public static void reportInsetAdSkip(String packageName, int adType, String skipMethod) {
        // Same shape as the click event, with the skip method added.
        Map<String, String> map = new HashMap<>();
        addCommonProperties(map);
        map.put("packageName", packageName);
        map.put("adType", String.valueOf(adType));
        map.put("skip_method", skipMethod);
        getReporter().onEvent("event_click_skip_inset_ad", map);
    }

    /**
     * 更新并上报安装记录
     */
    public static void reportPackageEvent(String eventType, String packageName) {
        // The stored record is looked up by the current user id and the package name.
        RecordInfo recordInfo = AppInstallManager.getInstance().queryRecordInfo(DAApp.getInstance().getUserId(), packageName);
        if (null != recordInfo) {
            // An existing record is updated in place with the new type and the current time before
            // it is re-sent.
            recordInfo.setEventType(eventType);
            recordInfo.setEventTime(String.valueOf(System.currentTimeMillis()));
            reportRecord(recordInfo);
            Map<String, String> eventProperties = new HashMap<>();
            eventProperties.putAll(recordInfo.toHashMap());
            // TextUtils.equals tolerates null, and only type "5" also produces a dispatcher event
            // built from the record's fields.
            if (TextUtils.equals(eventType, "5")){
                getReporter().onEvent("event_ad_success_install_to_system", eventProperties);
            }
        } else {
            // With no stored record, a fresh record with type "21" is sent; it has no event time
            // set.
            recordInfo = new RecordInfo.Builder().setEventType("21")
                    .setPkgName(packageName).setAdType(String.valueOf(LevelConstants.LEVEL_ONE)).buildAdRecord();
            reportRecord(recordInfo);
        }
    }

    /**
     * 广告添加上报
     */
    public static void reportInstall(String packageName, boolean isRunning, String installType) {
        // Without stored extras for this user and package nothing is reported at all.
        JSONObject extras = AppInstallManager.getInstance().queryExtras(DAApp.getInstance().getUserId(), packageName);
        if (null != extras) {
            String packageLabel = extras.getString("appName");
            String packageVersion = extras.getString("versionName");
            // A missing isGuide entry reads as false.
            boolean isGuide = extras.getBooleanValue("isGuide");
            String addSource = extras.getString("addSource");
            reportConfirmAddApp(packageName, packageLabel, packageVersion, isRunning, addSource, installType, isGuide);
        }
    }

    /**
     * 显示微信公众号引导上报
     */
    public static void reportSourceShown(String source) {
        // The caller's source is stored under "launchSource" after the common properties.
        Map<String, String> map = new HashMap<>();
        addCommonProperties(map);
        map.put("launchSource", source);
        getReporter().onEvent("event_show_wechat_official_accounts", map);
    }

    /**
     * Same shape as reportSourceShown; only the event id differs.
     */
    public static void reportDialogNegative(String source) {
        Map<String, String> map = new HashMap<>();
        addCommonProperties(map);
        map.put("launchSource", source);
        getReporter().onEvent("event_on_cancel_qrdialog", map);
    }

    /**
     * Same shape as reportSourceShown, sent under the confirm event id.
     */
    public static void reportDialogPositive(String source) {
        Map<String, String> map = new HashMap<>();
        addCommonProperties(map);
        map.put("launchSource", source);
        getReporter().onEvent("event_on_confirm_qrdialog", map);
    }

    /**
     * Same shape as reportSourceShown, sent under the button-click event id.
     */
    public static void reportSourceClicked(String source) {
        Map<String, String> map = new HashMap<>();
        addCommonProperties(map);
        map.put("launchSource", source);
        getReporter().onEvent("event_on_click_button_qrdialog", map);
    }

    /**
     * Same shape as reportSourceShown, sent under the back-pressed event id.
     */
    public static void reportDialogBack(String source) {
        Map<String, String> map = new HashMap<>();
        addCommonProperties(map);
        map.put("launchSource", source);
        getReporter().onEvent("event_on_back_pressed_qrdialog", map);
    }

    /**
     * Sends only the common properties; the three methods that follow do the same under their own
     * event ids.
     */
    public static void reportShowHomeWechatGuide() {
        HashMap<String, String> properties = new HashMap<>();
        addCommonProperties(properties);
        StatsReporter.getReporter().onEvent("event_show_home_wechat_guide_dialog", properties);
    }


    public static void reportCloseHomeWechatGuide() {
        HashMap<String, String> properties = new HashMap<>();
        addCommonProperties(properties);
        StatsReporter.getReporter().onEvent("event_click_close_home_wechat_guide_dialog", properties);
    }


    public static void reportBackHomeWechatGuide() {
        HashMap<String, String> properties = new HashMap<>();
        addCommonProperties(properties);
        StatsReporter.getReporter().onEvent("event_on_back_pressed_home_wechat_guide_dialog", properties);
    }

    public static void reportClickHomeWechatGuide() {
        HashMap<String, String> properties = new HashMap<>();
        addCommonProperties(properties);
        StatsReporter.getReporter().onEvent("event_click_button_home_wechat_guide_dialog", properties);
    }

    /**
     * Returns null for a null item, otherwise a record built from the item's extras bundle.
     * Missing int and long extras read as 0, so for example an absent policyId is sent as "0".
     */
    public static RecordInfo buildRecordInfo(AdItem adItem) {
        if (adItem == null) {
            return null;
        } else {
            Bundle extras = adItem.getExtras();
            String pagePolicyId = String.valueOf(extras.getInt("policyId"));
            String pageId = String.valueOf(extras.getInt("pageId"));
            long createTime = extras.getLong("createTime");
            int fromPageId = extras.getInt("fromPageId");
            String eventType = extras.getString("eventType");
            String bdPlacementId = extras.getString("baiduPlacementId");
            String txPlacementId = extras.getString("txPlacementId");
            // An empty or missing event type falls back to "2".
            eventType = TextUtils.isEmpty(eventType) ? "2" : eventType;
            RecordInfo.Builder builder = new RecordInfo.Builder();
            builder.setPolicyId(pagePolicyId).setPageId(String.valueOf(pageId))
                    .setAdSource(String.valueOf(adItem.getSource())).setEventType(eventType)
                    .setPkgName(adItem.getPackageName()).setTimeStamp(createTime)
                    .setBdPlacementId(bdPlacementId).setTxPlacementId(txPlacementId)
                    .setFromPageId(String.valueOf(fromPageId));
            // The ad type is taken from the item's type object as its numeric id.
            builder.setAdType(String.valueOf(adItem.getAdType().getTypeId()));
            return builder.buildAdRecord();
        }
    }

    /**
     * gdt广告加载结果上报
     */
    public static void reportGdtAdLoaded(boolean result, Map<String, String> map) {
        // The result flag and app id are put after the caller's map, so they replace any entries
        // with the same keys. Source 6 takes the gdt branch of addAppId.
        Map<String, String> properties = new HashMap<>();
        addCommonProperties(properties);
        if (null != map) {
            properties.putAll(map);
        }
        properties.put("result", String.valueOf(result));
        addAppId(properties, 6);
        getReporter().onEvent("event_gdt_ad_loaded", properties);
    }

    // 5 为百度来源，其余按 gdt 处理
    public static void addAppId(Map<String, String> properties, int source) {
        // Any source other than 5 stores a gdt app id. When the placement policy is null the key
        // is still written, with a null value.
        if (source == 5) {
            properties.put("baidu_app_id", PlacementManager.getInstance(DAApp.getInstance()).getPolicy() != null ? PlacementManager.getInstance(DAApp.getInstance()).getPolicy().getBdAppId() : null);
        } else {
            properties.put("gdt_app_id", PlacementManager.getInstance(DAApp.getInstance()).getPolicy() != null ? PlacementManager.getInstance(DAApp.getInstance()).getPolicy().getTxAppId() : null);
        }
    }

    /**
     * The flag is sent as "1" or "0", under whatever event id the caller passes.
     */
    public static void reportEnable(String eventId, boolean isOpen) {
        Map<String, String> eventProperties = new HashMap<>(8);
        eventProperties.put("enable", isOpen ? "1" : "0");
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventId, eventProperties);
    }

    /**
     * The eventType argument is used directly as the event id.
     */
    public static void reportLaunchSource(String eventType, String launchSource) {
        Map<String, String> eventProperties = new HashMap<>(8);
        eventProperties.put("launchSource", launchSource);
        addCommonProperties(eventProperties);
        getReporter().onEvent(eventType, eventProperties);
    }


    /**
     * 广告信息加载上报
     */
    public static void report(boolean loadResult, Map<String, String> map) {
        // The load result is put before the caller's map, so the map can replace it and the common
        // keys.
        Map<String, String> properties = new HashMap<>();
        addCommonProperties(properties);
        properties.put("loadResult", String.valueOf(loadResult));
        if (null != map) {
            properties.putAll(map);
        }
        getReporter().onEvent("event_ad_info_load", properties);
    }

    /**
     * 广告展示上报
     */
    public static void reportGdtImpression(AdItem adItem) {
        // A null item is ignored, and any exception inside, such as a null extras bundle, drops
        // the event silently. The record's fields become the event properties, and the app id is
        // chosen from the item's source.
        if (null != adItem) {
            try {
                Bundle extras = adItem.getExtras();
                String pageId = String.valueOf(extras.getInt("pageId"));
                RecordInfo.Builder builder = new RecordInfo.Builder().setPageId(String.valueOf(pageId));
                long createTime = extras.getLong("createTime");
                // The interval measures how long the ad waited since it was created. A missing
                // createTime reads as 0, which makes the interval very large.
                long interval = System.currentTimeMillis() - createTime;
                long cost = extras.getLong("loadedTime");
                String txPlacementId = extras.getString("txPlacementId");
                builder.setTimeStamp(createTime);
                // The load cost is included only when a positive loadedTime was stored.
                if (cost > 0) {
                    builder.setTimeCost(String.valueOf(cost));
                }
                // For example a createTime of 10,000 and a current time of 17,000 give an interval
                // of 7,000, which is over 5,000 ms, so the cache time is recorded and the event
                // type below becomes "63".
                if (interval > DateUtils.SECOND_IN_MILLIS * 5) {
                    builder.setTimeInCache(String.valueOf(interval));
                }
                String eventType  = "";
                // Uses the same 5-second threshold as the cache-time check, so type "62" and a
                // cache time never appear together.
                if (interval <= DateUtils.SECOND_IN_MILLIS * 5) {
                    eventType = "62";
                } else {
                    eventType = "63";
                }
                Map<String, String> param = builder.setEventType(eventType).setTxPlacementId(txPlacementId).buildAdRecord().toHashMap();
                addAppId(param, adItem.getSource());
                getReporter().onEvent("event_ad_gdt_impression", param);
            } catch (Exception e) {

            }
        }
    }

    /**
     * The value goes under "status" and is sent as given, as text.
     */
    public static void reportSuspendedWindow(String floatIconIsDismissed) {
        String eventId = "event_float_suspended_emoticon";
        Map<String, String> properties = new HashMap<>();
        properties.put("status", String.valueOf(floatIconIsDismissed));
        addCommonProperties(properties);
        getReporter().onEvent(eventId, properties);
    }
 }
