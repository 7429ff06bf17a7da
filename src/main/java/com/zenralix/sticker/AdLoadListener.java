/*
 * Callback for an ad load, receiving either the loaded ads or the failure.
 */
package com.zenralix.sticker;

import java.util.List;

public interface AdLoadListener {
	void onAdsLoaded(List<AdItem> ads);
	void onError(AdException adException);
}
