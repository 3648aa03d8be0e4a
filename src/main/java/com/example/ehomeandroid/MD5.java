/*
 * Returns the MD5 digest of a byte array as 32 lowercase hex characters, or null when any
 * exception is thrown.
 */
package com.example.ehomeandroid;

import java.security.MessageDigest;

//MD5摘要，返回小写十六进制串
public class MD5 {

	public static String getMessageDigest(byte[] buffer) {
		char[] hexDigits = "0123456789abcdef".toCharArray();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(buffer);
			char[] str = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Masking undoes the sign extension of the byte; 0xA5 gives 'a' then '5'.
				str[i * 2] = hexDigits[(digest[i] >>> 4) & 0x0f];
				str[i * 2 + 1] = hexDigits[digest[i] & 0x0f];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}
}
