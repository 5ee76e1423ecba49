/*
 * Holds a key for RC4 decryption and supplies the static MD5 that AES.Decrypt uses to turn a key
 * string into 16 key bytes.
 */
package com.cyrevo.ewifi.util;

import java.security.MessageDigest;

/**
 * RC4, as the portal's getlogin.php encrypts its answer.
 */
public class Enc {
	private final byte[] key;

	public Enc(byte[] key) {
		this.key = key;
	}

	public static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/** RC4 is symmetric: the same key stream turns the cipher text back into the plain bytes. */
	public byte[] decrypt(byte[] data) {
		// The key schedule is rebuilt from the key on every call. Each call therefore starts at
		// the beginning of the key stream, and one Enc can decrypt any number of separate
		// messages.
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			// The output index follows the input's, so out always has data's length and an empty
			// array gives an empty result.
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
