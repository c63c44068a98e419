package com.quaredex.imanager.password;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible, deterministic encryption of passwords and secret property values: the same plain text always gives
 * the same "{AES}" + Base64 text, so stored values can be compared and decrypted again. The key comes from the
 * system property imanager.password.key; the seed data is stored under its default.
 */
public class Password {
	/**
	 * Stored values start with this marker. Anything without it is read back as plain text.
	 */
	private static final String PREFIX = "{AES}";

	private static final SecretKeySpec key;

	static {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(System.getProperty("imanager.password.key", "com.quaredex.imanager.password").getBytes(StandardCharsets.UTF_8));
			// AES-128 key made from the first 16 of the 32 SHA-256 bytes. Changing the property or
			// its default leaves every stored value undecryptable.
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String encrypt(String value) {
		// Null stays null, so nullable columns keep their null.
		if (null == value) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return PREFIX + Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String value) {
		// Null and unprefixed values pass through unchanged, so plain and encrypted values can
		// share one column.
		if (!isCrypted(value)) {
			return value;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(value.substring(PREFIX.length()))), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalArgumentException("not an encrypted value", e);
		}
	}

	public static boolean isCrypted(String value) {
		return null != value && value.startsWith(PREFIX);
	}
}
