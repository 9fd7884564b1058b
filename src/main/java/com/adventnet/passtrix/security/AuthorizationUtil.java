package com.adventnet.passtrix.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters for the actions.
 */
public class AuthorizationUtil {

	public static String[] getParameterValues(HttpServletRequest request, String name) {
		return request.getParameterValues(name);
	}
}
