/*
 * Keeps one Ptrx_UserStatus row per user, which updateUserStatus upserts, and lists users by that
 * status. getUsersDetails joins user details to login and status rows in a single query.
 * isEntryAvailable is a general check for whether any row matches a value.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class UserUtils {

	public static final String ACTIVE = "ACTIVE";
	public static final String DISABLED = "DISABLED";

	/** Enables or disables the user's sign-in (Ptrx_UserStatus), recording who did it and when. */
	public static void updateUserStatus(Long userId, boolean enable, Long modifiedBy) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_UserStatus", new Criteria(new Column("Ptrx_UserStatus", "USERID"), userId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Ptrx_UserStatus");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("Ptrx_UserStatus");
			row.set("USERID", userId);
		}
		// Stores the same ACTIVE and DISABLED strings that getUsersDetails compares against.
		row.set("STATUS", enable ? ACTIVE : DISABLED);
		row.set("MODIFIEDBY", modifiedBy);
		// Time in epoch milliseconds.
		row.set("MODIFIEDTIME", System.currentTimeMillis());
		if (isNew) {
			dobj.addRow(row);
		} else {
			dobj.updateRow(row);
		}
		PersistenceHandler.update(dobj);
	}

	/**
	 * The users of the given status, by user id (as text): each with its USERID, NAME (login name) and STATUS. A user
	 * without a status row is active; withUnlisted tells whether such users count among the active ones.
	 */
	public static HashMap<String, LinkedHashMap> getUsersDetails(String status, boolean withUnlisted) throws DataAccessException {
		SelectQueryImpl query = new SelectQueryImpl(new Table("Ptrx_UserDetails"));
		query.addSelectColumns(Arrays.asList(new Column("Ptrx_UserDetails", "*"), new Column("AaaLogin", "*"), new Column("Ptrx_UserStatus", "*")));
		// Both joins are left joins, so users lacking a login row or a status row still appear,
		// with that row absent.
		query.addJoin(new Join("Ptrx_UserDetails", "AaaLogin", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("Ptrx_UserDetails", "Ptrx_UserStatus", new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
		DataObject dobj = PersistenceHandler.persistence.get(query);
		HashMap<String, LinkedHashMap> users = new HashMap<String, LinkedHashMap>();
		for (Iterator<Row> it = dobj.getRows("Ptrx_UserDetails"); it.hasNext();) {
			Row user = it.next();
			// Finds, within the joined result, the status row that belongs to this user.
			Row statusRow = dobj.getRow("Ptrx_UserStatus", user);
			// For example, when asking for ACTIVE, a user without a status row is included only
			// when withUnlisted is true; otherwise the status is null and no match occurs.
			// Unlisted users never match DISABLED.
			String userStatus = statusRow == null ? (withUnlisted ? ACTIVE : null) : (String) statusRow.get("STATUS");
			// status must not be null, since equals is called on it.
			if (status.equals(userStatus)) {
				Row login = dobj.getRow("AaaLogin", user);
				LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
				details.put("USERID", user.get("USERID"));
				// A user without a login row gets a null NAME.
				details.put("NAME", login == null ? null : login.get("NAME"));
				details.put("STATUS", userStatus);
				// Keys are the user id as text. Each inner map keeps its insertion order USERID,
				// NAME, STATUS, while the outer HashMap has no order.
				users.put(String.valueOf(user.get("USERID")), details);
			}
		}
		return users;
	}

	/** Whether the table holds a row whose column has this value. */
	public static boolean isEntryAvailable(String value, String tableName, String columnName) throws DataAccessException {
		// containsTable answers true when the result holds at least one row of the table.
		return PersistenceHandler.getObjects(tableName, new Criteria(new Column(tableName, columnName), value, QueryConstants.EQUAL)).containsTable(tableName);
	}

}
