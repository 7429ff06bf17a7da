/*
 * Writes files and directories into one zip archive. zipFiles opens a buffered ZipOutputStream on
 * the destination and passes each listed item to addToZip. addToZip recurses into directories and
 * stores each regular file as an entry named by its path from the listed item down. Directories
 * get no entries of their own.
 */
package com.zenralix.sticker.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 需要用到的东东是定义在Java.util.zip包下的ZipOutputStream类,该类包含了对zip格式压缩包的操作
 */
public class ZipUtils {
	/**
	 * 压缩成ZIP
	 * 
	 * @param srcFiles 需要压缩的文件列表
	 * @param dstFile 压缩文件存储路径
	 * @throws IOException
	 */
	public static void zipFiles(List<File> srcFiles,File dstFile) throws IOException {
		// The 16 KB buffer batches writes to the destination file, and closing the zip stream in
		// finally also flushes and closes it.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dstFile),16*1024));
		try {
			for (File file : srcFiles) {
				addToZip(file, out,"");//直接将文件放到ZIP文件中
			}
		} finally {
			out.close();
		}
	}

	private static void addToZip(File srcFile, ZipOutputStream out,String pathInParent) throws FileNotFoundException,IOException {
		// Top-level items have no prefix because pathInParent is empty. Example: listing directory
		// a holding b/c.txt recurses with a, then a/b, and stores the entry a/b/c.txt.
		String pathInZip = new StringBuilder(pathInParent).append(pathInParent.trim().length() == 0?"":File.separator).append(srcFile.getName()).toString(); // 获取zip中的文件名路径
		if (srcFile.isDirectory()) {
			// 如果是目录则读取文件夹下面的文件，递归调用，将文件或文件夹添加到zip中
			File[] files = srcFile.listFiles();
			for (File file : files) {
				addToZip(file, out,pathInZip);
			}
		} else {
			// 如果是文件，将文件添加到zip文档中去
			byte[] buf = new byte[16*1024];
			int len;
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile),16*1024);
			try {
				// The entry must be opened before its bytes are written, or they would have no
				// entry to belong to.
				out.putNextEntry(new ZipEntry(pathInZip));
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			out.flush();
			// closeEntry finishes this entry so the next putNextEntry starts a new one.
			out.closeEntry();
		}
	}
}
