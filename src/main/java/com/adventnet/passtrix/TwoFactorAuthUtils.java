package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TwoFactorAuthUtils {

	/** When a two-factor method is in use, each user without a two-factor user name gets one from the stored pattern. */
	public static void setGlobalTFA() throws DataAccessException {
		Map<String, String> detail = getTwoFactorAuthDetail();
		if (detail.isEmpty()) {
			return;
		}
		String column = detail.get("COLUMNNAME");
		com.adventnet.persistence.DataObject users = PersistenceHandler.getObjects("Ptrx_UserDetails", new Criteria(new Column("Ptrx_UserDetails", column), null, QueryConstants.EQUAL));
		for (java.util.Iterator<Row> it = users.getRows("Ptrx_UserDetails"); it.hasNext();) {
			Row user = it.next();
			Object login = PersistenceHandler.getObjects("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), user.get("USERID"), QueryConstants.EQUAL)).getFirstValue("AaaLogin", "NAME");
			if (login != null) {
				user.set(column, getTwoFactorName((String) login));
				users.updateRow(user);
			}
		}
		PersistenceHandler.update(users);
	}

	public static final String USER_NAME = "%username%";
	public static final String DOMAIN_NAME = "%domain%";

	/** The two-factor method in use: METHOD, COLUMNNAME (the user-name column of Ptrx_UserDetails), DISPLAYNAME2, DISPLAYNAME3; empty when none. */
	public static Map<String, String> getTwoFactorAuthDetail() throws DataAccessException {
		Map<String, String> detail = new HashMap<String, String>();
		Row method = PersistenceHandler.getObjects("Ptrx_TwoFactorMethods", new Criteria(new Column("Ptrx_TwoFactorMethods", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).getFirstRow("Ptrx_TwoFactorMethods");
		if (method != null) {
			for (String column : new String[] { "METHOD", "COLUMNNAME", "DISPLAYNAME2", "DISPLAYNAME3" }) {
				detail.put(column, (String) method.get(column));
			}
		}
		return detail;
	}

	public static boolean isTwoFactorEnabledGlobaly() throws DataAccessException {
		return !getTwoFactorAuthDetail().isEmpty();
	}

	/** The two-factor user name of a login name, by the stored pattern and cases. */
	public static String getTwoFactorName(String name) throws DataAccessException {
		return getTwoFactorName(name, PMPUtils.getConfiguration("2FACTOR_USERNAME_PATTERN"), PMPUtils.getConfiguration("2FACTOR_NAME_CASE"),
				PMPUtils.getConfiguration("2FACTOR_DOMAIN_CASE"));
	}

	/**
	 * The two-factor user name of a login name (user, domain\\user or user@domain): the pattern with %username% and
	 * %domain% replaced, each in its case ("lower", "upper", else as it is); no pattern keeps the name's own form.
	 */
	public static String getTwoFactorName(String name, String pattern, String nameCase, String domainCase) {
		if (name == null) {
			return null;
		}
		String user = name;
		String domain = "";
		int slash = name.indexOf('\\');
		int at = name.lastIndexOf('@');
		if (slash >= 0) {
			domain = name.substring(0, slash);
			user = name.substring(slash + 1);
		} else if (at >= 0) {
			user = name.substring(0, at);
			domain = name.substring(at + 1);
		}
		if (pattern == null || pattern.trim().isEmpty()) {
			pattern = slash >= 0 ? DOMAIN_NAME + "\\" + USER_NAME : at >= 0 ? USER_NAME + "@" + DOMAIN_NAME : USER_NAME;
		}
		return pattern.replace(USER_NAME, toCase(user, nameCase)).replace(DOMAIN_NAME, toCase(domain, domainCase));
	}

	private static String toCase(String value, String nameCase) {
		return "lower".equals(nameCase) ? value.toLowerCase(Locale.ROOT) : "upper".equals(nameCase) ? value.toUpperCase(Locale.ROOT) : value;
	}

}
