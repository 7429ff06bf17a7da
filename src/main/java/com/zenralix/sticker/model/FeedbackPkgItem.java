/*
 * Handles the log files of one package, found in that package's plugin directory, which
 * PluginHub.getPluginDirectory resolves when the object is built. It reports when the logs last
 * changed and packs the small log files into <package>.zip in the same folder. It can also return
 * that archive as a byte array or delete the folder's direct entries. captureLog registers a
 * callback with PluginHub for the current user and this package.
 */
package com.zenralix.sticker.model;

import android.content.pm.PackageInfo;

import com.zenralix.multidroid.service.PluginHub;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.utility.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedbackPkgItem {

	private String packageName;
	private PackageInfo packageInfo;
	private File logFolder;
	/**
	 * 200 * 1024 = 204800 bytes. The size check uses a strict less-than, so a file of exactly
	 * 204800 bytes is left out of the zip.
	 */
	private int MAX_LOG_FILE_SIZE = 200 * 1024; // excluding log file which larger than 200k
	private int BUFF_SIZE = 16 * 1024;

	public FeedbackPkgItem() {

	}

	/**
	 * Neither constructor runs for this subtype, so its package name, package info and log folder
	 * all stay null.
	 */
	public static class EmptyFeedbackPkgItem extends FeedbackPkgItem {
	}

	/**
	 * The package name is taken from packageInfo, so a null argument throws before the log folder
	 * is resolved.
	 */
	public FeedbackPkgItem(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
		this.packageName = packageInfo.packageName;
		this.logFolder = PluginHub.getPluginDirectory(DAApp.getInstance(), packageName);
	}

	public FeedbackPkgItem(String packageName) {
		this.packageName = packageName;
		this.logFolder = PluginHub.getPluginDirectory(DAApp.getInstance(), packageName);
	}

	public String getPackageName() {
		return packageName;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void captureLog(String log, PluginHub.ObserverHolder callback) {
		PluginHub.getInstance(DAApp.getInstance()).registerObserver(DAApp.getInstance().getUserId(), packageName, log, callback);
	}

	/**
	 * Returns -1 when the folder is missing or empty. It returns 0 when the folder holds only
	 * subdirectories, because only plain files count. Any earlier <package>.zip counts as well, so
	 * zipping the logs moves this time forward.
	 */
	public long getLastLogTime() {
		if (logFolder.exists()) {
			File[] files = logFolder.listFiles();
			if (files != null && files.length != 0) {
				long lastLogTime = 0;
				for (File file : files) {
					if (file.isFile()) {
						if (file.lastModified() > lastLogTime) {
							lastLogTime = file.lastModified();
						}
					}
				}
				return lastLogTime;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	public File getLogFolder() {
		return logFolder;
	}

	/**
	 * Returns null when there is nothing small enough to pack or when zipping fails. The zip is
	 * written inside the same folder, so a later call skips it when it lists the logs.
	 */
	public File zipLogFiles() {
		// Each call lists the folder again, so a new call picks up log files added since the last
		// call.
		if (logFolder.exists()) {
			File[] files = logFolder.listFiles();
			if (files != null && files.length != 0) {
				List<File> fileList = new ArrayList<>();
				for (File file : files) {
					// Example: a 150 KB file is added, a 250 KB file is skipped, and <package>.zip
					// is skipped so it is never packed into itself.
					if (file.isFile() && file.length() < MAX_LOG_FILE_SIZE && !file.getName().equals(packageName + ".zip")) {
						fileList.add(file);
					}
				}
				if (fileList.size() != 0) {
					File zipFile = new File(logFolder, packageName + ".zip");
					try {
						ZipUtils.zipFiles(fileList, zipFile);
						return zipFile;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Calls zipLogFiles each time, rewriting the archive before reading it. Returns null when
	 * nothing was zipped or when reading the archive fails.
	 */
	public byte[] readZipFileToBytes() {
		byte[] buffer = null;
		File zipFile = zipLogFiles();
		if (zipFile != null) {
			BufferedInputStream bufferedInputStream = null;
			try {
				// The output buffer starts at the archive's length, so a typical read fills it
				// without growing.
				ByteArrayOutputStream bos = new ByteArrayOutputStream((int)zipFile.length());

				byte[] readBuffer = new byte[BUFF_SIZE];
				bufferedInputStream = new BufferedInputStream(
						new FileInputStream(zipFile), BUFF_SIZE);
				for (int len; (len = bufferedInputStream.read(readBuffer)) != -1;) {
					bos.write(readBuffer, 0, len);
				}
				bos.flush();

				bufferedInputStream.close();
				buffer = bos.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bufferedInputStream != null) {
					try {
						bufferedInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return buffer;
	}

	/**
	 * Deletes every direct entry, including <package>.zip. File.delete does not remove a directory
	 * that still has contents, so a non-empty subdirectory stays in place.
	 */
	public void deleteLogFiles() {
		if (logFolder.exists()) {
			File[] files = logFolder.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}
}
