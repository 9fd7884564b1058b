package com.adventnet.passtrix;

import java.io.File;
import java.util.logging.Logger;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HexFormat;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's shared access to its tables: users, user groups, personal records and the audit trail.
 */
public class PersistenceHandler {

	/** The port of the remote desktop gateway, read at start. */
	public static int sparkGatewayPort;

	/** After the seed data, each identity column continues after the highest id the seed gave. */
	public static void handleScharXmlPopulatedValues() throws Exception {
		try (java.sql.Connection con = PersistenceInitializer.getConnection();
				java.sql.PreparedStatement ps = con.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND IS_IDENTITY = 'YES'");
				java.sql.ResultSet rs = ps.executeQuery(); java.sql.Statement st = con.createStatement()) {
			while (rs.next()) {
				try (java.sql.ResultSet max = st.executeQuery("SELECT COALESCE(MAX(" + rs.getString(2) + "), 0) FROM " + rs.getString(1))) {
					max.next();
					long next = Math.max(max.getLong(1) + 1, 100);
					try (java.sql.Statement alter = con.createStatement()) {
						alter.execute("ALTER TABLE " + rs.getString(1) + " ALTER COLUMN " + rs.getString(2) + " RESTART WITH " + next);
					}
				}
			}
		}
	}

	/** Runs the installation's own additions to the database, conf/custom.sql (or the given file), when it exists. */
	public static void populateCustomDB(String fileName) throws Exception {
		File file = new File(fileName != null ? fileName : System.getProperty("server.home") + File.separator + "conf" + File.separator + "custom.sql");
		if (file.isFile()) {
			try (java.sql.Connection con = PersistenceInitializer.getConnection(); java.sql.PreparedStatement ps = con.prepareStatement("RUNSCRIPT FROM ?")) {
				ps.setString(1, file.getPath());
				ps.execute();
			}
		}
	}

	/** The class that signs users in through the named way (AD, RADIUS, local). */
	public static void updateAuthConfig(String authenticator, String className) throws DataAccessException {
		PMPUtils.updateConfiguration("AUTH." + authenticator, className);
	}

	/** Records the database in use; a change of its version is logged as an upgrade. */
	public static void updateDatabase(String dbType) throws DataAccessException {
		String old = PMPUtils.getConfiguration("DB_VERSION");
		if (old != null && !old.equals(dbType)) {
			Logger.getLogger(PersistenceHandler.class.getName()).info("Database upgraded from " + old + " to " + dbType);
		}
		PMPUtils.updateConfiguration("DB_VERSION", dbType);
	}

	private static void resetStatus(String name, String status) {
		try {
			PMPUtils.updateConfiguration(name, status);
		} catch (DataAccessException e) {
			Logger.getLogger(PersistenceHandler.class.getName()).severe("The status " + name + " could not be reset: " + e);
		}
	}

	/** The status of the user import from a file (an import cut short by a stop is over). */
	public static void resetImportUserStatus(String status) {
		resetStatus("USER_IMPORT_STATUS", status);
	}

	/** The status of the resource import (an import cut short by a stop is over). */
	public static void resetResImportStatus(String status) {
		resetStatus("RESOURCE_IMPORT_STATUS", status);
	}

	/** Adds the user's personal category with its fields (column name to label; blank labels are no fields). */
	public static void addUDFAccounts(String accName, String icon, String userName, HashMap udfHash) throws DataAccessException {
		Row row = new Row("Ptrx_UDFAccounts");
		row.set("USERID", getUserId(userName));
		row.set("ACCNAME", accName);
		row.set("ICON", icon);
		Long udfAccountId = addRow(row, "UDFACCOUNTID");
		for (Object entry : udfHash.entrySet()) {
			Map.Entry<String, String> field = (Map.Entry<String, String>) entry;
			if (field.getValue() != null && !field.getValue().trim().isEmpty()) {
				Row fieldRow = new Row("Ptrx_UDFAccCustAtri");
				fieldRow.set("UDFACCOUNTID", udfAccountId);
				fieldRow.set("COLUMNNAME", field.getKey());
				fieldRow.set("ALIASNAME", field.getValue().trim());
				addRow(fieldRow, null);
			}
		}
	}

	/** The id of the user's personal category of this name, or null when he has none. */
	public static Long getUDFAccountId(String accName, String userName) throws DataAccessException {
		return (Long) getObjects("Ptrx_UDFAccounts", new Criteria(new Column("Ptrx_UDFAccounts", "ACCNAME"), accName, QueryConstants.EQUAL)
				.and(new Column("Ptrx_UDFAccounts", "USERID"), getUserId(userName), QueryConstants.EQUAL)).getFirstValue("Ptrx_UDFAccounts", "UDFACCOUNTID");
	}

