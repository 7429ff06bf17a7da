/*
 * Decides whether an ad may be shown at a placement by combining the policy's enable flag with a
 * minimum interval since the last recorded show. recordShowTime stores the current time in
 * PrefsStore for placements 2 and 9, and canShow compares the clock against those stored times.
 * Other placement ids skip the interval check.
 */
package com.zenralix.sticker;

import com.zenralix.sticker.ads.placement.PlacementManager;
import com.zenralix.sticker.utility.PrefsStore;

import java.util.concurrent.TimeUnit;

/**
 * ad show gate controller
 */
public class AdShowGate {

	private PlacementManager.AdPolicy policy;
	private int placementId;

	public AdShowGate(PlacementManager.AdPolicy policy, int placementId) {
		this.policy = policy;
		this.placementId = placementId;
	}

	public void recordShowTime() {
		switch (placementId) {
			case 2:
				PrefsStore.getInstance().putLong("interstitial_ad_last_show_time", System.currentTimeMillis());
				break;
			case 9:
				PrefsStore.getInstance().putLong("emoticon_banner_ad_last_show_time", System.currentTimeMillis());
				break;
			default:
				break;
		}
	}

	private PlacementManager.PlacementPolicy currentPolicy() {
		return policy != null ? policy.getPlacementPolicy(placementId) : null;
	}

	/**
	 * The policy's interval is in minutes and becomes 0 when there is no placement policy.
	 */
	private long intervalMillis() {
		return currentPolicy() != null ? TimeUnit.MINUTES.toMillis(currentPolicy().getInterval()) : 0;
	}

	public boolean canShow() {
		// A missing or expired policy, or no entry for this placement, passes this check; only a
		// current policy that disables the placement blocks here.
		boolean pass = (policy == null || policy.isExpired() ||
			currentPolicy() == null || currentPolicy().isEnable());
		if (!pass) {
			return false;
		}
		switch (placementId) {
			case 2:
				// Example: with a 10-minute interval and the last show 4 minutes ago, 240000 is
				// not above 600000, so false. A time never recorded reads as 0 and passes. A null
				// placement policy returns false here even though it passed above.
				return currentPolicy() != null
					&& Math.abs(System.currentTimeMillis() -
					PrefsStore.getInstance().getLong("interstitial_ad_last_show_time", 0L)) > intervalMillis();

			case 9:
				return currentPolicy() != null
					&& Math.abs(System.currentTimeMillis() -
					PrefsStore.getInstance().getLong("emoticon_banner_ad_last_show_time", 0L)) > intervalMillis();

			default:
				return true;
		}
	}
}
