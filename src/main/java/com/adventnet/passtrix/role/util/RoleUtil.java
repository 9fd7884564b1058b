/*
 * Reads roles from Ptrx_Roles and repairs role assignments at start-up. getRole fetches the first
 * row whose column equals the value, and getRoleValue reads one column of that row, giving null
 * when no row matches. Each public getter picks a lookup column (ROLEID, ROLENAME or ISDEFAULT)
 * and a result column. The flag getters use Boolean.TRUE.equals, so a missing role or a null
 * column reads as false.
 */
package com.adventnet.passtrix.role.util;

import java.util.Iterator;
import com.adventnet.persistence.DataObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class RoleUtil {

	/** Users without a role, or with a role that no longer exists, get the default role. */
	public static void startUpRoleOperations() throws DataAccessException {
		DataObject users = PersistenceHandler.getObjects("Ptrx_UserDetails", null);
		// The default role's name comes from the row flagged ISDEFAULT, and a second query then
		// finds that name's ROLEID.
		Long defaultRoleId = (Long) PersistenceHandler.getObjects("Ptrx_Roles", new Criteria(new Column("Ptrx_Roles", "ROLENAME"), getDefaultRole(), QueryConstants.EQUAL)).getFirstValue("Ptrx_Roles", "ROLEID");
		// All existing role ids are read once, so each user is checked against this list instead
		// of a query per user.
		java.util.List<Long> roleIds = PersistenceHandler.getIdList("SELECT ROLEID FROM Ptrx_Roles");
		for (Iterator<Row> it = users.getRows("Ptrx_UserDetails"); it.hasNext();) {
			Row user = it.next();
			// A user whose ROLEID is null or names a removed role is not found in the list and is
			// moved to the default role.
			if (!roleIds.contains(user.get("ROLEID"))) {
				user.set("ROLEID", defaultRoleId);
				users.updateRow(user);
			}
		}
		// All changed user rows are written together in one update after the loop.
		PersistenceHandler.update(users);
	}

	private static Row getRole(String column, Object value) throws DataAccessException {
		return PersistenceHandler.getObjects("Ptrx_Roles", new Criteria(new Column("Ptrx_Roles", column), value, QueryConstants.EQUAL)).getFirstRow("Ptrx_Roles");
	}

	private static Object getRoleValue(String column, Object value, String valueColumn) throws DataAccessException {
		Row role = getRole(column, value);
		return role == null ? null : role.get(valueColumn);
	}

	/** The role that imported users get. */
	public static String getDefaultRole() throws DataAccessException {
		return (String) getRoleValue("ISDEFAULT", Boolean.TRUE, "ROLENAME");
	}

	public static String getUserRoleName(Long ptrxRoleId) throws DataAccessException {
		return (String) getRoleValue("ROLEID", ptrxRoleId, "ROLENAME");
	}

	public static String getUserRoleDisplayName(long ptrxRoleId) throws DataAccessException {
		return (String) getRoleValue("ROLEID", ptrxRoleId, "DISPLAYNAME");
	}

	/** The id of the sign-in role the product role maps to; an unknown role is refused. */
	public static Long getMappedAAARoleId(long ptrxRoleId) throws DataAccessException {
		// The lookup reads ROLEID by ROLEID, so when the role exists the result equals the
		// argument. The null check turns a missing role into a DataAccessException instead of a
		// null result.
		Long roleId = (Long) getRoleValue("ROLEID", ptrxRoleId, "ROLEID");
		if (roleId == null) {
			throw new DataAccessException("No role with id " + ptrxRoleId, null);
		}
		return roleId;
	}

	public static boolean isRoleAdminType(long ptrxRoleId) throws DataAccessException {
		return Boolean.TRUE.equals(getRoleValue("ROLEID", ptrxRoleId, "ISADMINTYPE"));
	}

	/** Whether users of the role count against the administrators the licence allows. */
	public static boolean isRoleCountedForLicense(String roleName) throws DataAccessException {
		return Boolean.TRUE.equals(getRoleValue("ROLENAME", roleName, "LICENSECOUNTED"));
	}

	public static boolean isRoleCountedForLicenseGivenPtrxRoleId(long ptrxRoleId) throws DataAccessException {
		return Boolean.TRUE.equals(getRoleValue("ROLEID", ptrxRoleId, "LICENSECOUNTED"));
	}

}