	/** Where the user keeps the key of his personal passwords (PassKey, OwnKeyStore, ...), or null when he set none. */
	public static String getStorageType(Long userId) throws DataAccessException {
		return (String) getObjects("Ptrx_PersonalStorage", new Criteria(new Column("Ptrx_PersonalStorage", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("Ptrx_PersonalStorage", "STORAGETYPE");
	}

	/** Deletes the entries (DUMMYID) of the user's personal category; false when the category is not his or no entry went. */
	public static boolean deleteUDFAccDetails(Long udfAccountId, String[] dummyIds, Long userId) throws DataAccessException {
		if (getObjects("Ptrx_UDFAccounts", new Criteria(new Column("Ptrx_UDFAccounts", "UDFACCOUNTID"), udfAccountId, QueryConstants.EQUAL)
				.and(new Column("Ptrx_UDFAccounts", "USERID"), userId, QueryConstants.EQUAL)).isEmpty()) {
			return false;
		}
		Long[] ids = PMPUtils.getValidLongArrayFromStringArray(dummyIds);
		return delete(new Criteria(new Column("Ptrx_UDFAccDetails", "UDFACCOUNTID"), udfAccountId, QueryConstants.EQUAL)
				.and(new Column("Ptrx_UDFAccDetails", "DUMMYID"), ids, QueryConstants.IN)) > 0;
	}

	/** The rows of the table whose column holds the value. */
	public static DataObject getObjects(String tableName, String columnName, Object value) throws DataAccessException {
		return getObjects(tableName, new Criteria(new Column(tableName, columnName), value, QueryConstants.EQUAL));
	}

	private static Object getValue(String tableName, String columnName, Object value, String wanted) throws DataAccessException {
		return value == null ? null : getObjects(tableName, columnName, value).getFirstValue(tableName, wanted);
	}

	public static String getResourceName(Long resourceId) throws DataAccessException {
		return (String) getValue("Ptrx_Resource", "RESOURCEID", resourceId, "RESOURCENAME");
	}

	/** The id of the resource of that name, within the organization when one is given. */
	public static Long getResourceId(String resourceName, Long orgId) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("Ptrx_Resource", "RESOURCENAME"), resourceName, QueryConstants.EQUAL);
		if (orgId != null) {
			criteria = criteria.and(new Column("Ptrx_Resource", "ORGID"), orgId, QueryConstants.EQUAL);
		}
		return (Long) getObjects("Ptrx_Resource", criteria).getFirstValue("Ptrx_Resource", "RESOURCEID");
	}

	/** The name of the resource type of the resource. */
	public static String getOSType(Long resourceId) throws DataAccessException {
		return (String) getValue("Ptrx_OSType", "OSID", getValue("Ptrx_Resource", "RESOURCEID", resourceId, "OSID"), "OSNAME");
	}

	public static Long getOsId(String osName) throws DataAccessException {
		return (Long) getValue("Ptrx_OSType", "OSNAME", osName, "OSID");
	}

	public static boolean isTypeExist(String osName) throws DataAccessException {
		return getOsId(osName) != null;
	}

	/** Adds a resource type (osId null) or changes the one given; an icon left null keeps the stored one. */
	public static void addType(Long osId, String osName, String icon, String syncType, boolean isCertificate) throws DataAccessException {
		DataObject dobj = osId == null ? persistence.constructDataObject() : getObjects("Ptrx_OSType", "OSID", osId);
		Row row = osId == null ? new Row("Ptrx_OSType") : dobj.getFirstRow("Ptrx_OSType");
		row.set("OSNAME", osName);
		row.set("SYNCTYPE", syncType);
		row.set("ISCERTIFICATE", isCertificate);
		if (icon != null) {
			row.set("ICON", icon);
		}
		if (osId == null) {
			dobj.addRow(row);
		} else {
			dobj.updateRow(row);
		}
		persistence.update(dobj);
	}

	public static Long getAccountId(Long resourceId, String accountName) throws DataAccessException {
		return (Long) getObjects("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Column("Ptrx_Account", "LOGINNAME"), accountName, QueryConstants.EQUAL)).getFirstValue("Ptrx_Account", "ACCOUNTID");
	}

	public static Long getPasswordId(Long accountId) throws DataAccessException {
		return (Long) getValue("Ptrx_Passwords", "ACCOUNTID", accountId, "PASSWDID");
	}

	/** The custom field values sent with the request: each COLUMN_... parameter with all its values, one per account;
	 * beside them the account names as sent (UserAccount), by which addAccounts finds each kept account's values. */
	public static HashMap getCustomFieldArrayHash(HttpServletRequest request) {
		HashMap<String, String[]> udfHash = new HashMap<String, String[]>();
		udfHash.put(SENT_ACCOUNTS, request.getParameterValues(SENT_ACCOUNTS));
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (name.startsWith(CUSTOM_FIELD_PREFIX)) {
				udfHash.put(name, request.getParameterValues(name));
			}
		}
		return udfHash;
	}

	/** The custom field values sent with the request; a field sent empty takes its default, sent as defaultPrefix + its name. */
	public static HashMap getCustomFieldHash(HttpServletRequest request, String defaultPrefix) {
		HashMap<String, String> udfHash = getCustomFieldHash(request);
		for (Map.Entry<String, String> field : udfHash.entrySet()) {
			String defaultValue = request.getParameter(defaultPrefix + field.getKey());
			if ((field.getValue() == null || field.getValue().isEmpty()) && defaultValue != null) {
				field.setValue(defaultValue);
			}
		}
		return udfHash;
	}

	private static String valueAt(String[] values, int index) {
		return values != null && index >= 0 && index < values.length ? values[index] : null;
	}

	/** A custom field's value for the account at the index: one value for all, or one value per account. */
	private static Object fieldValue(Object value, int index) {
		return value instanceof String[] ? valueAt((String[]) value, index) : value;
	}

	/** The policy an account names: its id, or its name; none (null) leaves the account to its resource's policy. */
	private static Long ruleIdOf(String policy) throws DataAccessException {
		if (policy == null || policy.trim().isEmpty()) {
			return null;
		}
		return policy.trim().matches("\\d+") ? Long.valueOf(policy.trim()) : (Long) getValue("AaaPasswordRule", "NAME", policy.trim(), "PASSWDRULE_ID");
	}

	private static boolean setOption(Row options, String column, Map<?, ?> values, String accountName) {
		Object value = values == null ? null : values.get(accountName);
		if (value != null) {
			options.set(column, value);
		}
		return value != null;
	}

	/**
	 * Adds the accounts to the resource with their passwords, policies, notes, custom fields and files, options, resource
	 * groups and command sets, owned by ownerName (or the user adding them), and audits each unless skipAudit. Slot 0 of the
	 * account names is left empty by the caller; the values of an account are at its place among the names sent
	 * (udfHash's UserAccount), or without them, for the account at slot i, at index i - 1 of the other arrays.
	 * Answers SUCCESS, or why nothing was added.
	 */
	public static String addAccounts(String resourceId, String resourceName, String[] pviewStatus, String[] accounts, String[] passwords,
			String[] policies, String[] notes, String[] defaultDB, String[] domain, String userName, String ipAddress, HashMap udfHash,
			HashMap restartService, HashMap localReset, HashMap<String, ArrayList<String>> resGroups, HashMap clOptions, String ownerName,
			String[] ldapDN, HashMap<String, java.io.InputStream> accFiles, HashMap rdpRecord, HashMap oldRdpRecord, HashMap cliRecord,
			HashMap oldCliRecord, HashMap restartAppPool, boolean skipAudit, HashMap resetService, HashMap resetAppPool, HashMap resetSchTask,
			HashMap resetIisweb, HashMap<Integer, HashMap> customFields, HashMap dormant) throws Exception {
		Long resId = Long.valueOf(resourceId);
		List<Integer> slots = new ArrayList<Integer>();
		for (int i = 1; accounts != null && i < accounts.length; i++) {
			if (accounts[i] != null && !accounts[i].trim().isEmpty()) {
				if (getAccountId(resId, accounts[i]) != null) {
					return I18NUserUtil.getMsg("java.AddAccountAction.Account_already_exists", accounts[i], resourceName);
				}
				slots.add(i);
			}
		}
		if (slots.isEmpty()) {
			return I18NUserUtil.getMsg("java.AddAccountAction.No_valid_account_name");
		}
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (Map.Entry<String, java.io.InputStream> file : accFiles == null ? new HashMap<String, java.io.InputStream>().entrySet() : accFiles.entrySet()) {
			files.put(file.getKey(), file.getValue().readAllBytes());
		}
		String[] setIds = customFields != null && customFields.get(Integer.MAX_VALUE) != null ? (String[]) customFields.get(Integer.MAX_VALUE).get("cmdSetId") : null;
		Long ownerId = getUserId(ownerName != null ? ownerName : userName);
		// A kept account takes the values sent at its own place among the names sent; a dropped name takes its values with it.
		List<String> sent = udfHash == null || udfHash.get(SENT_ACCOUNTS) == null ? null : java.util.Arrays.asList((String[]) udfHash.get(SENT_ACCOUNTS));
		int v = -1;
		for (int slot : slots) {
			String name = accounts[slot];
			v = sent == null ? slot - 1 : v + 1 + sent.subList(v + 1, sent.size()).indexOf(name);
			Row account = new Row("Ptrx_Account");
			account.set("RESOURCEID", resId);
			account.set("LOGINNAME", name);
			account.set("NOTES", valueAt(notes, v));
			account.set("PASSWDRULE_ID", ruleIdOf(valueAt(policies, v)));
			account.set("OWNERID", ownerId);
			account.set("PVIEWSTATUS", valueAt(pviewStatus, v));
			account.set("DEFAULTDB", valueAt(defaultDB, v));
			account.set("ACCDOMAIN", valueAt(domain, v));
			account.set("LDAPDN", valueAt(ldapDN, v));
			for (Object field : udfHash == null ? new HashMap().entrySet() : udfHash.entrySet()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) field;
				if (!SENT_ACCOUNTS.equals(entry.getKey())) {
					account.set((String) entry.getKey(), fieldValue(entry.getValue(), v));
				}
			}
			Long accountId = addRow(account, "ACCOUNTID");
			Row password = new Row("Ptrx_Passwords");
			password.set("ACCOUNTID", accountId);
			password.set("PASSWORD", valueAt(passwords, v));
			password.set("COMPLIANT", ResourceUtils.isCompliant(valueAt(passwords, v), ResourceUtils.getPolicyId(accountId)));
			password.set("LASTMODIFIEDTIME", System.currentTimeMillis());
			addRow(password, null);
			Row options = new Row("Ptrx_AccountOptions");
			Map<?, ?> commandLine = clOptions == null ? null : (Map<?, ?>) clOptions.get(name);
			boolean hasOptions = setOption(options, "RESTARTSERVICE", restartService, name) | setOption(options, "RESTARTAPPPOOL", restartAppPool, name)
					| setOption(options, "RESETSERVICE", resetService, name) | setOption(options, "RESETAPPPOOL", resetAppPool, name)
					| setOption(options, "RESETSCHTASK", resetSchTask, name) | setOption(options, "RESETIISWEBCONF", resetIisweb, name)
					| setOption(options, "LOCALRESET", localReset, name) | setOption(options, "RDPRECORD", rdpRecord, name)
					| setOption(options, "CLIRECORD", cliRecord, name) | setOption(options, "OLDRDPRECORD", oldRdpRecord, name)
					| setOption(options, "OLDCLIRECORD", oldCliRecord, name) | setOption(options, "DORMANT", dormant, name)
					| setOption(options, "HOMEDIR", commandLine, "home_dir") | setOption(options, "SHELL", commandLine, "shell_file")
					| setOption(options, "INACTIVEDAYS", commandLine, "inactive_days") | setOption(options, "EXPIREDATE", commandLine, "expire_date");
			if (hasOptions) {
				options.set("ACCOUNTID", accountId);
				addRow(options, null);
			}
			for (String groupId : resGroups == null || resGroups.get(name) == null ? new ArrayList<String>() : resGroups.get(name)) {
				Row member = new Row("Ptrx_ResourceGroupMembers");
				member.set("GROUPID", Long.valueOf(groupId));
				member.set("RESOURCEID", resId);
				member.set("ACCOUNTID", accountId);
				addRow(member, null);
			}
			Set<String> accountSets = new LinkedHashSet<String>();
			for (String ids : setIds == null ? new String[0] : setIds) {
				for (String setId : ids.split(",")) {
					if (!setId.trim().isEmpty() && !"0".equals(setId.trim()) && accountSets.add(setId.trim())) {
						Row set = new Row("Ptrx_AccountCmdSets");
						set.set("ACCOUNTID", accountId);
						set.set("SET_ID", Long.valueOf(setId.trim()));
						addRow(set, null);
					}
				}
			}
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				Row fileRow = new Row("Ptrx_AccountFileField");
				fileRow.set("ACCOUNTID", accountId);
				fileRow.set("COLUMNNAME", file.getKey());
				fileRow.set("FILENAME", fieldValue(udfHash.get(file.getKey()), v));
				fileRow.set("CONTENT", file.getValue());
				addRow(fileRow, null);
			}
			if (!skipAudit) {
				resourceAudit(resourceName, name, userName, ipAddress, AuditConstants.accountAdded);
			}
		}
		return "SUCCESS";
	}

	/** Deletes the password policies but the default one; resources and accounts that used them take the default policy. */
	public static String deleteRule(String[] ruleIds, String userName, String ipAddress) throws DataAccessException {
		DataObject rules = getObjects("AaaPasswordRule", new Criteria(new Column("AaaPasswordRule", "PASSWDRULE_ID"), longIdsOf(ruleIds), QueryConstants.IN));
		Long defaultId = getDefaultPasswordRuleId();
		List<Object> deleted = new ArrayList<Object>();
		List<String> names = new ArrayList<String>();
		boolean keptDefault = false;
		for (Iterator<Row> it = rules.getRows("AaaPasswordRule"); it.hasNext();) {
			Row rule = it.next();
			keptDefault |= defaultId.equals(rule.get("PASSWDRULE_ID"));
			if (!defaultId.equals(rule.get("PASSWDRULE_ID"))) {
				deleted.add(rule.get("PASSWDRULE_ID"));
				names.add((String) rule.get("NAME"));
				rules.deleteRow(rule);
			}
		}
		for (String table : new String[] { "Ptrx_Resource", "Ptrx_Account" }) {
			DataObject users = getObjects(table, new Criteria(new Column(table, "PASSWDRULE_ID"), deleted, QueryConstants.IN));
			for (Iterator<Row> it = users.getRows(table); it.hasNext();) {
				Row row = it.next();
				row.set("PASSWDRULE_ID", defaultId);
				users.updateRow(row);
			}
			persistence.update(users);
		}
		persistence.update(rules);
		for (String name : names) {
			userAudit(name, userName, ipAddress, AuditConstants.passwordPolicyDeleted);
		}
		return I18NUserUtil.getMsg(keptDefault ? "java.DeletePasswordRule.Policies_deleted_except_default" : "java.DeletePasswordRule.Policies_deleted_successfully");
	}

	/** The distinct ids (first column) that the query answers, its values bound as parameters. */
	public static ArrayList<Long> getIdList(String sql, Object... values) throws DataAccessException {
		ArrayList<Long> ids = new ArrayList<Long>();
		try (java.sql.Connection con = PersistenceInitializer.getConnection(); java.sql.PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (!ids.contains(rs.getLong(1))) {
						ids.add(rs.getLong(1));
					}
				}
			}
		} catch (java.sql.SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		return ids;
	}

	/** The name of the default password policy. */
	public static String getDefaultRule() throws DataAccessException {
		return (String) getObjects("AaaPasswordRule", new Criteria(new Column("AaaPasswordRule", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)).getFirstValue("AaaPasswordRule", "NAME");
	}

	/** The id of the default password policy. */
	public static Long getDefaultPasswordRuleId() throws DataAccessException {
		return (Long) getObjects("AaaPasswordRule", new Criteria(new Column("AaaPasswordRule", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)).getFirstValue("AaaPasswordRule", "PASSWDRULE_ID");
	}

	/** Adds a user (of no domain, not an API user, in the request's organization) as the imports do; see the longer form. */
	public static String addNewUser(String userName, String loginName, String email, String password, String policy, String role, String dept,
			String location, int serverPort, String fname, String lname, boolean isTwoFactorEnabled, String rsaUserName, String landlineCountryCode,
			String landline, String landlineExt, String mobileCountryCode, String mobile, String primaryContact, String phoneFactorUserName,
			String distinguishedName, String radiusUserName) throws Exception {
		return addNewUser(userName, null, loginName, email, password, policy, role, dept, location, serverPort, fname, lname, isTwoFactorEnabled,
				rsaUserName, distinguishedName, landlineCountryCode, landline, landlineExt, mobileCountryCode, mobile, primaryContact, phoneFactorUserName,
				null, null, radiusUserName, false, null, TwoFactorAuthUtils.getTwoFactorName(loginName), Long.valueOf(MSPUtil.DEFAULT_ORG_ID));
	}

	/**
	 * Adds a user who can then sign in with the password: the details (userName is the display name), the login
	 * (loginName in domainName) and its account with the salted password hash under the password policy, the
	 * two-factor state, the certificate and, for an API user, its API details. An orgId of 0 (or null) means the
	 * organization the request works in. Answers "SUCCESS" or the reason the user was not added.
	 */
	public static String addNewUser(String userName, String domainName, String loginName, String email, String password, String policy, String role,
			String dept, String location, int serverPort, String fname, String lname, boolean isTwoFactorEnabled, String rsaUserName,
			String distinguishedName, String landlineCountryCode, String landline, String landlineExt, String mobileCountryCode, String mobile,
			String primaryContact, String phoneFactorUserName, byte[] userCertData, InputStream userCertIs, String radiusUserName, boolean isAPIUser,
			String secondaryEmail, String duoUserName, Long orgId) throws Exception {
		if (loginName == null || loginName.trim().isEmpty() || password == null) {
			return I18NUtil.getMsg("java.PersistenceHandler.User_name_and_password_are_required");
		}
		if (getUserId(loginName) != null) {
			return I18NUtil.getMsg("java.PersistenceHandler.User__userName_already_exists", loginName);
		}
		Object roleId = getObjects("Ptrx_Roles", new Criteria(new Column("Ptrx_Roles", "ROLENAME"), role, QueryConstants.EQUAL)).getFirstValue("Ptrx_Roles", "ROLEID");
		if (roleId == null) {
			return I18NUtil.getMsg("java.PersistenceHandler.Role__role_does_not_exist", role);
		}
		Row user = new Row("Ptrx_UserDetails");
		Object[] details = { "ROLEID", roleId, "DISPLAYNAME", userName, "FIRSTNAME", fname, "LASTNAME", lname, "EMAIL", email, "SECONDARYEMAIL", secondaryEmail,
				"DEPARTMENT", dept, "LOCATION", location, "LANDLINE_COUNTRYCODE", landlineCountryCode, "LANDLINE", landline, "LANDLINE_EXT", landlineExt,
				"MOBILE_COUNTRYCODE", mobileCountryCode, "MOBILE", mobile, "PRIMARYCONTACT", primaryContact, "RSAUSERNAME", rsaUserName,
				"RADIUSUSERNAME", radiusUserName, "PHONEFACTORUSERNAME", phoneFactorUserName, "DUOUSERNAME", duoUserName,
				"DISTINGUISHEDNAME", distinguishedName, "ORGID", orgId == null || orgId.longValue() == 0 ? Long.valueOf(MSPUtil.getOrgIdFromThreadLocal()) : orgId,
				"CREATEDTIME", System.currentTimeMillis() };
		for (int i = 0; i < details.length; i += 2) {
			user.set((String) details[i], details[i + 1]);
		}
		Long userId = addRow(user, "USERID");
		Row login = new Row("AaaLogin");
		login.set("USER_ID", userId);
		login.set("NAME", loginName);
		if (domainName != null) {
			login.set("DOMAINNAME", domainName);
		}
		Long loginId = addRow(login, "LOGIN_ID");
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", loginId);
		account.set("SALT", HexFormat.of().formatHex(salt));
		account.set("PASSWORD", AuthUtil.hashPassword(password, (String) account.get("SALT")));
		account.set("STATUS", "ACTIVE");
		account.set("POLICYNAME", policy);
		addRow(account, null);
		Row twoFactor = new Row("AaaUserTwoFactorDetails");
		twoFactor.set("USER_ID", userId);
		twoFactor.set("ENABLED", isTwoFactorEnabled);
		addRow(twoFactor, null);
		if (userCertData == null && userCertIs != null) {
			userCertData = userCertIs.readAllBytes();
		}
		if (userCertIs != null) {
			userCertIs.close();
		}
		if (userCertData != null) {
			Row cert = new Row("Ptrx_UserCertificate");
			cert.set("USERID", userId);
			cert.set("CERTIFICATE", userCertData);
			addRow(cert, null);
		}
		if (isAPIUser) {
			Row apiUser = new Row("Ptrx_APIUserDetails");
			apiUser.set("USERID", userId);
			addRow(apiUser, null);
		}
		return "SUCCESS";
	}


	/** The ids of the resources that the resource group holds. */
	public static String[] getcommonIds(String groupId) throws DataAccessException {
		Set<String> ids = new LinkedHashSet<String>();
		DataObject members = getObjects("Ptrx_ResourceGroupMembers", new Criteria(new Column("Ptrx_ResourceGroupMembers", "GROUPID"), Long.valueOf(groupId), QueryConstants.EQUAL));
		for (Iterator<Row> it = members.getRows("Ptrx_ResourceGroupMembers"); it.hasNext();) {
			ids.add(String.valueOf(it.next().get("RESOURCEID")));
		}
		return ids.toArray(new String[0]);
	}

	private static List<Long> longIdsOf(String[] ids) {
		List<Long> list = new ArrayList<Long>();
		for (String id : ids) {
			list.add(Long.valueOf(id.trim()));
		}
		return list;
	}

	/** The ids of the accounts of the given resources. */
	public static String[] getAccountIds(String[] resourceIds) throws DataAccessException {
		List<String> ids = new ArrayList<String>();
		DataObject accounts = getObjects("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "RESOURCEID"), longIdsOf(resourceIds), QueryConstants.IN));
		for (Iterator<Row> it = accounts.getRows("Ptrx_Account"); it.hasNext();) {
			ids.add(String.valueOf(it.next().get("ACCOUNTID")));
		}
		return ids.toArray(new String[0]);
	}

	/** Deletes the accounts with their passwords and audits each one; false when they could not be deleted. */
	public static boolean deleteAccounts(String[] accountIds, String loginUser, String ipAddress) {
		try {
			DataObject accounts = getObjects("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), longIdsOf(accountIds), QueryConstants.IN));
			Map<Object, Object> resourceNames = new HashMap<Object, Object>();
			List<Row> deleted = new ArrayList<Row>();
			for (Iterator<Row> it = accounts.getRows("Ptrx_Account"); it.hasNext();) {
				Row account = it.next();
				resourceNames.put(account.get("RESOURCEID"), null);
				deleted.add(account);
				accounts.deleteRow(account);
			}
			DataObject resources = getObjects("Ptrx_Resource", new Criteria(new Column("Ptrx_Resource", "RESOURCEID"), resourceNames.keySet(), QueryConstants.IN));
			for (Iterator<Row> it = resources.getRows("Ptrx_Resource"); it.hasNext();) {
				Row resource = it.next();
				resourceNames.put(resource.get("RESOURCEID"), resource.get("RESOURCENAME"));
			}
			persistence.update(accounts);
			for (Row account : deleted) {
				resourceAudit((String) resourceNames.get(account.get("RESOURCEID")), (String) account.get("LOGINNAME"), loginUser, ipAddress, AuditConstants.accountDeleted, null,
						(Long) account.get("RESOURCEID"), (Long) account.get("ACCOUNTID"), 0);
			}
			return true;
		} catch (DataAccessException | NumberFormatException e) {
			java.util.logging.Logger.getLogger(PersistenceHandler.class.getName()).log(java.util.logging.Level.SEVERE, "Accounts not deleted", e);
			return false;
		}
	}

	/** Deletes the resource groups (their members and criteria go with them) and audits each one. */
	public static void deleteGroup(List<String> groupIds, String ipAddress, String loginUser) throws DataAccessException {
		DataObject groups = getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), longIdsOf(groupIds.toArray(new String[0])), QueryConstants.IN));
		List<String> names = new ArrayList<String>();
		for (Iterator<Row> it = groups.getRows("Ptrx_ResourceGroup"); it.hasNext();) {
			Row group = it.next();
			names.add((String) group.get("GROUPNAME"));
			groups.deleteRow(group);
		}
		persistence.update(groups);
		for (String name : names) {
			resourceAudit(name + I18NUserUtil.getMsg("java.AddGroupByCriteria._Group_Name"), "N/A", loginUser, ipAddress, AuditConstants.resourceGroupDeleted, null);
		}
	}

	private static ArrayList<String> criteriaColumn(Long groupId, String columnName) throws DataAccessException {
		ArrayList<String> values = new ArrayList<String>();
		DataObject criteria = getObjects("Ptrx_ResourceGroupCriteria", new Criteria(new Column("Ptrx_ResourceGroupCriteria", "GROUPID"), groupId, QueryConstants.EQUAL));
		for (Iterator<Row> it = criteria.getRows("Ptrx_ResourceGroupCriteria"); it.hasNext();) {
			values.add((String) it.next().get(columnName));
		}
		return values;
	}

	/** The conditions (Table@COLUMN) of the criteria group, in the order they were given. */
	public static List<String> getCriteriaTableName(Long groupId) throws DataAccessException {
		return criteriaColumn(groupId, "CONDITIONCOLUMN");
	}

	/** The operators of the criteria group's conditions. */
	public static List<String> getGroupCriteria(Long groupId) throws DataAccessException {
		return criteriaColumn(groupId, "OPERATOR");
	}

	/** The values of the criteria group's conditions. */
	public static List<String> getCriteriaValue(Long groupId) throws DataAccessException {
		return criteriaColumn(groupId, "CRITERIAVALUE");
	}

	/** "and" when a resource must match all conditions of the group, "or" when any. */
	public static String getCriteriaLogic(Long groupId) throws DataAccessException {
		return (String) getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL)).getFirstValue("Ptrx_ResourceGroup", "CRITERIALOGIC");
	}

	public static void deleteCriteriaGroupMembers(String groupId) throws DataAccessException {
		delete(new Criteria(new Column("Ptrx_ResourceGroupMembers", "GROUPID"), Long.valueOf(groupId), QueryConstants.EQUAL));
	}

	public static void updateGroup(String groupName, String description, String policy, Long groupId, long parentId, long level) throws DataAccessException {
		DataObject dobj = getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Ptrx_ResourceGroup");
		row.set("GROUPNAME", groupName);
		row.set("DESCRIPTION", description);
		row.set("POLICY", policy);
		row.set("PARENTID", parentId == 0 ? null : parentId);
		row.set("LEVELNO", (int) level);
		dobj.updateRow(row);
		persistence.update(dobj);
	}

	/** One condition of a criteria group: Table@COLUMN (a resource or account column), its operator and value. */
	private static Criteria groupCriteriaOf(String condition, String operator, String value) throws DataAccessException {
		int at = condition.indexOf('@');
		String table = at < 0 ? "" : condition.substring(0, at);
		String columnName = condition.substring(at + 1);
		if (!("Ptrx_Resource".equalsIgnoreCase(table) || "Ptrx_Account".equalsIgnoreCase(table)) || !columnName.matches("\\w+")) {
			throw new DataAccessException("Unknown criteria column " + condition, null);
		}
		Column column = new Column(table, columnName);
		Object match = !columnName.toUpperCase().startsWith("COLUMN_LONG") ? value : MSPUtil.isNumeric(value) ? (Object) Long.valueOf(value.trim()) : null;
		switch (operator) {
		case "not equals":
			return new Criteria(column, match, QueryConstants.NOT_EQUAL);
		case "contains":
			return new Criteria(column, "*" + value + "*", QueryConstants.LIKE);
		case "starts with":
			return new Criteria(column, value + "*", QueryConstants.LIKE);
		case "ends with":
			return new Criteria(column, "*" + value, QueryConstants.LIKE);
		default:
			return new Criteria(column, match, QueryConstants.EQUAL);
		}
	}

	/** Stores the criteria of the group and adds as members the resources and accounts that match them. */
	public static void addGroupByCriteria(Long groupId, List tableName, List criteria, List criteriaValue, String logic) throws DataAccessException {
		delete(new Criteria(new Column("Ptrx_ResourceGroupCriteria", "GROUPID"), groupId, QueryConstants.EQUAL));
		DataObject dobj = getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL));
		Row group = dobj.getFirstRow("Ptrx_ResourceGroup");
		group.set("ISCRITERIA", true);
		group.set("CRITERIALOGIC", logic);
		dobj.updateRow(group);
		Criteria match = null;
		for (int i = 0; i < tableName.size(); i++) {
			Row row = new Row("Ptrx_ResourceGroupCriteria");
			row.set("GROUPID", groupId);
			row.set("CONDITIONCOLUMN", tableName.get(i));
			row.set("OPERATOR", criteria.get(i));
			row.set("CRITERIAVALUE", criteriaValue.get(i));
			dobj.addRow(row);
			Criteria one = groupCriteriaOf((String) tableName.get(i), (String) criteria.get(i), (String) criteriaValue.get(i));
			match = match == null ? one : "or".equals(logic) ? match.or(one) : match.and(one);
		}
		persistence.update(dobj);
		if (match == null) {
			return;
		}
		SelectQuery query = new SelectQueryImpl(new Table("Ptrx_Resource"));
		query.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEID"));
		query.addSelectColumn(new Column("Ptrx_Account", "ACCOUNTID"));
		query.addSelectColumn(new Column("Ptrx_Account", "RESOURCEID"));
		query.addJoin(new Join("Ptrx_Resource", "Ptrx_Account", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		query.setCriteria(match);
		DataObject found = persistence.get(query);
		DataObject members = persistence.constructDataObject();
		Set<Object> withAccounts = new HashSet<Object>();
		for (Iterator<Row> it = found.getRows("Ptrx_Account"); it.hasNext();) {
			Row account = it.next();
			withAccounts.add(account.get("RESOURCEID"));
			members.addRow(groupMember(groupId, account.get("RESOURCEID"), account.get("ACCOUNTID")));
		}
		for (Iterator<Row> it = found.getRows("Ptrx_Resource"); it.hasNext();) {
			Object resourceId = it.next().get("RESOURCEID");
			if (!withAccounts.contains(resourceId)) {
				members.addRow(groupMember(groupId, resourceId, null));
			}
		}
		persistence.add(members);
	}

	private static Row groupMember(Long groupId, Object resourceId, Object accountId) {
		Row row = new Row("Ptrx_ResourceGroupMembers");
		row.set("GROUPID", groupId);
		row.set("RESOURCEID", resourceId);
		row.set("ACCOUNTID", accountId);
		return row;
	}

	/** An audit row of the table: who did what, from where, when and why. */
	private static Row auditRow(String tableName, String operatedBy, String ipAddress, String operationType, String reason) {
		Row row = new Row(tableName);
		row.set("OPERATEDBY", operatedBy);
		row.set("IPADDRESS", ipAddress);
		row.set("OPERATIONTYPE", operationType);
		row.set("REASON", reason);
		row.set("TIMESTAMP", System.currentTimeMillis());
		return row;
	}

	/** Records who did what to which organization, from where and when. */
	public static void organizationAudit(String orgName, String operatedBy, String ipAddress, String operationType, String reason) throws DataAccessException {
		Row row = auditRow("Ptrx_OrganizationAudit", operatedBy, ipAddress, operationType, reason);
		row.set("ORGNAME", orgName);
		addRow(row, null);
	}

	/** A resource audit that also records the ids of the resource and account and whether a bulk operation (1) wrote it. */
	public static void resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType, String reason,
			Long resourceId, Long accountId, int bulkOperation) throws DataAccessException {
		Row row = auditRow("Ptrx_ResourceAudit", operatedBy, ipAddress, operationType, reason);
		row.set("RESOURCENAME", resourceName);
		row.set("ACCOUNTNAME", accountName);
		row.set("RESOURCEID", resourceId);
		row.set("ACCOUNTID", accountId);
		row.set("BULKOPERATION", bulkOperation);
		addRow(row, null);
	}

	public static Persistence persistence = new Persistence();

	/** Keeps the status of the administrator's Active Directory import (NOTSTARTED, RUNNING, COMPLETED); a null name sets every one. */
	public static void resetADImportUserStatus(String userName, String status) {
		try {
			DataObject dobj = getObjects("Ptrx_ADImportStatus", userName == null ? null : new Criteria(new Column("Ptrx_ADImportStatus", "USERNAME"), userName, QueryConstants.EQUAL));
			if (userName != null && !dobj.containsTable("Ptrx_ADImportStatus")) {
				Row row = new Row("Ptrx_ADImportStatus");
				row.set("USERNAME", userName);
				row.set("STATUS", status);
				dobj.addRow(row);
			}
			for (Iterator<Row> it = dobj.getRows("Ptrx_ADImportStatus"); it.hasNext();) {
				Row row = it.next();
				row.set("STATUS", status);
				dobj.updateRow(row);
			}
			persistence.update(dobj);
		} catch (DataAccessException e) {
			Logger.getLogger(PersistenceHandler.class.getName()).severe("The AD import status could not be kept: " + e);
		}
	}

	/** The password stored under this id. */
	public static String getPassword(long passwdId) throws DataAccessException {
		return (String) getValue("Ptrx_Passwords", "PASSWDID", passwdId, "PASSWORD");
	}

	/** The e-mail address of the user. */
	public static String getEmail(Long userId) throws DataAccessException {
		return (String) getValue("Ptrx_UserDetails", "USERID", userId, "EMAIL");
	}

	/** The URL users reach the web client at: this server's name and port, https unless the setting webserver.https is false. */
	public static String getAccessURL() {
		String https = System.getProperty("webserver.https", PersistenceInitializer.getConfigurationValue("webserver.https"));
		return ("false".equalsIgnoreCase(https) ? "http" : "https") + "://" + ClientUtil.getServerName().toLowerCase() + ":" + ClientUtil.getServerPort() + "/";
	}

	/** PostgreSQL is the database type that conf/server.conf names (DBName); the SQL builders write for it. */
	public static boolean isPGSQL = "postgres".equals(PersistenceInitializer.getConfigurationValue("DBName"));

	public static boolean isMSSQL = false;

	/** The prefix of the request parameters that carry custom field values, e.g. COLUMN_CHAR1. */
	public static final String CUSTOM_FIELD_PREFIX = "COLUMN_";
	private static final String SENT_ACCOUNTS = "UserAccount";

	public static DataObject getObjects(String tableName, Criteria criteria) throws DataAccessException {
		return persistence.get(tableName, criteria);
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return persistence.update(dataObject);
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		return persistence.delete(criteria);
	}

	private static Long addRow(Row row, String idColumn) throws DataAccessException {
		DataObject dobj = persistence.constructDataObject();
		dobj.addRow(row);
		persistence.add(dobj);
		return idColumn == null ? null : (Long) row.get(idColumn);
	}

	/** The signed-in user; view controllers ask it where they cannot throw, so a failed look-up is unchecked. */
	public static Long getUserId(HttpServletRequest request) {
		try {
			return AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : getUserId(request.getUserPrincipal().getName());
		} catch (DataAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static Long getUserId(String loginName) throws DataAccessException {
		return (Long) getObjects("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "USER_ID");
	}

	public static int getRowCount(String tableName, String columnName, Object value) throws DataAccessException {
		return getObjects(tableName, new Criteria(new Column(tableName, columnName), value, QueryConstants.EQUAL)).size(tableName);
	}

	public static Long addUserGroup(String groupName, String description) throws DataAccessException {
		Row row = new Row("Ptrx_UserGroup");
		row.set("GROUPNAME", groupName);
		row.set("DESCRIPTION", description);
		return addRow(row, "USERGROUPID");
	}

	public static void updateUserGroup(String groupName, String description, Long userGroupId) throws DataAccessException {
		DataObject dobj = getObjects("Ptrx_UserGroup", new Criteria(new Column("Ptrx_UserGroup", "USERGROUPID"), userGroupId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Ptrx_UserGroup");
		row.set("GROUPNAME", groupName);
		row.set("DESCRIPTION", description);
		dobj.updateRow(row);
		persistence.update(dobj);
	}

	/** The custom field values sent with the request: each parameter named COLUMN_..., by its name. */
	public static HashMap getCustomFieldHash(HttpServletRequest request) {
		HashMap<String, String> udfHash = new HashMap<String, String>();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (name.startsWith(CUSTOM_FIELD_PREFIX)) {
				udfHash.put(name, request.getParameter(name));
			}
		}
		return udfHash;
	}

	/** Stores a personal record of the user (columns and values in pairs) with its custom field values. */
	private static Long addPersonalRecord(String tableName, String idColumn, String user, Map<String, String> udfHash, Object... columnsAndValues) throws DataAccessException {
		Row row = new Row(tableName);
		row.set("USERID", getUserId(user));
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		Long recordId = addRow(row, idColumn);
		if (udfHash != null) {
			for (Map.Entry<String, String> field : udfHash.entrySet()) {
				Row fieldRow = new Row("Ptrx_PersonalCustomField");
				fieldRow.set("TABLENAME", tableName);
				fieldRow.set("RECORDID", recordId);
				fieldRow.set("COLUMNNAME", field.getKey());
				fieldRow.set("FIELDVALUE", field.getValue());
				addRow(fieldRow, null);
			}
		}
		return recordId;
	}

	public static Long addBankAccount(String user, String bank, String address, String accountNo, String branch, String contact,
			String phoneNumber, String tags, HashMap udfHash) throws DataAccessException {
		return addPersonalRecord("Ptrx_PersonalBank", "BANKID", user, udfHash, "BANK", bank, "ADDRESS", address, "ACCOUNTNO", accountNo, "BRANCH", branch,
				"CONTACT", contact, "PHONE", phoneNumber, "TAGS", tags);
	}

	public static Long addContact(String user, String name, String address, String organisation, String phone, String mobile,
			String email, String dateOfBirth, String tags, HashMap udfHash) throws DataAccessException {
		return addPersonalRecord("Ptrx_PersonalContact", "CONTACTID", user, udfHash, "NAME", name, "ADDRESS", address, "ORGANISATION", organisation,
				"PHONE", phone, "MOBILE", mobile, "EMAIL", email, "DATEOFBIRTH", dateOfBirth, "TAGS", tags);
	}

	public static Long addCredit(String user, String card, String type, String pinCode, String cardNo, String phoneNumber,
			String tags, HashMap udfHash) throws DataAccessException {
		return addPersonalRecord("Ptrx_PersonalCard", "CARDID", user, udfHash, "CARDNAME", card, "CARDTYPE", type, "PINCODE", pinCode, "CARDNO", cardNo,
				"PHONE", phoneNumber, "TAGS", tags);
	}

	public static void userAudit(String userName, String operatedBy, String ipAddress, String operationType) throws DataAccessException {
		userAudit(userName, operatedBy, ipAddress, operationType, null);
	}

	/** Records who did what to which user, from where and when. */
	public static void userAudit(String userName, String operatedBy, String ipAddress, String operationType, String reason) throws DataAccessException {
		Row row = auditRow("Ptrx_UserAudit", operatedBy, ipAddress, operationType, reason);
		row.set("NAME", userName);
		addRow(row, null);
	}

	public static void resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType) throws DataAccessException {
		resourceAudit(resourceName, accountName, operatedBy, ipAddress, operationType, null);
	}

	/** Records who did what to which resource and account, from where and when. */
	public static void resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType, String reason) throws DataAccessException {
		resourceAudit(resourceName, accountName, operatedBy, ipAddress, operationType, reason, null, null, 0);
	}
}
