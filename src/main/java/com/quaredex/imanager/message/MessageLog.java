/*
 * Logs at info level the text that MessageGenerator resolves from the code, the default message
 * and the arguments.
 */
package com.quaredex.imanager.message;

import org.apache.commons.logging.Log;

public class MessageLog {
	public static void info(Log log, String code, String defaultMessage, Object... args) {
		log.info(MessageGenerator.getMessage(code, defaultMessage, args));
	}
}
