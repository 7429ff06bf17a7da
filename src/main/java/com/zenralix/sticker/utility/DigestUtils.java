/*
 * Produces lowercase hex message digests. digest hashes a string's bytes, and getSignatureHash
 * hashes each signing certificate of an installed package, concatenating the results in the order
 * PackageManager returns them. The algorithm name is passed straight to MessageDigest.getInstance.
 * digest returns null for an unknown algorithm, and getSignatureHash returns null when the package
 * has no signatures to read.
 */
package com.zenralix.sticker.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

		public static String digest(String content, String algorithm) {
				StringBuilder builder = null;
				try {
						MessageDigest md = MessageDigest.getInstance(algorithm);
						// getBytes() uses the platform default charset, so non-ASCII input hashes
						// according to that charset.
						md.update(content.getBytes());
						byte[] bytes = md.digest();

						builder = new StringBuilder("");
						for (byte b : bytes) {
								// Adding 256 maps a negative byte into 0–255, so (byte)0xF3 = -13
								// becomes 243 and prints as f3. Values under 16 get a leading zero
								// so every byte takes two digits.
								int i = b;
								if (i < 0) {
										i += 256;
								}
								if (i < 16) {
										builder.append("0");
								}
								builder.append(Integer.toHexString(i));
						}
				} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
				}
				return builder == null ? null : builder.toString();
		}

		private static String digestToHex(byte[] data, String algorithm) {
				char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

				String s = null;
				try {
						MessageDigest mda = MessageDigest.getInstance(algorithm);
						mda.update(data);
						byte[] md = mda.digest();
						char[] str = new char[md.length * 2];
						int k = 0;
						for (int i = 0; i < md.length; i++) {
								byte byte0 = md[i];
								// The byte is promoted to int with sign extension, and & 0xf keeps
								// only the high nibble. For 0xF3 this picks 'f', and the next
								// line's low nibble picks '3'.
								str[k++] = hexChars[byte0 >>> 4 & 0xf];
								str[k++] = hexChars[byte0 & 0xf];
						}
						s = new String(str);
				} catch (Exception e) {
				}
				return s;
		}

		private static Signature[] getSignatures(Context context, String packageName) {
				Signature[] result = null;
				// A null or empty package name skips the lookup and yields null.
				if (!((packageName == null) || (packageName.length() == 0))) {
						PackageManager pm = context.getPackageManager();
						try {
								// The GET_SIGNATURES flag is needed for PackageInfo.signatures to
								// be filled in.
								PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
								if (info != null) {
										result = info.signatures;
								}
						} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
						}
				}
				return result;
		}

		public static String getSignatureHash(String packageName, Context context, String algorithm) {
				Signature[] sigs = getSignatures(context, packageName);

				if ((sigs == null) || (sigs.length == 0)) {
						return null;
				}

				StringBuilder builder = new StringBuilder();
				// Each certificate adds one full hex digest, so a package with two signers yields
				// two digests joined end to end.
				for (Signature sig : sigs) {
						builder.append(digestToHex(sig.toByteArray(), algorithm));
				}
				return builder.toString();
		}
}
