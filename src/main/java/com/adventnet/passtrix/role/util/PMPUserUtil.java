/*
 * Per-user rows in two tables. One method turns a login name into its user id and records an
 * imported-user row with its source. The other reads the user's ROLEID from Ptrx_UserDetails and
 * asks RoleUtil for that role's name and display name.
 */
package com.adventnet.passtrix.role.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.AbstractMap;
import java.util.Map;

public class PMPUserUtil {

	/** Records where the user (by login name) was imported from (1: Active Directory). */
	public static void addImportedUserMapping(String userName, Long source) throws DataAccessException {
		Row row = new Row("Ptrx_ImportedUsers");
		// The login name is resolved to the user id first, since the row stores only the id.
		row.set("USERID", PersistenceHandler.getUserId(userName));
		row.set("SOURCE", source);
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		// The new row is the only content of a freshly built DataObject, so update writes just
		// this row.
		PersistenceHandler.update(dobj);
	}

	/** The user's role: its id, with its name and display name. */
	public static Map.Entry<Long, String[]> getUserRoleProperties(Long userId) throws DataAccessException {
		Long roleId = (Long) PersistenceHandler.getObjects("Ptrx_UserDetails", new Criteria(new Column("Ptrx_UserDetails", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("Ptrx_UserDetails", "ROLEID");
		// The entry's key is the role id, and its value is an array holding the role name at index
		// 0 and the display name at index 1.
		return new AbstractMap.SimpleImmutableEntry<Long, String[]>(roleId, new String[] { RoleUtil.getUserRoleName(roleId), RoleUtil.getUserRoleDisplayName(roleId) });
	}

}
