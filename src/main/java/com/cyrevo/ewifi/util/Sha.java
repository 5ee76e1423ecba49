/*
 * Computes keyed hashes as lower-case hex, the form ExampleApp passes as each SDK job's hash
 * argument.
 */
package com.cyrevo.ewifi.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sha {
	/**
	 * The MAC of data under key with the javax.crypto algorithm algo (HmacSHA1), as lower-case
	 * hex; "" when the algorithm is not there.
	 */
	public static String hash_mac(String algo, String data, String key) {
		try {
			Mac mac = Mac.getInstance(algo);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), algo));
			return toHex(mac.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops a negative byte from widening to ffffff.. in hex, and %02x
			// keeps the leading zero, so HmacSHA1's 20 bytes always give 40 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
