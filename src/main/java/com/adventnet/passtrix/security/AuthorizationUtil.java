package com.adventnet.passtrix.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters for the actions.
 */
public class AuthorizationUtil {

	/** Records in the user audit that the signed-in user asked for what he may not reach (the request's path). */
	public static void unauthorizedAccessAudit(HttpServletRequest request) throws com.adventnet.persistence.DataAccessException {
		String user = request.getUserPrincipal().getName();
		com.adventnet.passtrix.PersistenceHandler.userAudit(user, user, com.adventnet.passtrix.client.util.ClientUtil.getRemoteHost(request), com.adventnet.passtrix.AuditConstants.unauthorizedAccess,
				com.adventnet.passtrix.utils.I18NUtil.getMsg("java.AuthorizationUtil.unauthorized_access", request.getServletPath()));
	}

	public static String[] getParameterValues(HttpServletRequest request, String name) {
		return request.getParameterValues(name);
	}
}
