package com.adventnet.passtrix;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;

/**
 * Copies what an MSP administrator sets up into the client organizations.
 */
public class MSPReplicator {

	private static final MSPReplicator INSTANCE = new MSPReplicator();

	public static MSPReplicator getInstance() {
		return INSTANCE;
	}

	/** Adds the user group to each given client organization, or to all of them when none are given. */
	public void replicateAddUserGroupsInClient(String groupName, String description, List<Long> orgIds) throws Exception {
		DataObject orgs = PersistenceHandler.getObjects("Ptrx_Organization", null);
		DataObject groups = PersistenceHandler.persistence.constructDataObject();
		for (Iterator<Row> it = orgs.getRows("Ptrx_Organization"); it.hasNext();) {
			Long orgId = (Long) it.next().get("ORGID");
			if (orgIds == null || orgIds.contains(orgId)) {
				Row row = new Row("Ptrx_UserGroup");
				row.set("GROUPNAME", groupName);
				row.set("DESCRIPTION", description);
				row.set("ORGID", orgId);
				groups.addRow(row);
			}
		}
		PersistenceHandler.persistence.add(groups);
	}
}
