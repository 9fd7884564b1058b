package com.adventnet.passtrix;

import java.util.logging.Logger;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.persistence.DataObject;

import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import java.util.Hashtable;

import java.util.Collections;

/**
 * The managed-service-provider edition: whether it is on and which organization a request works in.
 */
public class MSPUtil {

	/** The database was made by a build of the same kind (MSP or not) as this one; a start on the other kind fails. */
	public static boolean isValidPMPBuild() throws DataAccessException {
		String buildType = PMPLicenseUtil.isMSPEdition() ? "MSP" : "PMP";
		String stored = PMPUtils.getConfiguration("BUILD_TYPE");
		if (stored == null) {
			PMPUtils.updateConfiguration("BUILD_TYPE", buildType);
		} else if (!stored.equals(buildType)) {
			throw new IllegalStateException("The database belongs to a " + stored + " build; this build is " + buildType);
		}
		return true;
	}

	public static void setIsMSP(boolean isMSP) {
		isMSPEnabled = isMSP;
	}

	/** Logs each view whose controller class is missing from this build, so that its page does not open. */
	public static void validateTemplateTables() throws DataAccessException {
		DataObject views = PersistenceHandler.getObjects("ViewConfiguration", null);
		for (Iterator<Row> it = views.getRows("ViewConfiguration"); it.hasNext();) {
			Row view = it.next();
			String controller = (String) view.get("CONTROLLERCLASS");
			try {
				if (controller != null) {
					Class.forName(controller);
				}
			} catch (ClassNotFoundException e) {
				Logger.getLogger(MSPUtil.class.getName()).severe("The view " + view.get("VIEWNAME") + " names the missing controller " + controller);
			}
		}
	}

	/** The administrators the licence still allows: its quota less the users whose role counts against it. */
	public static int getAvailableAdminCount() throws DataAccessException {
		int admins = 0;
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_Roles", null).getRows("Ptrx_Roles"); it.hasNext();) {
			Row role = it.next();
			if (RoleUtil.isRoleCountedForLicense((String) role.get("ROLENAME"))) {
				admins += PersistenceHandler.getRowCount("Ptrx_UserDetails", "ROLEID", role.get("ROLEID"));
			}
		}
		return FeatureEditionMapper.getAllowedAdministrators() - admins;
	}



	/** The name of the view as the organization of the request has it: its own copy, named after its id, in the MSP edition. */
	public static String getViewName(String viewName) {
		return isMSPEnabled && isMSPOrgInThread() ? viewName + "_" + getOrgIdFromThreadLocal() : viewName;
	}

	/** Sets the organization the thread works in; null: none. */
	public static void setOrgIdInThreadLocal(Long orgId) {
		ORG_ID.set(orgId);
	}

	private static final MSPUtil INSTANCE = new MSPUtil();

	public static MSPUtil getInstance() {
		return INSTANCE;
	}

	/** For each MSPCRITERIA_ variable of the list views' SQL, the id column whose organization range narrows the rows. */
	public Hashtable<String, String> getMSPCriteriaForQuery() {
		Hashtable<String, String> criteria = new Hashtable<String, String>();
		criteria.put("MSPCRITERIA_RESOURCE", "RESOURCEID");
		criteria.put("MSPCRITERIA_ACCOUNT", "ACCOUNTID");
		criteria.put("MSPCRITERIA_RESGROUP", "GROUPID");
		criteria.put("MSPCRITERIA_USER", "USERID");
		return criteria;
	}

	/** The table of the resource audit trail. */
	public static String getAuditTableName() {
		return "Ptrx_ResourceAudit";
	}

	/** The table of the recorded remote sessions. */
	public static String getRecordedSessionTableName() {
		return "Ptrx_RecordedSession";
	}

	/** The organization of the service provider itself: the default organization; its clients have the others. */
	public static Long getMSPOrgId() {
		return DEFAULT_ORG_ID;
	}

	/** Whether the request works in a client organization rather than the service provider's own. */
	public static boolean isMSPUserOnOtherOrg() {
		return isMSPEnabled && isMSPOrgInThread() && Long.parseLong(getOrgIdFromThreadLocal()) != getMSPOrgId();
	}

	/** The user of this login name in the organization; without MSP, the one user of that name. */
	public static Long getUserId(String loginName, Long orgId) throws DataAccessException {
		if (!isMSPEnabled) {
			return PersistenceHandler.getUserId(loginName);
		}
		java.util.ArrayList<Long> ids = PersistenceHandler.getIdList("SELECT l.USER_ID FROM AaaLogin l JOIN Ptrx_UserDetails d ON d.USERID = l.USER_ID WHERE l.NAME = ? AND d.ORGID = ?", loginName, orgId);
		return ids.isEmpty() ? null : ids.get(0);
	}

	/** The names of the resource groups with the given ids. */
	public static java.util.ArrayList<String> getResGroupNames(java.util.List<String> groupIds) throws DataAccessException {
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (String groupId : groupIds) {
			String name = PMPUtils.getGroupName(Long.valueOf(groupId));
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}

	/** Whether the text is a whole number that fits a long. */
	public static boolean isNumeric(String value) {
		try {
			Long.parseLong(value == null ? "" : value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Records the file name (in MSPConstants.IMAGES_DIR) of the logo the organization of the request shows. */
	public static void setLogoFileName(String fileName) throws DataAccessException {
		PMPUtils.updateRebrandSettings(getOrgIdFromThreadLocal(), Collections.<String, Object>singletonMap("LOGO_FILE", fileName));
	}


	public static boolean isMSPEnabled = false;

	private static final ThreadLocal<Long> ORG_ID = new ThreadLocal<Long>();

	public static boolean isMSPOrgInThread() {
		return ORG_ID.get() != null;
	}

	/** The organization of an installation without MSP, or of a request that works in none. */
	public static final long DEFAULT_ORG_ID = 0L;

	/** The id of the organization the request works in, as text; the default organization when none is set. */
	public static String getOrgIdFromThreadLocal() {
		Long orgId = ORG_ID.get();
		return String.valueOf(orgId != null ? orgId.longValue() : DEFAULT_ORG_ID);
	}

	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
	}
}
