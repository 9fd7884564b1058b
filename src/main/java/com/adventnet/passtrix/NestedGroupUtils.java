package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class NestedGroupUtils {

	/** Whether the user owns the group or holds the MANAGE share of it, or of a group it is nested in. */
	public static boolean isGroupManageable(Long userId, Long groupId) throws DataAccessException {
		for (Long id = groupId; id != null;) {
			Row group = PersistenceHandler.getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), id, QueryConstants.EQUAL)).getFirstRow("Ptrx_ResourceGroup");
			if (group == null) {
				return false;
			}
			Criteria manage = new Criteria(new Column("Ptrx_ResourceGroupSharing", "GROUPID"), id, QueryConstants.EQUAL)
					.and(new Column("Ptrx_ResourceGroupSharing", "USERID"), userId, QueryConstants.EQUAL)
					.and(new Column("Ptrx_ResourceGroupSharing", "PERMISSION"), "MANAGE", QueryConstants.EQUAL);
			if (userId.equals(group.get("OWNERID")) || PersistenceHandler.getObjects("Ptrx_ResourceGroupSharing", manage).containsTable("Ptrx_ResourceGroupSharing")) {
				return true;
			}
			id = (Long) group.get("PARENTID");
		}
		return false;
	}


	/** The level a group nested under the given parent group takes: one below the parent's own level. */
	public static long getParentLevel(long parentId) throws DataAccessException {
		Object level = PersistenceHandler.getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), parentId, QueryConstants.EQUAL)).getFirstValue("Ptrx_ResourceGroup", "LEVELNO");
		return (level == null ? 0 : ((Number) level).longValue()) + 1;
	}
}
