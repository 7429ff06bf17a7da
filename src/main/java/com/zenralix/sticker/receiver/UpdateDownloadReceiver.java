/*
 * Listens for DownloadManager's completion broadcast and decides whether the finished download is
 * the stored app update. It looks up the download's status, then reads the UpdateInfo JSON saved
 * under "self_update_info". When the download succeeded, the ids match and the download type is
 * Wi-Fi or mobile, it opens UpgradeDialogActivity. Nothing happens when PackageUtils.canUpdate
 * refuses.
 */
package com.zenralix.sticker.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenralix.sticker.model.UpdateInfo;
import com.zenralix.sticker.ui.upgrade.UpdateDownloader;
import com.zenralix.sticker.ui.upgrade.UpgradeDialogActivity;
import com.zenralix.sticker.utility.LogUtils;
import com.zenralix.sticker.utility.PackageUtils;
import com.zenralix.sticker.utility.PrefsStore;

public class UpdateDownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!PackageUtils.canUpdate(context)) {
			return;
		}
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			// A missing id gives -1, which queryDownloadInfo is expected to match to no download.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
					-1);
			UpdateInfo.DownloadInfo downloadInfo = UpdateDownloader.queryDownloadInfo(
					context, id);
			LogUtils.logInfo("UpdateDownloadReceiver", "ACTION_DOWNLOAD_COMPLETE-->ID:%d  downloadInfo:%s", id, downloadInfo);
			if (null != downloadInfo) {
				if (downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL) {
					String jsonString = PrefsStore.getInstance().getString("self_update_info");
					UpdateInfo updateInfo = UpdateInfo.parseJsonString(jsonString);
					LogUtils.logInfo("UpdateDownloadReceiver", "updateInfo:%s", updateInfo);
					// The id check ignores completions of unrelated downloads that share this
					// broadcast.
					if (null != updateInfo && updateInfo.getDownloadId() == id) {
						// DOWNLOAD_TYPE_NONE or any unknown value falls through with no dialog.
						switch (updateInfo.getDownloadType()) {
						case UpdateInfo.DOWNLOAD_TYPE_WIFI:
						case UpdateInfo.DOWNLOAD_TYPE_MOBILE:
							launchUpgradeDialog(context);
							break;
						}
					}
				}
			}
		}
	}

	private void launchUpgradeDialog(Context ctx) {
		Intent intent = new Intent(ctx, UpgradeDialogActivity.class);
		// A receiver's context is not an activity, so the activity must be started in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("update_action", 1);
		ctx.startActivity(intent);
	}
}
