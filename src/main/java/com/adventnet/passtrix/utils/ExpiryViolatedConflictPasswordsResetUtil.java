package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PasswordHandler;
import com.adventnet.persistence.DataAccessException;
import javax.servlet.http.HttpServletRequest;

public class ExpiryViolatedConflictPasswordsResetUtil {

	/**
	 * The accounts the signed-in user may see whose password has expired (ExpiredPasswords), breaks its policy (ViolatedPasswords) or
	 * differs from the one on the resource (ConflictingPasswords), narrowed by the view's WHERE clause searchCriteria.
	 */
	public static String getQueryForExpiryViolationConflictingPasswords(HttpServletRequest request, String searchCriteria, String viewName) throws DataAccessException {
		String condition = "ExpiredPasswords".equals(viewName) ? "p.EXPIRYTIME < " + System.currentTimeMillis()
				: "ViolatedPasswords".equals(viewName) ? "p.COMPLIANT = FALSE" : "p.INCONFLICT = TRUE";
		return PasswordHandler.getComputedQuery(request, false, false, false) + " " + searchCriteria + " AND \"PTRX_AID\" IN (SELECT p.ACCOUNTID FROM Ptrx_Passwords p WHERE "
				+ condition + ")";
	}
}
