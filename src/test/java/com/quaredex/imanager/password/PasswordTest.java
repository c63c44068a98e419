/*
 * Checks Password's reversible encryption. The key comes from the imanager.password.key property,
 * output is repeatable and decrypts back, and plain text is recognised and passed through.
 */
package com.quaredex.imanager.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordTest {
	static {
		// Set in a static block so the key is in place before any test calls Password.
		System.setProperty("imanager.password.key", "another key");
	}

	@Test
	void keyComesFromTheSetting() {
		// Under the other key the output differs from this fixed value.
		assertNotEquals("{AES}G00RoZu+ICaNU+pKDnDyrQ==", Password.encrypt("admin"));
		assertEquals("admin", Password.decrypt(Password.encrypt("admin")));
	}

	@Test
	void encryptIsDeterministicAndDecryptInvertsIt() {
		String encrypted = Password.encrypt("pass word 1!");

		assertEquals(encrypted, Password.encrypt("pass word 1!"));
		assertNotEquals(encrypted, Password.encrypt("pass word 2!"));
		assertEquals("pass word 1!", Password.decrypt(encrypted));
	}

	@Test
	void isCryptedTellsEncryptedFromPlain() {
		assertTrue(Password.isCrypted(Password.encrypt("plain")));
		assertFalse(Password.isCrypted("plain"));
		assertFalse(Password.isCrypted(null));
		assertEquals("plain", Password.decrypt("plain"));
	}
}
