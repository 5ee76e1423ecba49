/*
 * Turns the redirect server's logininfo string back into its JSON text: the key comes from Enc.md5
 * and the Base64 is decoded with Android's decoder.
 */
package com.cyrevo.ewifi.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the logininfo that the redirect server sends: Base64 of AES/ECB/PKCS5Padding under a
 * 128-bit key, the MD5 of the key string's bytes.
 */
public class AES {
	public static String Decrypt(String src, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Enc.md5(key.getBytes("UTF-8")), "AES"));
		// A wrong key or bad padding makes doFinal throw, and malformed Base64 makes decode throw;
		// both reach the caller.
		return new String(cipher.doFinal(Base64.decode(src, Base64.DEFAULT)), "UTF-8");
	}
}
