/*
 * Turns help-desk retrieval on or off for resource groups, and reads or changes the settings row
 * of a help-desk app in Ptrx_HelpDeskApps, found by its APP_NAME. Each write follows the same
 * steps: fetch the rows by a criteria, change them inside the DataObject, register each change
 * with updateRow, then persist the whole DataObject with one PersistenceHandler.update. The three
 * getters share getHelpDeskApp, so each of them reads the first row that matches the name.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class HelpDeskUtil {

	/** Turns help-desk retrieval of the resource group's passwords off (disable) or on; with subGroups also for the groups
	 * nested directly under it; with audit it records the change. */
	public static void updateResGroupHelpDeskDisable(Long groupId, boolean disable, boolean subGroups, boolean audit, String userName, String ipAddress) throws DataAccessException {
		// The group itself is always selected.
		Criteria criteria = new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL);
		if (subGroups) {
			// The OR adds only the groups whose PARENTID is this group, so the change reaches one
			// level down. For example, with group 5, child 7 and grandchild 9, only 5 and 7
			// change.
			criteria = criteria.or(new Column("Ptrx_ResourceGroup", "PARENTID"), groupId, QueryConstants.EQUAL);
		}
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_ResourceGroup", criteria);
		for (java.util.Iterator<Row> it = dobj.getRows("Ptrx_ResourceGroup"); it.hasNext();) {
			Row row = it.next();
			// The same flag is written to every selected row, whatever that row held before.
			row.set("HELPDESKDISABLED", disable);
			dobj.updateRow(row);
		}
		// Every changed row is persisted here, in a single update.
		PersistenceHandler.update(dobj);
		// Audit entries are written only after the update has returned, so a failed write leaves
		// none. The audit flag sits in the loop condition, so false skips the loop. True writes
		// one entry per changed group, subgroups included.
		for (java.util.Iterator<Row> it = dobj.getRows("Ptrx_ResourceGroup"); audit && it.hasNext();) {
			PersistenceHandler.resourceAudit(String.valueOf(it.next().get("GROUPNAME")), "N/A", userName, ipAddress, com.adventnet.passtrix.AuditConstants.resourceGroupHelpDeskChanged,
					I18NUtil.getMsg(disable ? "java.HelpDeskUtil.retrieval_disabled" : "java.HelpDeskUtil.retrieval_enabled"));
		}
	}

	/**
	 * Returns the first row whose APP_NAME equals appName. It is shared by the id, display-name
	 * and column-filter getters.
	 */
	private static Row getHelpDeskApp(String appName) throws DataAccessException {
		return PersistenceHandler.getObjects("Ptrx_HelpDeskApps", new Criteria(new Column("Ptrx_HelpDeskApps", "APP_NAME"), appName, QueryConstants.EQUAL)).getFirstRow("Ptrx_HelpDeskApps");
	}

	public static Long getHelpDeskAppId(String appName) throws DataAccessException {
		return (Long) getHelpDeskApp(appName).get("APP_ID");
	}

	public static String getAppDisplayName(String appName) throws DataAccessException {
		return (String) getHelpDeskApp(appName).get("DISPLAY_NAME");
	}

	/** Whether only the enabled columns of the app are read. */
	public static boolean isHelpDeskColumnFilterEnabled(String appName) throws DataAccessException {
		// Boolean.TRUE.equals makes a null COLUMN_FILTER read as false.
		return Boolean.TRUE.equals(getHelpDeskApp(appName).get("COLUMN_FILTER"));
	}

	public static void enableColumnFilter(String appName) throws DataAccessException {
		setColumnFilter(appName, true);
	}

	public static void disableColumnFilter(String appName) throws DataAccessException {
		setColumnFilter(appName, false);
	}

	/**
	 * Queries the row itself instead of using getHelpDeskApp, because the DataObject that holds
	 * the row is needed to update it.
	 */
	private static void setColumnFilter(String appName, boolean enabled) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_HelpDeskApps", new Criteria(new Column("Ptrx_HelpDeskApps", "APP_NAME"), appName, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Ptrx_HelpDeskApps");
		row.set("COLUMN_FILTER", enabled);
		dobj.updateRow(row);
		PersistenceHandler.update(dobj);
	}

}
