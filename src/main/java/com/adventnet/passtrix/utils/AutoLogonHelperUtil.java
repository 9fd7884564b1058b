package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;

public class AutoLogonHelperUtil {

	/** The setting (Ptrx_Configuration) that lets administrators give the super-admin scope. */
	public static final String SUPER_ADMIN_SETTING = "SUPERADMIN_SCOPE_ENABLED";

	/** Whether administrators may give the super-admin scope (else only super admins may). */
	public static boolean isSuperAdminSettingEnabled() throws com.adventnet.persistence.DataAccessException {
		return "true".equals(com.adventnet.passtrix.PMPUtils.getConfiguration(SUPER_ADMIN_SETTING));
	}


	/**
	 * The condition, followed by " AND ", that keeps the resource types a remote-connection view lists: WindowsRDP the Windows types,
	 * LinuxSSH the Linux ones, SqlPasswords the MS SQL ones, AutoLogonPasswords all three. qualified names the type column
	 * Ptrx_OSType.OSNAME, else the list views' PTRX_OSTYPE, quoted for PostgreSQL when isPGSQL.
	 */
	public static String getOSTypeCriteriaForView(String viewName, boolean qualified, boolean isPGSQL) throws com.adventnet.persistence.DataAccessException {
		String[] syncTypes = viewName.startsWith("WindowsRDP") ? new String[] { "Windows" } : viewName.startsWith("LinuxSSH") ? new String[] { "Linux" }
				: viewName.startsWith("SqlPasswords") ? new String[] { "MSSQL" } : new String[] { "Windows", "Linux", "MSSQL" };
		DataObject types = PersistenceHandler.getObjects("Ptrx_OSType", new Criteria(new Column("Ptrx_OSType", "SYNCTYPE"), syncTypes, QueryConstants.IN));
		StringBuilder names = new StringBuilder();
		for (Iterator<?> it = types.getRows("Ptrx_OSType"); it.hasNext();) {
			names.append(names.length() == 0 ? "" : ",").append('\'').append(((String) ((Row) it.next()).get("OSNAME")).replace("'", "''")).append('\'');
		}
		String column = qualified ? "Ptrx_OSType.OSNAME" : isPGSQL ? "\"PTRX_OSTYPE\"" : "PTRX_OSTYPE";
		return names.length() == 0 ? "(1 = 0) AND " : "(" + column + " IN (" + names + ")) AND ";
	}
}
