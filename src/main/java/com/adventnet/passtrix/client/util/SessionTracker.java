package com.adventnet.passtrix.client.util;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

public class SessionTracker {

	private static final Set<String> CONNECT_KEYS = Collections.synchronizedSet(new HashSet<String>());

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random key, never handed out before by this server, that names one remote (RDP/VNC) connection. */
	public static String generateUniqueRDPConnectKey() {
		String key;
		do {
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			key = HexFormat.of().formatHex(bytes);
		} while (!CONNECT_KEYS.add(key));
		return key;
	}
}
