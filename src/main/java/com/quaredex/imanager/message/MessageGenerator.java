/*
 * Resolves message codes to text for static callers, through a MessageSource that Spring injects
 * into a static field.
 */
package com.quaredex.imanager.message;

import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class MessageGenerator {
	private static MessageSource messageSource;

	@Autowired
	public void setMessageSource(@Qualifier("messageSource") MessageSource messageSource) {
		MessageGenerator.messageSource = messageSource;
	}

	public static String getMessage(String code, String defaultMessage, Object... args) {
		// Before injection, the default message is filled with MessageFormat. For example, "{0}
		// logged in" with "u1" gives "u1 logged in".
		if (null == messageSource) {
			return MessageFormat.format(defaultMessage, args);
		}
		// The locale comes from LocaleContextHolder for the current thread, and an unknown code
		// yields the default message filled with args.
		return messageSource.getMessage(code, args, defaultMessage, LocaleContextHolder.getLocale());
	}
}
