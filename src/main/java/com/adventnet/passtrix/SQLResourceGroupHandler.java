package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import javax.servlet.http.HttpServletRequest;

public class SQLResourceGroupHandler {

	/** The resources and accounts of the resource group GROUPID that the signed-in user may see (PasswordHandler's derived table). */
	public static String getResourceGroupHomeQuery(HttpServletRequest request) throws DataAccessException {
		String orgId = MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdFromThreadLocal() : null;
		return PasswordHandler.getComputedQuery(PersistenceHandler.getUserId(request), true, false, false, orgId == null ? null : Long.valueOf(orgId),
				Long.valueOf(request.getParameter("GROUPID")));
	}
}
