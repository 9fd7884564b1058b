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

	/** The AD sync schedules (named ADSync_<SYNCID>) of groups that are no longer synchronized are removed. */
	public static void populateADSchedule() throws Exception {
		DataObject schedules = PersistenceHandler.getObjects("Schedule", null);
		java.util.List<Long> syncIds = PersistenceHandler.getIdList("SELECT SYNCID FROM Ptrx_ADSyncDetails");
		for (Iterator<Row> it = schedules.getRows("Schedule"); it.hasNext();) {
			Row schedule = it.next();
			String name = (String) schedule.get("SCHEDULE_NAME");
			if (name.startsWith("ADSync_") && !syncIds.contains(Long.valueOf(name.substring("ADSync_".length())))) {
				schedules.deleteRow(schedule);
			}
		}
		PersistenceHandler.update(schedules);
	}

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
