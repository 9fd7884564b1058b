package com.adventnet.passtrix;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import com.adventnet.persistence.DataAccessException;
import java.util.ArrayList;

public class AccessControlUtils {

	private static void moveRequests(String fromStatus, String toStatus, boolean onlyEnded) {
		try {
			DataObject requests = PersistenceHandler.getObjects("Ptrx_RequestRelease", new Criteria(new Column("Ptrx_RequestRelease", "STATUS"), fromStatus, QueryConstants.EQUAL));
			for (Iterator<Row> it = requests.getRows("Ptrx_RequestRelease"); it.hasNext();) {
				Row request = it.next();
				Long end = (Long) request.get("CHECKOUTENDTIME");
				if (!onlyEnded || (end != null && end < System.currentTimeMillis())) {
					request.set("STATUS", toStatus);
					requests.updateRow(request);
				}
			}
			PersistenceHandler.update(requests);
		} catch (DataAccessException e) {
			Logger.getLogger(AccessControlUtils.class.getName()).log(Level.SEVERE, "Password requests could not be updated", e);
		}
	}

	/** Passwords whose check-out time ended while the server was down are checked in. */
	public static void checkOutPasswordAtServerStart() {
		moveRequests("CHECKEDOUT", "CHECKEDIN", true);
	}

	/** A password in use through a session of the landing server when it stopped is checked out again, for a new session. */
	public static void delegateLSPActiveSession() {
		moveRequests("INUSE", "CHECKEDOUT", false);
	}

	/** The resources whose passwords are released only on approval (access control enabled). */
	public static ArrayList<Long> getAccessControlEnabledResources() throws DataAccessException {
		return PersistenceHandler.getIdList("SELECT RESOURCEID FROM Ptrx_AccessControl WHERE ENABLED = TRUE");
	}

	/** The resources whose access control does not apply to the user. */
	public static ArrayList<Long> getAccessControlExcludedResources(Long userId) throws DataAccessException {
		return PersistenceHandler.getIdList("SELECT RESOURCEID FROM Ptrx_AccessControlExcluded WHERE USERID = ?", userId);
	}

	public static ArrayList<Long> getOwnedResources(Long userId) throws DataAccessException {
		return PersistenceHandler.getIdList("SELECT RESOURCEID FROM Ptrx_Resource WHERE OWNERID = ?", userId);
	}
}
