package com.zenralix.doubleagent;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.zenralix.doubleagent.config.LBELog;

import java.util.ArrayList;

public class InAppBillingProxy extends IInAppBillingService.Stub {
	public final static String INTERFACE_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	@Override
	public int consumePurchase(int i, String s, String s2) {
		LBELog.e("InAppBillingProxy : consumePurchase");
		return 0;
	}

	@Override
	public Bundle getBuyIntent(int i, String s, String s2, String s3, String s4) {
		LBELog.e("InAppBillingProxy : getBuyIntent");
		Bundle bundle = new Bundle();
		// A nonzero response code tells the caller no buy intent is available, so no purchase flow
		// starts.
		bundle.putInt("RESPONSE_CODE", 1);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int i, String s, String s2, String s3) {
		LBELog.e("InAppBillingProxy : getPurchases");
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public Bundle getSkuDetails(int i, String s, String s2, Bundle bundle) {
		LBELog.e("InAppBillingProxy : getSkuDetails");
		Bundle bundle2 = new Bundle();
		bundle2.putInt("RESPONSE_CODE", 0);
		bundle2.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return bundle2;
	}

	@Override
	public int isBillingSupported(int i, String s, String s2) {
		LBELog.e("InAppBillingProxy : isBillingSupported");
		// Returns 0 so callers treat billing as supported, even though every purchase is refused.
		return 0;
	}
}
