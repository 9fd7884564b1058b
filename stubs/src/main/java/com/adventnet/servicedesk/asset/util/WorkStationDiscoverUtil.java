/* Stand-in for the outside asset discovery library (no registry serves it): lists the users of an Active Directory
   container over LDAP through JNDI. */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.authentication.lm.ADHandler;
import java.util.ArrayList;
import java.util.List;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class WorkStationDiscoverUtil {
	private static final WorkStationDiscoverUtil INSTANCE = new WorkStationDiscoverUtil();

	public static WorkStationDiscoverUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The account names (sAMAccountName) of the users, not computers, directly in the container at adsPath
	 * (LDAP://host/DN, with the scope ??sub also those below it) that changed since the time given as yyyyMMddHHmmss.
	 */
	public String[] getADUsersFromDomain(String domainName, String adsPath, String loginName, String password, String changedSince, boolean ssl) throws NamingException {
		String path = adsPath.substring(adsPath.indexOf("//") + 2);
		String[] dnAndScope = path.substring(path.indexOf('/') + 1).split("\\?", -1);
		SearchControls controls = new SearchControls();
		controls.setSearchScope(dnAndScope.length > 2 && "sub".equalsIgnoreCase(dnAndScope[2]) ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
		controls.setReturningAttributes(new String[] { "sAMAccountName" });
		DirContext ctx = ADHandler.connect(path.substring(0, path.indexOf('/')), domainName, loginName, password, ssl);
		try {
			List<String> users = new ArrayList<String>();
			NamingEnumeration<SearchResult> found = ctx.search(dnAndScope[0], "(&(objectClass=user)(!(objectClass=computer))(whenChanged>={0}))", new Object[] { changedSince + ".0Z" }, controls);
			while (found.hasMore()) {
				Attribute name = found.next().getAttributes().get("sAMAccountName");
				if (name != null) {
					users.add(String.valueOf(name.get()));
				}
			}
			return users.toArray(new String[0]);
		} finally {
			ctx.close();
		}
	}
}
