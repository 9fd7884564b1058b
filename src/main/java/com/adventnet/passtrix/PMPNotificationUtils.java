package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import java.util.ArrayList;

public class PMPNotificationUtils {

	/** The resource that the account belongs to. */
	public static Long getResourceId(Long accountId) throws DataAccessException {
		return (Long) PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId).getFirstValue("Ptrx_Account", "RESOURCEID");
	}

	/** The accounts of the resource group that the user may see. */
	public static ArrayList<Long> getResGrpAccountId(Long resGrpId, Long userId) throws DataAccessException {
		return PersistenceHandler.getIdList("SELECT \"PTRX_AID\" FROM (" + PasswordHandler.getComputedQuery(userId, false, false, false, null, resGrpId) + ") \"G\"");
	}

	/** The resources (isResourceIds) or accounts of the criteria group that the user may see; none when the group is not a criteria group. */
	public static ArrayList<Long> getCriGrpAccIds(Long userId, Long groupId, boolean isResourceIds) throws DataAccessException {
		if (PersistenceHandler.getIdList("SELECT GROUPID FROM Ptrx_ResourceGroup WHERE GROUPID = ? AND ISCRITERIA = TRUE", groupId).isEmpty()) {
			return new ArrayList<Long>();
		}
		return PersistenceHandler.getIdList("SELECT " + (isResourceIds ? "\"PTRX_RID\"" : "\"PTRX_AID\"") + " FROM ("
				+ PasswordHandler.getComputedQuery(userId, isResourceIds, false, false, null, groupId) + ") \"G\"");
	}

	/** The resources that are members of the (static) resource group. */
	public static ArrayList<Long> getResIdsOfGroups(Long groupId) throws DataAccessException {
		return PersistenceHandler.getIdList("SELECT m.RESOURCEID FROM Ptrx_ResourceGroupMembers m JOIN Ptrx_ResourceGroup g ON g.GROUPID = m.GROUPID WHERE m.GROUPID = ? AND g.ISCRITERIA = FALSE", groupId);
	}

	/** The resources having accounts shared with the user, directly or through a resource group. */
	public static ArrayList<Long> getSharedResourceIds(Long userId) throws DataAccessException {
		return PersistenceHandler.getIdList("SELECT a.RESOURCEID FROM Ptrx_AccountSharing s JOIN Ptrx_Account a ON a.ACCOUNTID = s.ACCOUNTID WHERE s.USERID = ?"
				+ " UNION SELECT m.RESOURCEID FROM Ptrx_ResourceGroupSharing s JOIN Ptrx_ResourceGroupMembers m ON m.GROUPID = s.GROUPID WHERE s.USERID = ?", userId, userId);
	}
}
