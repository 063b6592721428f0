/*
 * Computes a file's MD5 as a lowercase hex string by streaming the file through a digest, or
 * returns null for a missing or non-regular file or a read error.
 */
package cn.m4399.operate.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	public static String md5(File file) {
		MessageDigest md5 = null;
		if (file != null && file.exists() && file.isFile()) {
			DigestInputStream fis = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
				// Every byte read through this stream is fed into the digest, so the empty loop
				// below only needs to drain the file.
				fis = new DigestInputStream(new FileInputStream(file), md5);
				byte[] buf = new byte[1024];
				while (fis.read(buf) != -1) {
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A null digest makes toHex return null, so callers get null instead of a hash of
				// partly read data.
				md5 = null;
			} catch (Exception e) {
				e.printStackTrace();
				md5 = null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}
		return toHex(md5);
	}

	private static String toHex(MessageDigest md5) {
		if (md5 != null) {
			byte[] byteDigest = md5.digest();
			StringBuffer digestHexStr;
			digestHexStr = new StringBuffer();
			for (int i = 0; i < byteDigest.length; i++) {
				// Bytes below 0x10 give one hex digit, so a zero is added, e.g. 0x0a becomes "0a",
				// keeping the result at 32 characters.
				if (Integer.toHexString(0xFF & byteDigest[i]).length() == 1) {
					digestHexStr.append("0").append(Integer.toHexString(0xFF & byteDigest[i]));
				} else {
					digestHexStr.append(Integer.toHexString(0xFF & byteDigest[i]));
				}
			}
			return digestHexStr.toString();
		}
		return null;
	}

}
