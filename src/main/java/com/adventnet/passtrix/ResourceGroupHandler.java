package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import javax.servlet.http.HttpServletRequest;

public class ResourceGroupHandler {

	/** The SELECT of the resource groups shared with the signed-in user (GROUPID, GROUPNAME, DESCRIPTION, OWNERID), or "" when none is. */
	public static String getGroupQuery(HttpServletRequest request) throws DataAccessException {
		Long userId = PersistenceHandler.getUserId(request);
		if (PersistenceHandler.getRowCount("Ptrx_ResourceGroupSharing", "USERID", userId) == 0) {
			return "";
		}
		return "SELECT g.GROUPID, g.GROUPNAME, g.DESCRIPTION, g.OWNERID FROM Ptrx_ResourceGroup g JOIN Ptrx_ResourceGroupSharing s ON s.GROUPID = g.GROUPID WHERE s.USERID = " + userId;
	}
}
