package com.adventnet.passtrix.organization;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The organizations of the managed-service-provider edition and who manages them.
 */
public class OrganizationUtil {

	/** Each organization without one gets its alphanumeric key: the letters and digits of its name, upper case, and its id. */
	public void updateOrgAlphaNumKeyForOrganizations() throws DataAccessException {
		DataObject orgs = PersistenceHandler.getObjects("Ptrx_Organization", new Criteria(new Column("Ptrx_Organization", "ORGKEY"), null, QueryConstants.EQUAL));
		for (Iterator<Row> it = orgs.getRows("Ptrx_Organization"); it.hasNext();) {
			Row org = it.next();
			org.set("ORGKEY", ((String) org.get("ORGNAME")).replaceAll("[^A-Za-z0-9]", "").toUpperCase() + org.get("ORGID"));
			orgs.updateRow(org);
		}
		PersistenceHandler.update(orgs);
	}

	/** Each organization's id range (its first and last id): the rows of an organization have ids in its range. */
	public java.util.HashMap<Long, Long[]> getOrganizationIdRange() {
		java.util.HashMap<Long, Long[]> ranges = new java.util.HashMap<Long, Long[]>();
		try {
			for (java.util.Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_Organization", null).getRows("Ptrx_Organization"); it.hasNext();) {
				Row org = it.next();
				ranges.put((Long) org.get("ORGID"), new Long[] { (Long) org.get("IDRANGESTART"), (Long) org.get("IDRANGEEND") });
			}
		} catch (DataAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return ranges;
	}

	/** The key the organization's agents present: its own, or the installation's agent key when it has none (as the default organization). */
	public static String getAgentKeyForOrgId(String orgId) throws DataAccessException {
		Object key = PersistenceHandler.getObjects("Ptrx_Organization", new Criteria(new Column("Ptrx_Organization", "ORGID"), Long.valueOf(orgId), QueryConstants.EQUAL)).getFirstValue("Ptrx_Organization", "AGENTKEY");
		return key != null ? (String) key : PMPUtils.getConfiguration("AGENT_KEY");
	}

	private static final OrganizationUtil INSTANCE = new OrganizationUtil();

	public static OrganizationUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the user may manage the organization, or with anyOrg, any organization. */
	public static boolean isUserManagingOrg(Long userId, Long orgId, boolean anyOrg) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("Ptrx_OrgManagers", "USERID"), userId, QueryConstants.EQUAL);
		if (!anyOrg) {
			criteria = criteria.and(new Column("Ptrx_OrgManagers", "ORGID"), orgId, QueryConstants.EQUAL);
		}
		return PersistenceHandler.getObjects("Ptrx_OrgManagers", criteria).containsTable("Ptrx_OrgManagers");
	}

	/** Lets the user manage the organization, recording who granted it. */
	public static void addOrgprivilegesForUser(Long userId, Long orgId, Long grantedBy) throws DataAccessException {
		Row row = new Row("Ptrx_OrgManagers");
		row.set("USERID", userId);
		row.set("ORGID", orgId);
		row.set("ADDEDBY", grantedBy);
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		PersistenceHandler.persistence.add(dobj);
	}

	/** The path of the organization's login page under the server's URL: its name, URL-encoded. */
	public String getOrgLoginUrl(Long orgId) throws DataAccessException {
		String orgName = (String) PersistenceHandler.getObjects("Ptrx_Organization", new Criteria(new Column("Ptrx_Organization", "ORGID"), orgId, QueryConstants.EQUAL)).getFirstValue("Ptrx_Organization", "ORGNAME");
		return URLEncoder.encode(orgName, StandardCharsets.UTF_8);
	}
}
