package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.client.util.ClientUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import javax.naming.ldap.Rdn;

/**
 * Active Directory: paths of organizational units and the user groups made from them. An OU is named by its
 * path from the domain, outermost first, e.g. "Sales/Europe"; an empty path is the domain itself.
 */
public class ActiveDirectoryUtil {

	/** On Windows, the domain this machine belongs to (USERDNSDOMAIN) is added to the known domains. */
	public static void discoverDomainsForWindowsInstallation() {
		String domain = System.getenv("USERDNSDOMAIN");
		if (!ClientUtil.isWindows || domain == null) {
			return;
		}
		try {
			DataObject domains = PersistenceHandler.getObjects("ActiveDirectoryInfo", new Criteria(new Column("ActiveDirectoryInfo", "DEFAULTDOMAIN"), domain, QueryConstants.EQUAL));
			if (!domains.containsTable("ActiveDirectoryInfo")) {
				Row row = new Row("ActiveDirectoryInfo");
				row.set("DEFAULTDOMAIN", domain);
				row.set("SERVERNAME", System.getenv("LOGONSERVER"));
				domains.addRow(row);
				PersistenceHandler.update(domains);
			}
		} catch (DataAccessException e) {
			Logger.getLogger(ActiveDirectoryUtil.class.getName()).log(Level.SEVERE, "The domain of this machine could not be added", e);
		}
	}

	/**
	 * The OU's distinguished name, e.g. OU=Europe,OU=Sales,DC=example,DC=com; withProvider makes it an LDAP URL on the
	 * domain (LDAP://example.com/...), subTree adds the scope that searches below the OU too (??sub).
	 */
	public static String getADSPath(String domainName, String ouPath, boolean subTree, boolean withProvider) {
		StringBuilder dn = new StringBuilder();
		if (ouPath != null && !ouPath.isEmpty()) {
			for (String ou : ouPath.split("/")) {
				dn.insert(0, "OU=" + Rdn.escapeValue(ou) + ",");
			}
		}
		for (String dc : domainName.split("\\.")) {
			dn.append("DC=").append(Rdn.escapeValue(dc)).append(',');
		}
		dn.setLength(dn.length() - 1);
		return (withProvider ? "LDAP://" + domainName + "/" : "") + dn + (subTree ? "??sub" : "");
	}

	/**
	 * The name of the OU's node: its last name (leafOnly) or its whole path, the domain's name for the domain itself,
	 * or with asDN its path as getADSPath gives it; withDomain puts the domain name and a slash before it.
	 */
	public static String getNodeName(boolean withDomain, String domainName, String ouPath, boolean asDN, boolean withProvider, boolean leafOnly) {
		String node;
		if (asDN) {
			node = getADSPath(domainName, ouPath, false, withProvider);
		} else if (ouPath == null || ouPath.isEmpty()) {
			node = domainName;
		} else {
			node = leafOnly ? ouPath.substring(ouPath.lastIndexOf('/') + 1) : ouPath;
		}
		return withDomain ? domainName + "/" + node : node;
	}

	/** Makes the user (by login name) a member of the user group of this name, unless it is one already or no such user exists. */
	public static void addUserToUserGroup(String groupName, String userName) throws DataAccessException {
		Long groupId = (Long) PersistenceHandler.getObjects("Ptrx_UserGroup", new Criteria(new Column("Ptrx_UserGroup", "GROUPNAME"), groupName, QueryConstants.EQUAL)).getFirstValue("Ptrx_UserGroup", "USERGROUPID");
		addUserToUserGroup(groupId, PersistenceHandler.getUserId(userName));
	}

	/** Makes the user a member of the user group, unless it is one already or either is missing. */
	public static void addUserToUserGroup(Long groupId, Long userId) throws DataAccessException {
		Criteria member = new Criteria(new Column("Ptrx_UserGroupMembers", "USERGROUPID"), groupId, QueryConstants.EQUAL).and(new Column("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL);
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_UserGroupMembers", member);
		if (groupId != null && userId != null && !dobj.containsTable("Ptrx_UserGroupMembers")) {
			Row row = new Row("Ptrx_UserGroupMembers");
			row.set("USERGROUPID", groupId);
			row.set("USERID", userId);
			dobj.addRow(row);
			PersistenceHandler.update(dobj);
		}
	}
}
