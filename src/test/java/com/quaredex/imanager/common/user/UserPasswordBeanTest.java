/*
 * Unit-tests UserPasswordBean without a Spring context: password rules, refusal of passwords built
 * from the user's own data, unwrapping of {jst}-prefixed input, and encrypt and matches. Each test
 * builds a fresh User from user(), and the rule tests set minLength by reflection first.
 */
package com.quaredex.imanager.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.meta.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.test.util.ReflectionTestUtils;

class UserPasswordBeanTest {

	private final UserPasswordBean bean = new UserPasswordBean();

	/**
	 * Holds every token the rules forbid: the id, e-mail, phone and old password, the last stored
	 * with the reversible Password.encrypt.
	 */
	private User user() {
		User user = new User();
		user.setUserId("kim");
		user.setEmail("jaehoon@example.com");
		user.setMobilephone("010-1234-5678");
		user.setPassword(Password.encrypt("Before#12"));
		return user;
	}

	@Test
	void validPasswordNeedsLengthSymbolDigitAndLetter() {
		ReflectionTestUtils.setField(bean, "minLength", 8);

		assertTrue(bean.isValidPassword(user(), "Good#Pass1"));
		// Six characters against a minimum of eight.
		assertFalse(bean.isValidPassword(user(), "Go#od1"), "too short");
		assertFalse(bean.isValidPassword(user(), "GoodPass12"), "no symbol");
		assertFalse(bean.isValidPassword(user(), "Good#Pass"), "no digit");
		assertFalse(bean.isValidPassword(user(), "1234#5678"), "no letter");
	}

	@Test
	void passwordMayNotContainTheUsersTokens() {
		ReflectionTestUtils.setField(bean, "minLength", 8);

		assertFalse(bean.isValidPassword(user(), "kim#Pass12"), "user id");
		// Contains 5678, the last group of the phone number.
		assertFalse(bean.isValidPassword(user(), "Pass#5678x"), "mobile phone");
		// Contains the local part of the e-mail address.
		assertFalse(bean.isValidPassword(user(), "jaehoon#1x"), "e-mail name");
		assertFalse(bean.isValidPassword(user(), "xBefore#12"), "old password");

		// With a BCrypt encoder the stored form is a one-way salted hash, so the old password has
		// to be recognised without decrypting it.
		bean.setPasswordEncoder(new BCryptPasswordEncoder());
		User salted = user();
		salted.setPassword(bean.encrypt("kim", "Before#12"));
		assertFalse(bean.isValidPassword(salted, "Before#12"), "old password, salted");
	}

	@Test
	void jstWrappedPasswordIsUnwrappedAndOthersPassThrough() throws Exception {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		String body = Base64.getEncoder().encodeToString(cipher.doFinal("raw#Pass1".getBytes(StandardCharsets.UTF_8)));
		// The wrapped form is {jst} plus Base64 of the key's 32 hex characters followed by the
		// Base64 AES text. The same 16-byte key also serves as the CBC IV.
		String wrapped = "{jst}" + Base64.getEncoder().encodeToString((new String(Hex.encode(key)) + body).getBytes(StandardCharsets.UTF_8));

		assertEquals("raw#Pass1", bean.getRawPassword(wrapped));
		// Input without the prefix comes back unchanged.
		assertEquals("plain", bean.getRawPassword("plain"));
	}

	@Test
	void matchesComparesEncryptedPasswords() {
		// No encoder is set on this bean, unlike the salted case above.
		String stored = bean.encrypt("kim", "Good#Pass1");

		assertTrue(bean.isCrypted(stored));
		assertTrue(bean.matches("kim", "Good#Pass1", stored));
		assertFalse(bean.matches("kim", "Bad#Pass1", stored));
	}
}
