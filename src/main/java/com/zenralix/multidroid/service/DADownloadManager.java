/*
 * Keeps the DownloadHelper passed in by PluginServiceClient and defines DownloadObserver. The
 * observer's private adapter extends DownloadHelper.DownloadListener and forwards each of its
 * three callbacks to the same-named public method, which does nothing unless a subclass overrides
 * it.
 */
package com.zenralix.multidroid.service;

import android.support.annotation.Keep;

import com.zenralix.doubleagent.service.DownloadHelper;

public class DADownloadManager {

	private DownloadHelper downloadService;

	DADownloadManager(DownloadHelper downloadService)
	{
		this.downloadService = downloadService;
	}

	/**
	 * Subclass this and override only the callbacks of interest; the rest stay no-ops.
	 */
	public static class DownloadObserver
	{
		@Keep
		private class DownloadObserverAdapter extends DownloadHelper.DownloadListener
		{

			@Override
			public void onDownloadEvent(int event, long downloadId, String originProcessName, String cloneProcessName)
			{
				DownloadObserver.this.onDownloadEvent(event, downloadId, originProcessName, cloneProcessName);
			}

			/**
			 * The varargs array is passed through as-is and may be empty.
			 */
			@Override
			public void onDownloadsChanged(long... downloadIds)
			{
				DownloadObserver.this.onDownloadsChanged(downloadIds);
			}

			@Override
			public void onDownloadComplete(long downloadId)
			{
				DownloadObserver.this.onDownloadComplete(downloadId);
			}
		}

		public void onDownloadEvent(int event, long downloadId, String originProcessName, String cloneProcessName)
		{
		}

		public void onDownloadsChanged(long... downloadIds)
		{
		}

		public void onDownloadComplete(long downloadId)
		{
		}
	}

}
