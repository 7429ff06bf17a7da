/*
 * Turns ad clicks and impressions into analytics events and records sent through StatsReporter. A
 * click also passes its record to AppInstallManager, so a later install of the package can be
 * matched to it. Every callback is synchronized on the reporter, so one instance reports one event
 * at a time.
 */
package com.zenralix.sticker;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenralix.sticker.install.AppInstallManager;
import com.zenralix.sticker.model.RecordInfo;

import java.util.Map;

/**
 * wrap all statistic series handlers
 */
public class AdEventReporter implements AdItem.AdListener {

	@Override
	public synchronized void onAdClicked(AdItem adItem) {
		RecordInfo recordInfo = StatsReporter.buildRecordInfo(adItem);
		Map<String, String> info = recordInfo.toHashMap();
		StatsReporter.addAppId(info, adItem.getSource());

		StatsReporter.sendEvent("event_click_app_for_download", info);
		StatsReporter.reportRecord(recordInfo);
		requestInstall(recordInfo, adItem);
	}

	/**
	 * 广告展示上报
	 */
	@Override
	public synchronized void onAdShown(AdItem item) {
		// reportGdtImpression runs on every call, but the event and record below are sent only
		// once per item: logShow defaults to true and is set false after the first report.
		if (item != null) {
			StatsReporter.reportGdtImpression(item);
			Bundle extras = item.getExtras();
			boolean logShow = extras.getBoolean("logShow", true);
			if (logShow) {
				int pageId = extras.getInt("pageId");
				String policyId = String.valueOf(extras.getInt("policyId"));
				String eventType = extras.getString("eventType");
				// Keys missing from the Bundle read as 0 or null, so an item without a createTime
				// gets timestamp 0.
				long createTime = extras.getLong("createTime");
				String baiduPlacementId = extras.getString("baiduPlacementId");
				String txPlacementId = extras.getString("txPlacementId");
				if (TextUtils.isEmpty(eventType)) {
					eventType = "1";
				}
				RecordInfo recordInfo = new RecordInfo.Builder().setPageId(String.valueOf(pageId)).setEffective(true)
						.setPolicyId(policyId).setPkgName(item.getPackageName())
						.setAdSource(String.valueOf(item.getSource())).setAdType(String.valueOf(item.getAdType().getTypeId()))
						.setEventType(eventType).setBdPlacementId(baiduPlacementId)
						.setTxPlacementId(txPlacementId).setTimeStamp(createTime).buildAdRecord();
				Map<String, String> info = recordInfo.toHashMap();
				StatsReporter.addAppId(info, item.getSource());

				StatsReporter.sendEvent("event_ad_show_app", info);
				StatsReporter.reportRecord(recordInfo);
				extras.putBoolean("logShow", false);
			}
		}
	}

	private synchronized void requestInstall(RecordInfo recordInfo, AdItem item) {
		String packageName = item.getPackageName();
		// Only items with a non-empty package name are recorded for install matching; the ad's
		// title is passed as the source field.
		if (!TextUtils.isEmpty(packageName)) {
			int userId = DAApp.getInstance().getUserId();
			String placementId = item.getPlacementId();
			String adSource = item.getTitle();
			AppInstallManager.getInstance().recordInstall(userId, packageName, placementId, adSource, recordInfo);
		}
	}
}
