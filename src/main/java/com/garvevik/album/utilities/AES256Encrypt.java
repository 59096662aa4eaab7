/*
 * Encrypts bytes with AES under a key derived from a string by SHA-256, and turns a string's bytes
 * into lower-case hex.
 */
package com.garvevik.album.utilities;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES256Encrypt {

	/**
	 * Encrypts data with AES under a 256-bit key, the SHA-256 digest of key. ECB mode has no
	 * random IV, so the same data and key always give the same bytes.
	 */
	public static byte[] encryptByte(byte[] data, String key) throws Exception {
		// The SHA-256 digest is always 32 bytes, so any key string, however short, yields a full
		// 256-bit AES key.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return cipher.doFinal(data);
	}

	/**
	 * Returns the bytes of the string as two lower-case hex digits each.
	 */
	public static String toHex(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes()) {
			// b & 0xff gives the unsigned value 0 to 255, so a byte of -1 prints as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
