/*
 * Handles user passwords: it unwraps an AES-encrypted submitted password, encrypts and matches
 * stored passwords, and checks a new password against composition rules. When a PasswordEncoder
 * has been set, stored values are the encoder's output prefixed with "{IMG}", and matching strips
 * that tag before delegating. Without an encoder, the Password helper encrypts and checks instead.
 * isValidPassword runs the length, symbol, digit, letter and token checks in that order and stops
 * at the first failure.
 */
package com.quaredex.imanager.common.user;

import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.meta.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.password.PasswordEncoder;

public class UserPasswordBean implements IUserPasswordBean {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Read from the imanager.password.length system property, falling back to 8 when it is unset;
	 * a password whose length equals it passes.
	 */
	@Value("#{systemProperties['imanager.password.length']?:'8'}")
	private int minLength;

	/**
	 * Optional; while it is null every method falls back to the Password helper, so setting it
	 * changes the stored password format.
	 */
	private PasswordEncoder passwordEncoder;

	@Override
	public String getRawPassword(String rawPassword) {

		try {
			// Only values starting with "{jst}" are decrypted, and anything else, including null,
			// is returned unchanged. If decoding or decryption throws, the error is logged and the
			// original string, prefix included, is returned.
			if (StringUtils.startsWith(rawPassword, "{jst}")) {
				// Base64 payload: 32 hex characters of key (also used as IV) followed by the Base64 cipher text
				byte[] buffer = Base64.getDecoder().decode(rawPassword.substring(5).getBytes(StandardCharsets.UTF_8));
				// The 32 hex characters decode to 16 bytes, so the cipher runs as AES-128.
				byte[] key = Hex.decode(new String(buffer, 0, 32, StandardCharsets.UTF_8));
				byte[] body = new byte[buffer.length - 32];
				System.arraycopy(buffer, 32, body, 0, body.length);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
				// The bytes after the key are themselves Base64 text, so they are decoded a second
				// time before decryption.
				rawPassword = new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
			}
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
		}

		return rawPassword;
	}

	@Override
	public String encrypt(String userId, String rawPassword) {

		// The "{IMG}" tag lets isCrypted and matches recognise encoder output; userId is not used
		// in either branch.
		return null == passwordEncoder ? Password.encrypt(rawPassword) : "{IMG}" + passwordEncoder.encode(rawPassword);
	}

	@Override
	public boolean isCrypted(String password) {

		return null == passwordEncoder ? Password.isCrypted(password) : StringUtils.startsWith(password, "{IMG}");
	}

	@Override
	public boolean matches(String userId, String rawPassword, String password) {

		// substring(5) removes the five-character "{IMG}" tag written by encrypt. The fallback
		// re-encrypts the raw password and compares the two strings for equality.
		return null == passwordEncoder ? encrypt(userId, rawPassword).equals(password)
				: passwordEncoder.matches(rawPassword, password.substring(5));
	}

	@Override
	public boolean isValidPassword(User user, String password) {

		return checkPasswordLength(user, password) && checkPasswordSymbolRule(user, password)
				&& checkPasswordDigitRule(user, password) && checkPasswordLetterRule(user, password)
				&& checkPasswordTokenRule(user, password);
	}

	protected boolean checkPasswordLength(User user, String password) {

		return minLength <= password.length();
	}

	protected boolean checkPasswordSymbolRule(User user, String password) {

		for (char ch : password.toCharArray()) {
			// Any ASCII character that is neither letter nor digit counts as a symbol, so a space
			// qualifies while non-ASCII punctuation does not.
			if (CharUtils.isAscii(ch) && !Character.isLetter(ch) && !Character.isDigit(ch)) {
				return true;
			}
		}

		return false;
	}

	protected boolean checkPasswordDigitRule(User user, String password) {

		for (char ch : password.toCharArray()) {
			if (Character.isDigit(ch)) {
				return true;
			}
		}

		return false;
	}

	protected boolean checkPasswordLetterRule(User user, String password) {

		for (char ch : password.toCharArray()) {
			if (Character.isLetter(ch)) {
				return true;
			}
		}

		return false;
	}

	protected boolean checkPasswordTokenRule(User user, String password) {

		String oldPassword = user.getPassword();
		// Only the last four characters of each phone number are checked; right returns shorter
		// strings whole and null for null.
		String telephone = StringUtils.right(user.getTelephone(), 4);
		String mobilephone = StringUtils.right(user.getMobilephone(), 4);
		String email = user.getEmail();
		if (null != email) {
			int pos = email.indexOf('@');
			// Only the part before '@' is checked; an address without '@', or starting with it, is
			// used whole.
			if (0 < pos) {
				email = email.substring(0, pos);
			}
		}

		// The isNotBlank guards stop an empty fragment from matching, since every string contains
		// "".
		if (password.contains(user.getUserId()) || StringUtils.isNotBlank(telephone) && password.contains(telephone)
				|| StringUtils.isNotBlank(mobilephone) && password.contains(mobilephone)
				|| StringUtils.isNotBlank(email) && password.contains(email)) {
			return false;
		}

		// Without an encoder the old password is decrypted and rejected if it appears anywhere
		// inside the new one. With an encoder, only a whole-value match against the stored hash is
		// detected.
		if (null != oldPassword) {
			if (null == passwordEncoder) {
				if (password.contains(Password.decrypt(oldPassword))) {
					return false;
				}
			} else {
				if (matches(user.getUserId(), password, oldPassword)) {
					return false;
				}
			}
		}

		return true;
	}

	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {

		this.passwordEncoder = passwordEncoder;
	}
}
