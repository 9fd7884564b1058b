package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import javax.servlet.http.HttpServletRequest;

public class PasswordHandler {

	/** What the list views' custom columns C1..C12 show; C13..C24 are unused. */
	private static final String[] CUSTOM_COLUMNS = { "a.LOGINNAME", "a.NOTES", "r.COLUMN_CHAR1", "r.COLUMN_CHAR2", "r.COLUMN_CHAR3", "r.COLUMN_LONG1",
			"r.COLUMN_LONG2", "a.COLUMN_CHAR1", "a.COLUMN_CHAR2", "a.COLUMN_CHAR3", "a.COLUMN_LONG1", "a.COLUMN_LONG2" };

	/** The resources and accounts the signed-in user may see, in the organization of the request (see below). */
	public static String getComputedQuery(HttpServletRequest request, boolean withEmptyResources, boolean isDisabledResources, boolean isManagedOwned) throws DataAccessException {
		String orgId = MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdFromThreadLocal() : null;
		return getComputedQuery(PersistenceHandler.getUserId(request), withEmptyResources, isDisabledResources, isManagedOwned, orgId == null ? null : Long.valueOf(orgId));
	}

	public static String getComputedQuery(Long userId, boolean withEmptyResources, boolean isDisabledResources, boolean isManagedOwned, Long orgId) throws DataAccessException {
		return getComputedQuery(userId, withEmptyResources, isDisabledResources, isManagedOwned, orgId, null);
	}

	/**
	 * A derived table "PTRX_RES" of one row per resource and account: "PTRX_RID", "PTRX_AID", "PTRX_ATYPE" (the type's category),
	 * "PTRX_RNAME", "PTRX_DESC", "DOMAINNAME", "PTRX_DNSN", "PTRX_DEPT", "PTRX_LOTN", "PTRX_OSTYPE", "PTRX_RURL", "C1".."C24"; the
	 * caller appends its WHERE clause. A user sees what he owns, what is shared with him (MANAGE only when isManagedOwned) directly or
	 * through a resource group, and a super administrator everything. withEmptyResources keeps resources that have no account;
	 * isDisabledResources picks the disabled resources instead of the enabled ones; orgId and groupId, when given, narrow to that
	 * organization and to the members of that resource group.
	 */
	static String getComputedQuery(Long userId, boolean withEmptyResources, boolean isDisabledResources, boolean isManagedOwned, Long orgId, Long groupId) throws DataAccessException {
		String member = " AND m.RESOURCEID = r.RESOURCEID AND (m.ACCOUNTID IS NULL OR m.ACCOUNTID = a.ACCOUNTID)";
		String manage = isManagedOwned ? " AND s.PERMISSION = 'MANAGE'" : "";
		StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT r.RESOURCEID AS \"PTRX_RID\", a.ACCOUNTID AS \"PTRX_AID\", o.CATEGORY AS \"PTRX_ATYPE\", r.RESOURCENAME AS \"PTRX_RNAME\", r.RESOURCEDESC AS \"PTRX_DESC\", r.DOMAINNAME AS \"DOMAINNAME\", r.DNSNAME AS \"PTRX_DNSN\", r.DEPARTMENT AS \"PTRX_DEPT\", r.LOCATION AS \"PTRX_LOTN\", o.OSNAME AS \"PTRX_OSTYPE\", r.RESOURCEURL AS \"PTRX_RURL\"");
		for (int i = 1; i <= 24; i++) {
			sql.append(", ").append(i <= CUSTOM_COLUMNS.length ? CUSTOM_COLUMNS[i - 1] : "CAST(NULL AS VARCHAR(1))").append(" AS \"C").append(i).append('"');
		}
		sql.append(" FROM Ptrx_Resource r LEFT JOIN Ptrx_OSType o ON o.OSID = r.OSID ").append(withEmptyResources ? "LEFT " : "").append("JOIN Ptrx_Account a ON a.RESOURCEID = r.RESOURCEID");
		sql.append(" WHERE r.ISDISABLED = ").append(isDisabledResources);
		if (isManagedOwned || !ResourceUtils.isSuperAdmin(userId)) {
			sql.append(" AND (r.OWNERID = ").append(userId).append(" OR a.OWNERID = ").append(userId)
					.append(" OR EXISTS (SELECT 1 FROM Ptrx_AccountSharing s WHERE s.ACCOUNTID = a.ACCOUNTID AND s.USERID = ").append(userId).append(manage)
					.append(") OR EXISTS (SELECT 1 FROM Ptrx_ResourceGroupSharing s JOIN Ptrx_ResourceGroupMembers m ON m.GROUPID = s.GROUPID WHERE s.USERID = ")
					.append(userId).append(manage).append(member).append("))");
		}
		if (orgId != null) {
			sql.append(" AND r.ORGID = ").append(orgId);
		}
		if (groupId != null) {
			sql.append(" AND EXISTS (SELECT 1 FROM Ptrx_ResourceGroupMembers m WHERE m.GROUPID = ").append(groupId).append(member).append(')');
		}
		return sql.append(") \"PTRX_RES\"").toString();
	}
}
