package com.adventnet.passtrix.client.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The edition the licence gives, as the database last recorded it, and what a change of edition does to the roles.
 */
public class LicenseController {

	private static Logger logger = Logger.getLogger(LicenseController.class.getName());

	/** The feature roles that only an edition from the given one up includes. */
	private static final Map<String, Byte> FEATURE_EDITIONS = Map.of("Analytics", FeatureEditionMapper.ENTERPRISE_EDITION);

	public static String getEditionFromDB() throws Exception {
		return PMPUtils.getConfiguration("EDITION");
	}

	public static String getProductModelFromDB() throws Exception {
		return PMPUtils.getConfiguration("PRODUCT_MODEL");
	}

	/** Records the edition and product model of this start. */
	public static void setEditionChangesInDB() throws Exception {
		PMPUtils.updateConfiguration("EDITION", FeatureEditionMapper.getEditionName(FeatureEditionMapper.getCurrentEdition()));
		PMPUtils.updateConfiguration("PRODUCT_MODEL", FeatureEditionMapper.getCurrentProductModel().name());
	}

	/**
	 * The administrators beyond what the edition allows, the latest added first, get the default role; each change is
	 * audited.
	 */
	public static void assignRolesBasedOnLicense(boolean productModelChanged) throws Exception {
		logger.info("Assigning roles for the " + FeatureEditionMapper.getEditionName(FeatureEditionMapper.getCurrentEdition()) + " edition"
				+ (productModelChanged ? ", product model changed" : ""));
		DataObject users = PersistenceHandler.getObjects("Ptrx_UserDetails", null);
		List<Row> admins = new ArrayList<Row>();
		for (Iterator<Row> it = users.getRows("Ptrx_UserDetails"); it.hasNext();) {
			Row user = it.next();
			if (user.get("ROLEID") != null && RoleUtil.isRoleCountedForLicenseGivenPtrxRoleId((Long) user.get("ROLEID"))) {
				admins.add(user);
			}
		}
		admins.sort(Comparator.comparing((Row user) -> (Long) user.get("USERID")).reversed());
		Object defaultRoleId = PersistenceHandler.getObjects("Ptrx_Roles", new Criteria(new Column("Ptrx_Roles", "ROLENAME"), RoleUtil.getDefaultRole(), QueryConstants.EQUAL))
				.getFirstValue("Ptrx_Roles", "ROLEID");
		for (int i = 0; i < admins.size() - FeatureEditionMapper.getAllowedAdministrators(); i++) {
			Row user = admins.get(i);
			user.set("ROLEID", defaultRoleId);
			users.updateRow(user);
			PersistenceHandler.userAudit(PMPUtils.getUserName((Long) user.get("USERID")), "System", "localhost", AuditConstants.userModified,
					"Role changed to " + RoleUtil.getDefaultRole() + ": the edition allows " + FeatureEditionMapper.getAllowedAdministrators() + " administrators");
		}
		PersistenceHandler.update(users);
	}

	/** The feature roles that the edition does not include are taken from every role. */
	public static void assignFeatures(String oldEdition) throws Exception {
		logger.info("Edition changed from " + oldEdition + " to " + FeatureEditionMapper.getEditionName(FeatureEditionMapper.getCurrentEdition()));
		for (Map.Entry<String, Byte> feature : FEATURE_EDITIONS.entrySet()) {
			if (FeatureEditionMapper.getCurrentEdition() < feature.getValue()) {
				PersistenceHandler.delete(new Criteria(new Column("Ptrx_RoleFeatures", "FEATURENAME"), feature.getKey(), QueryConstants.EQUAL));
			}
		}
	}
}
