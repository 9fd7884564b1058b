package com.adventnet.passtrix.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The product's messages, read from the bundle "messages"; an unknown key answers the key itself.
 */
public class I18NUtil {

	public static ResourceBundle getDefaultResourceBundle() {
		return ResourceBundle.getBundle("messages");
	}

	public static String getMsg(String key, Object... args) {
		return getMsg(getDefaultResourceBundle(), key, args);
	}

	public static String getMsg(ResourceBundle bundle, String key, Object... args) {
		String message;
		try {
			message = bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
	}
}
