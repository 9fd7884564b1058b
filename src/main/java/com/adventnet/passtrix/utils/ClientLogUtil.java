package com.adventnet.passtrix.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The progress messages of each administrator's running Active Directory import, one per line.
 */
public class ClientLogUtil {

	private static final Map<String, StringBuffer> AD_IMPORT_MESSAGES = new ConcurrentHashMap<String, StringBuffer>();

	public static void addImportADMessage(String userName, String message) {
		AD_IMPORT_MESSAGES.computeIfAbsent(userName, name -> new StringBuffer()).append(message).append("<br>");
	}

	/** The messages of the administrator's import so far, or "" when none is kept. */
	public static String getADImportMessage(String userName) {
		StringBuffer messages = AD_IMPORT_MESSAGES.get(userName);
		return messages == null ? "" : messages.toString();
	}

	public static void removeADImportMessage(String userName) {
		AD_IMPORT_MESSAGES.remove(userName);
	}
}
