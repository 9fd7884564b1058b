package com.adventnet.passtrix.role.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.persistence.DataAccessException;

public class PMPRoleUtil {

	/** Whether the role is granted the super-admin feature, so its users may be given the super-admin scope. */
	public static boolean doesRoleContainSuperAdminFeatureGivenPtrxRoleId(long ptrxRoleId) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("Ptrx_RoleFeatures", "ROLEID"), ptrxRoleId, QueryConstants.EQUAL)
				.and(new Column("Ptrx_RoleFeatures", "FEATURENAME"), Roles.FeatureRole.get(Roles.SUPER_ADMIN).roleName, QueryConstants.EQUAL);
		return PersistenceHandler.getObjects("Ptrx_RoleFeatures", criteria).containsTable("Ptrx_RoleFeatures");
	}

}
