/*
 * Checks the app's own signing certificate while it runs. The IntentService gets the SHA1 and MD5
 * signature hashes of its own package, joins them, takes a SHA256 digest of the result and
 * compares that with a value stored in string resources. On a mismatch it saves a flag in
 * PrefsStore, which isConditionAccessInvalid reads back, and opens CADialogActivity when
 * PackageUtils allows it. launchIfNeeded starts the check.
 */
package com.zenralix.sticker.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenralix.sticker.R;
import com.zenralix.sticker.ui.CADialogActivity;
import com.zenralix.sticker.utility.DigestUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;

import java.util.ArrayList;

public class ConditionAccessService extends IntentService {

	public ConditionAccessService() {
		super("CA_Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String keyHash = DigestUtils.getSignatureHash(getPackageName(), this, "SHA1");

		String md5Hash = DigestUtils.getSignatureHash(getPackageName(), this, "MD5");
		// If either hash can't be obtained, no comparison is made and the saved flag stays as it
		// was.
		if (keyHash != null && md5Hash != null) {
			// The SHA1 string comes first and the MD5 string second, so the stored resource value
			// must be built in the same order.
			String apk_hash = DigestUtils.digest(keyHash + md5Hash, "SHA256");
			if (!TextUtils.equals(apk_hash, getResources().getString(R.string.apk_hash))) {
				// The flag is only ever set to true here, and nothing in this class clears it.
				PrefsStore.getInstance().putBoolean("is_condition_access_invaild", true);

				showInvalidDialog();
			}
		}
	}

	public static boolean isConditionAccessInvalid() {
		return PrefsStore.getInstance().getBoolean("is_condition_access_invaild");
	}

	private void showInvalidDialog() {
		if (PackageUtils.canShowDialog(this)) {
			// NEW_TASK is needed because a service context has no task of its own to start the
			// activity in.
			Intent intent = new Intent(this, CADialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	public static void launchIfNeeded(Context context, ComponentName launch) {
		ArrayList<ComponentName> whiteList = new ArrayList<ComponentName>();
		// Starting the dialog activity must not start another check, and another dialog, so it is
		// the one exempt component.
		whiteList.add(new ComponentName(context, CADialogActivity.class));
		if (whiteList.contains(launch)) {
			return;
		}

		Intent intent = new Intent(context, ConditionAccessService.class);
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			return;
		}
	}
}
