/* Stand-in for the outside Active Directory login module (no registry serves it): signs in to a domain controller
   and reads a user's details over LDAP through JNDI. */
package com.adventnet.authentication.lm;

import com.adventnet.persistence.PersistenceInitializer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ADHandler {
	private static final Logger LOGGER = Logger.getLogger(ADHandler.class.getName());

	/**
	 * Signs in to the LDAP server (a domain controller, or the domain's DNS name) on the port of the setting ad.ldap.port
	 * (ad.ldaps.port over SSL); a login name without a domain signs in as login@domain.
	 */
	public static DirContext connect(String server, String domainName, String loginName, String password, boolean ssl) throws NamingException {
		String portSetting = ssl ? "ad.ldaps.port" : "ad.ldap.port";
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + server + ":" + System.getProperty(portSetting, PersistenceInitializer.getConfigurationValue(portSetting)));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, loginName.matches(".*[@\\\\=].*") ? loginName : loginName + "@" + domainName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialDirContext(env);
	}

	/**
	 * The details of the domain user with this account name (sAMAccountName): the properties under "General" hold
	 * emailAddress, telephoneNumber and mobile where the user has them. Null when the user or the server cannot be read.
	 */
	public Properties getADUserProperty(String userName, String domainName, String dcName, String loginName, String password, boolean ssl) {
		try {
			DirContext ctx = connect(dcName, domainName, loginName, password, ssl);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(new String[] { "mail", "telephoneNumber", "mobile" });
				NamingEnumeration<SearchResult> found = ctx.search("DC=" + domainName.replace(".", ",DC="), "(&(objectClass=user)(sAMAccountName={0}))", new Object[] { userName }, controls);
				if (!found.hasMore()) {
					return null;
				}
				Attributes attributes = found.next().getAttributes();
				Properties general = new Properties();
				String[][] names = { { "emailAddress", "mail" }, { "telephoneNumber", "telephoneNumber" }, { "mobile", "mobile" } };
				for (String[] name : names) {
					Attribute attribute = attributes.get(name[1]);
					if (attribute != null) {
						general.setProperty(name[0], String.valueOf(attribute.get()));
					}
				}
				Properties props = new Properties();
				props.put("General", general);
				return props;
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			LOGGER.log(Level.WARNING, "Reading the user " + userName + " of " + domainName + " from " + dcName + " failed", e);
			return null;
		}
	}
}
