/*
 * Turns a password into the salted PBKDF2 string that an Account stores, and checks a typed
 * password against that string. hash and matches both go through pbkdf2 with the same iteration
 * count and key length, and matches reads back the salt that hash wrote. Changing ITERATIONS or
 * the string layout therefore makes existing hashes stop matching.
 */
package com.garvevik.album.utilities;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHash {

	private static final String PREFIX = "pbkdf2$";
	private static final int ITERATIONS = 100000;

	/**
	 * Returns what an Account stores for the password: "pbkdf2$", a random 16-byte salt, "$" and
	 * the PBKDF2 (HMAC-SHA1) hash of the password, both in Base64.
	 */
	public static String hash(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
				+ Base64.encodeToString(pbkdf2(password, salt), Base64.NO_WRAP);
	}

	/**
	 * True if password is the one stored. Accounts of an older version hold it as plain text.
	 */
	public static boolean matches(String password, String stored) {
		// A null stored value also lands here and gives false, because equals(null) is false.
		if (stored == null || !stored.startsWith(PREFIX)) {
			return password.equals(stored);
		}
		// After the prefix the text is salt$hash, so parts[0] holds the salt and parts[1] holds
		// the hash to compare.
		String[] parts = stored.substring(PREFIX.length()).split("\\$");
		// MessageDigest.isEqual compares the whole arrays instead of stopping at the first byte
		// that differs.
		return MessageDigest.isEqual(pbkdf2(password, Base64.decode(parts[0], Base64.NO_WRAP)),
				Base64.decode(parts[1], Base64.NO_WRAP));
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		// 256 is the key length in bits, so the derived hash is 32 bytes.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
