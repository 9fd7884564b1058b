package com.adventnet.passtrix.client.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the web client.
 */
public class ClientUtil {

	/** The address the request came from. */
	public static String getRemoteHost(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/** The host name as recorded in audits; a host that is unknown is recorded as such. */
	public static String getRemoteHost(String hostName) {
		return hostName == null || hostName.isEmpty() ? "unknown" : hostName;
	}
}
