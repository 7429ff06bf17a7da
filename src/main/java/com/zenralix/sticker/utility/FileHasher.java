/*
 * Computes MD5 digests of a byte array, or of a file's contents read in chunks, and returns them
 * as uppercase hex with two characters per byte. Any Throwable, including a missing file or a read
 * error, is swallowed, and the method returns null.
 */
package com.zenralix.sticker.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher {

	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String md5(byte[] buffer) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(buffer);
			byte[] hashBytes = digest.digest();
			result = bytesToHex(hashBytes);
		} catch (Throwable e) {
		}
		return result;
	}

	public static String md5File(File file) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int bytesRead = -1;
			// Reading in 8 KB chunks hashes large files without holding them in memory. Only the
			// bytesRead bytes of each chunk are fed to the digest.
			while ((bytesRead = fis.read(buffer)) > 0) {
				digest.update(buffer, 0, bytesRead);
			}
			fis.close();
			byte[] hashBytes = digest.digest();
			result = bytesToHex(hashBytes);
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Returns the contents of <var>data</var> as a string of hex values.
	 */
	private static String bytesToHex(byte[] data) {
		return toHexRange(data, 0, data.length);
	}

	/**
	 * Returns the hex representation of <var>numBytes</var> bytes of <var>data</var> starting at <var>offset</var>.
	 */
	private static String toHexRange(byte[] data, int offset, int numBytes) {
		// Each byte becomes two characters, so the buffer is sized exactly.
		StringBuffer buf = new StringBuffer(numBytes * 2);
		for (int i = offset, n = offset + numBytes; i < n; i++) {
			appendHexByte(data[i], buf);
		}
		return buf.toString();
	}

	private static void appendHexByte(byte b, StringBuffer buf) {
		// Masking with 0xf0 before shifting discards sign extension. Byte 0xA7 (-89) gives 0xA0 >>
		// 4 = 10 → 'A', and then 0x7 → '7'.
		char high = HEX_CHARS[(b & 0xf0) >> 4];
		char low = HEX_CHARS[b & 0xf];
		buf.append(high);
		buf.append(low);
	}

}
