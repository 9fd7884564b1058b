package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * The Active Directory groups that are kept in sync with user groups.
 */
public class ADSyncDetails {

	/** Points the synchronized AD groups of that name at the user group now stored under it. */
	public static void updateUserGroupId(String groupName) throws Exception {
		Object groupId = PersistenceHandler.getObjects("Ptrx_UserGroup", new Criteria(new Column("Ptrx_UserGroup", "GROUPNAME"), groupName, QueryConstants.EQUAL))
				.getFirstValue("Ptrx_UserGroup", "USERGROUPID");
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_ADSyncDetails", new Criteria(new Column("Ptrx_ADSyncDetails", "GROUPNAME"), groupName, QueryConstants.EQUAL));
		for (Iterator<Row> it = dobj.getRows("Ptrx_ADSyncDetails"); it.hasNext();) {
			Row row = it.next();
			row.set("USERGROUPID", groupId);
			dobj.updateRow(row);
		}
		PersistenceHandler.update(dobj);
	}
}
