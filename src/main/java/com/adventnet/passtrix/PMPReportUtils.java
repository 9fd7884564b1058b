package com.adventnet.passtrix;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.Hashtable;
import java.util.Iterator;

public class PMPReportUtils {

	/** An integrity check that was running when the server stopped did not finish: it can be started again. */
	public static void resetIntegrityCheck() {
		try {
			if ("RUNNING".equals(PMPUtils.getConfiguration("INTEGRITY_CHECK_STATUS"))) {
				PMPUtils.updateConfiguration("INTEGRITY_CHECK_STATUS", "NOTSTARTED");
			}
		} catch (DataAccessException e) {
			Logger.getLogger(PMPReportUtils.class.getName()).log(Level.SEVERE, "The integrity check status could not be reset", e);
		}
	}

	/** The users the account is shared with: user id to permission (VIEW, MODIFY or MANAGE). */
	public static Hashtable getAccountSharedUserIdsWithAccess(Long accountId) throws DataAccessException {
		Hashtable<Long, String> shared = new Hashtable<Long, String>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_AccountSharing", new Criteria(new Column("Ptrx_AccountSharing", "ACCOUNTID"), accountId, QueryConstants.EQUAL)).getRows("Ptrx_AccountSharing"); it.hasNext();) {
			Row row = it.next();
			shared.put((Long) row.get("USERID"), (String) row.get("PERMISSION"));
		}
		return shared;
	}

	/** From user id to permission: the login names per permission (VIEWUSERS, VIEWMODIFYUSERS, MANAGEUSERS) and their
	 *  counts (VIEWUSERSSIZE, ...); empty when no user is given. */
	public static Hashtable getAccessBasedSharedUsersHash(Hashtable sharedUsersHash) throws DataAccessException {
		Hashtable<String, Object> users = new Hashtable<String, Object>();
		if (sharedUsersHash.isEmpty()) {
			return users;
		}
		String[][] keys = { { "VIEW", "VIEWUSERS" }, { "MODIFY", "VIEWMODIFYUSERS" }, { "MANAGE", "MANAGEUSERS" } };
		for (String[] key : keys) {
			StringBuilder names = new StringBuilder();
			int count = 0;
			for (Object userId : sharedUsersHash.keySet()) {
				if (key[0].equals(sharedUsersHash.get(userId))) {
					names.append(count++ == 0 ? "" : ", ").append(PersistenceHandler.getObjects("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "NAME"));
				}
			}
			users.put(key[1], count == 0 ? I18NUserUtil.getMsg("java.PMPReportUtils.No_users_available") : names.toString());
			users.put(key[1] + "SIZE", Integer.valueOf(count));
		}
		return users;
	}
}
