package com.adventnet.passtrix.client.util;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SQLPasswordUtil {

	/** The id of the autologon helper of that name (e.g. SSH, Windows Remote Desktop), or null. */
	public static Long getAutologonHelperId(String helperName) throws DataAccessException {
		return (Long) PersistenceHandler.getObjects("Ptrx_AutoLogonHelper", "HELPERNAME", helperName).getFirstValue("Ptrx_AutoLogonHelper", "HELPERID");
	}

	/** Whether a resource type of this sync type offers an SQL autologon helper. */
	public static boolean isSqlAutologonSupported(String syncType) throws DataAccessException {
		List<Object> sqlHelpers = new ArrayList<Object>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_AutoLogonHelper", "ISSQL", Boolean.TRUE).getRows("Ptrx_AutoLogonHelper"); it.hasNext();) {
			sqlHelpers.add(it.next().get("HELPERID"));
		}
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_OSType", (Criteria) null).getRows("Ptrx_OSType"); it.hasNext();) {
			Row type = it.next();
			if (syncType != null && syncType.equalsIgnoreCase((String) type.get("SYNCTYPE"))) {
				for (Long helperId : PMPUtils.getHelperIds((Long) type.get("OSID"))) {
					if (sqlHelpers.contains(helperId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
