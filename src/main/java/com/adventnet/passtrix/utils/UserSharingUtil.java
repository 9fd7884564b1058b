/*
 * Gives a user MANAGE on every row of a table by upserting into that table's sharing table.
 * Accounts are handled first and resource groups second, and each is persisted with its own
 * update, so a failure in the second call leaves the account sharing already saved.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UserSharingUtil {

	/** Gives the user the manage permission on every account and resource group (the remote-access-only model shares all alike). */
	public static void performGlobalOwnership(Long userId) throws DataAccessException {
		share(userId, "Ptrx_Account", "ACCOUNTID", "Ptrx_AccountSharing");
		share(userId, "Ptrx_ResourceGroup", "GROUPID", "Ptrx_ResourceGroupSharing");
	}

	private static void share(Long userId, String table, String idColumn, String sharingTable) throws DataAccessException {
		DataObject shared = PersistenceHandler.getObjects(sharingTable, new Criteria(new Column(sharingTable, "USERID"), userId, QueryConstants.EQUAL));
		Set<Object> known = new HashSet<Object>();
		// The user's existing sharing rows are raised to MANAGE, and their ids are remembered.
		for (Iterator<Row> it = shared.getRows(sharingTable); it.hasNext();) {
			Row row = it.next();
			known.add(row.get(idColumn));
			row.set("PERMISSION", "MANAGE");
			shared.updateRow(row);
		}
		// known.add answers false for ids already shared, so an id gets a new sharing row only
		// once and existing rows are never duplicated.
		for (Iterator<Row> it = PersistenceHandler.getObjects(table, null).getRows(table); it.hasNext();) {
			Object id = it.next().get(idColumn);
			if (known.add(id)) {
				Row row = new Row(sharingTable);
				row.set(idColumn, id);
				row.set("USERID", userId);
				row.set("PERMISSION", "MANAGE");
				shared.addRow(row);
			}
		}
		PersistenceHandler.update(shared);
	}

}
