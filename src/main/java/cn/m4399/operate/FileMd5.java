/*
 * Computes a file's MD5 as a lowercase hex string: the file is streamed through a
 * DigestInputStream, and digestToHex formats the finished digest. A null, missing or non-regular
 * file, or a read failure, gives null instead of a partial digest.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5 {

	public static String md5OfFile(File file) {
		MessageDigest md5Digest = null;
		
		if ((file == null) || (!file.exists()) || (!file.isFile())) {
			return digestToHex(md5Digest);
		}
		
		DigestInputStream digIn = null;
		try {
			md5Digest = MessageDigest.getInstance("MD5");
			digIn = new DigestInputStream(new FileInputStream(file), md5Digest);
			byte[] buffer = new byte[1024];
			// Reading only drives the digest; the buffer contents are discarded.
			while (digIn.read(buffer) != -1) {
				continue;
			}
		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// 读取失败时不返回不完整的摘要
			md5Digest = null;
		} catch (Exception e) {
			e.printStackTrace();
			md5Digest = null;
		} finally {
			// A failure to close is only logged, and the finished digest is still returned.
			try {
				if (digIn != null) {
					digIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return digestToHex(md5Digest);
	}

	private static String digestToHex(MessageDigest digest) {
		
		if (digest == null) {
			return null;
		}
		byte[] bytes = digest.digest();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Single-digit bytes are padded, so 0x0A becomes "0a" rather than "a"; MD5's 16 bytes
			// always give 32 characters.
			if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
				buffer.append("0").append(Integer.toHexString(0xFF & bytes[i]));
			} else {
				buffer.append(Integer.toHexString(0xFF & bytes[i]));
			}
		}
		return buffer.toString();
	}

}
