package com.zenralix.sticker.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Returns null when storage isn't mounted, the file is missing, or reading fails.
	 */
	public static byte[] readExternalFile(String fileName) {
		byte[] result = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			FileInputStream fins = null;
			try {
				File file = new File(Environment.getExternalStorageDirectory(), fileName);
				if (!file.exists()) {
					return result;
				}
				fins = new FileInputStream(file);
				result = StreamUtils.readBytes(fins);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fins != null) {
					StreamUtils.closeStreamQuietly(fins);
				}
			}
		}
		return result;
	}

	/**
	 * Any existing target is deleted first. A File for dstPath is returned even when the source is
	 * missing, and then it won't exist.
	 */
	public static File copyFile(String srcPath, String dstPath) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			File dstFile = new File(dstPath);
			if (dstFile.exists()) {
				dstFile.delete();
			}
			File srcFile = new File(srcPath);
			if (srcFile.exists()) {
				in = new FileInputStream(srcPath);
				out = new FileOutputStream(dstPath);

				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(in);
			StreamUtils.closeQuietly(out);
		}
		return new File(dstPath);
	}

	public static void deleteRecursively(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {

			File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
			// The directory is deleted only after its children, because File.delete fails on a
			// non-empty directory.
			if (files == null || files.length == 0) {
				file.delete();
			} else {
				for (int i = 0; i < files.length; i++)
					deleteRecursively(files[i]); // 把每个文件 用这个方法进行迭代
				file.delete();
			}
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it. A null or missing file is ignored.
	 */
	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			deleteRecursively(file);
		}
	}

}
