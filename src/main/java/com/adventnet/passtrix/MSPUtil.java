package com.adventnet.passtrix;

/**
 * The managed-service-provider edition: whether it is on and which organization a request works in.
 */
public class MSPUtil {

	public static boolean isMSPEnabled = false;

	private static final ThreadLocal<Long> ORG_ID = new ThreadLocal<Long>();

	public static boolean isMSPOrgInThread() {
		return ORG_ID.get() != null;
	}

	public static Long getOrgIdFromThreadLocal() {
		return ORG_ID.get();
	}

	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
	}
}
