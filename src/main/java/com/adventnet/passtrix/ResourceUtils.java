package com.adventnet.passtrix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;
import com.adventnet.persistence.PersistenceInitializer;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;

public class ResourceUtils {

	/** The database type with the version of the database engine, e.g. "postgres (H2 2.2.224)". */
	public static String getDBVersionString(String dbName) throws Exception {
		try (java.sql.Connection con = PersistenceInitializer.getConnection()) {
			return dbName + " (" + con.getMetaData().getDatabaseProductName() + " " + con.getMetaData().getDatabaseProductVersion() + ")";
		}
	}

	/** Logs the .NET Framework release of this Windows machine, which the Windows password reset needs. */
	public static void checkDotNetVersion() throws Exception {
		Process process = new ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "/v", "Release").redirectErrorStream(true).start();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.contains("Release")) {
					Logger.getLogger(ResourceUtils.class.getName()).info(".NET Framework " + line.trim());
				}
			}
		}
	}

	/** Password requests left waiting for their fetch when the server stopped are closed: the users ask again. */
	public static void eraseCheckEntryFetch() throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_RequestRelease", new Criteria(new Column("Ptrx_RequestRelease", "STATUS"), "FETCHING", QueryConstants.EQUAL));
		dobj.deleteRows("Ptrx_RequestRelease", null);
		PersistenceHandler.update(dobj);
	}

	/** Whether the user has the super-admin scope (sees every resource). */
	public static boolean isSuperAdmin(long userId) throws DataAccessException {
		return PersistenceHandler.getObjects("Ptrx_SuperAdmin", new Criteria(new Column("Ptrx_SuperAdmin", "USERID"), userId, QueryConstants.EQUAL)).containsTable("Ptrx_SuperAdmin");
	}

	/** Grants (true) or revokes (false) the user's super-admin scope. */
	public static void addSuperAdmin(long userId, boolean isSuperAdmin) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("Ptrx_SuperAdmin", "USERID"), userId, QueryConstants.EQUAL);
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_SuperAdmin", criteria);
		if (isSuperAdmin && !dobj.containsTable("Ptrx_SuperAdmin")) {
			Row row = new Row("Ptrx_SuperAdmin");
			row.set("USERID", userId);
			dobj.addRow(row);
			PersistenceHandler.update(dobj);
		} else if (!isSuperAdmin) {
			PersistenceHandler.delete(criteria);
		}
	}


	private static Row getOSTypeRow(String osName) throws DataAccessException {
		return PersistenceHandler.getObjects("Ptrx_OSType", "OSNAME", osName).getFirstRow("Ptrx_OSType");
	}

	/** The sync type of the resource type, in lower case (e.g. linux, windows), or null. */
	public static String getSyncType(String osName) throws DataAccessException {
		Row type = getOSTypeRow(osName);
		return type == null || type.get("SYNCTYPE") == null ? null : ((String) type.get("SYNCTYPE")).toLowerCase(java.util.Locale.ROOT);
	}

	public static boolean isCertificateType(String osName) throws DataAccessException {
		Row type = getOSTypeRow(osName);
		return type != null && Boolean.TRUE.equals(type.get("ISCERTIFICATE"));
	}

	/** Whether a resource type of this sync type takes private keys. */
	public static boolean isPKIEnabledResType(String syncType) throws DataAccessException {
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_OSType", (Criteria) null).getRows("Ptrx_OSType"); it.hasNext();) {
			Row type = it.next();
			if (syncType != null && syncType.equalsIgnoreCase((String) type.get("SYNCTYPE")) && Boolean.TRUE.equals(type.get("PRIVATEKEYENABLED"))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPrivateKeyEnabledForResType(String osName) throws DataAccessException {
		Row type = getOSTypeRow(osName);
		return type != null && Boolean.TRUE.equals(type.get("PRIVATEKEYENABLED"));
	}

	/** Records whether the account signs in with its private key. */
	public static void setPrivateKeyEnabledForAccount(Long accountId, boolean isEnabled) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId);
		Row account = dobj.getFirstRow("Ptrx_Account");
		account.set("PRIVATEKEYENABLED", isEnabled);
		dobj.updateRow(account);
		PersistenceHandler.update(dobj);
	}

	/** The policy that governs the account: its own, else its resource's, else the default policy. */
	public static Long getPolicyId(Long accountId) throws DataAccessException {
		Row account = PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId).getFirstRow("Ptrx_Account");
		Object policy = account.get("PASSWDRULE_ID");
		if (policy == null) {
			policy = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", account.get("RESOURCEID")).getFirstValue("Ptrx_Resource", "PASSWDRULE_ID");
		}
		return policy == null ? PersistenceHandler.getDefaultPasswordRuleId() : (Long) policy;
	}

	/** Whether the password meets the policy: its length, mixed case, digits and special characters as the policy asks. */
	public static boolean isCompliant(String password, Long policyId) throws DataAccessException {
		Row rule = PersistenceHandler.getObjects("AaaPasswordRule", "PASSWDRULE_ID", policyId).getFirstRow("AaaPasswordRule");
		if (password == null || rule == null) {
			return rule == null;
		}
		return password.length() >= ((Number) rule.get("MIN_LENGTH")).intValue() && password.length() <= ((Number) rule.get("MAX_LENGTH")).intValue()
				&& (!Boolean.TRUE.equals(rule.get("REQ_MIXEDCASE")) || (!password.equals(password.toLowerCase()) && !password.equals(password.toUpperCase())))
				&& (!Boolean.TRUE.equals(rule.get("REQ_NUMBERS")) || password.matches(".*\\d.*"))
				&& (!Boolean.TRUE.equals(rule.get("REQ_SPECIAL")) || password.matches(".*[^A-Za-z0-9].*"));
	}

	/** Checks again every password that the policy governs and records whether it complies. */
	public static void passComplianceUpdate(long policyId) throws DataAccessException {
		Long defaultId = PersistenceHandler.getDefaultPasswordRuleId();
		Map<Object, Object> resourcePolicies = new HashMap<Object, Object>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_Resource", (Criteria) null).getRows("Ptrx_Resource"); it.hasNext();) {
			Row resource = it.next();
			resourcePolicies.put(resource.get("RESOURCEID"), resource.get("PASSWDRULE_ID"));
		}
		List<Object> accountIds = new ArrayList<Object>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_Account", (Criteria) null).getRows("Ptrx_Account"); it.hasNext();) {
			Row account = it.next();
			Object policy = account.get("PASSWDRULE_ID") != null ? account.get("PASSWDRULE_ID") : resourcePolicies.get(account.get("RESOURCEID"));
			if (Long.valueOf(policyId).equals(policy == null ? defaultId : policy)) {
				accountIds.add(account.get("ACCOUNTID"));
			}
		}
		DataObject passwords = PersistenceHandler.getObjects("Ptrx_Passwords", new Criteria(new Column("Ptrx_Passwords", "ACCOUNTID"), accountIds, QueryConstants.IN));
		for (Iterator<Row> it = passwords.getRows("Ptrx_Passwords"); it.hasNext();) {
			Row password = it.next();
			password.set("COMPLIANT", isCompliant((String) password.get("PASSWORD"), policyId));
			passwords.updateRow(password);
		}
		PersistenceHandler.update(passwords);
	}

	/** Adds the certificate account to the resource, its file stored with its password entry; the caller audits it. */
	public static boolean AddCertificateAccount(Long resourceId, String accountName, InputStream fileContents, String fileName, String notes,
			HashMap valueHash, HashMap<String, InputStream> accFileHash) throws Exception {
		String result = PersistenceHandler.addAccounts(String.valueOf(resourceId), PersistenceHandler.getResourceName(resourceId), null,
				new String[] { "", accountName }, null, null, new String[] { notes }, null, null, AuthUtil.getUserCredential().getLoginName(), null,
				valueHash, null, null, null, null, null, null, accFileHash, null, null, null, null, null, true, null, null, null, null, null, null);
		if (!"SUCCESS".equals(result)) {
			return false;
		}
		Row file = new Row("Ptrx_CertificateFile");
		file.set("PASSWDID", PersistenceHandler.getPasswordId(PersistenceHandler.getAccountId(resourceId, accountName)));
		file.set("FILENAME", fileName);
		file.set("CONTENT", fileContents.readAllBytes());
		file.set("MODIFIEDTIME", System.currentTimeMillis());
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(file);
		PersistenceHandler.update(dobj);
		return true;
	}

	/** Replaces the certificate file of the account and its notes, and audits it. */
	public static void changeCertificate(Long passwdId, Long accountId, Long resourceId, InputStream fileContents, String fileName, String notes,
			String loginName, String ipAddress) throws Exception {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_CertificateFile", "PASSWDID", passwdId);
		Row file = dobj.getFirstRow("Ptrx_CertificateFile");
		if (file == null) {
			file = new Row("Ptrx_CertificateFile");
			file.set("PASSWDID", passwdId);
			dobj.addRow(file);
		} else {
			dobj.updateRow(file);
		}
		file.set("FILENAME", fileName);
		file.set("CONTENT", fileContents.readAllBytes());
		file.set("MODIFIEDTIME", System.currentTimeMillis());
		DataObject accounts = PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId);
		Row account = accounts.getFirstRow("Ptrx_Account");
		account.set("NOTES", notes);
		accounts.updateRow(account);
		PersistenceHandler.update(dobj);
		PersistenceHandler.update(accounts);
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), (String) account.get("LOGINNAME"), loginName, ipAddress,
				AuditConstants.certificateChanged);
	}

	/** The field labels of resources (isResource) or of accounts, which a resource type may block. */
	public static ArrayList getResourceLabels(boolean isResource) throws DataAccessException {
		ArrayList<String> labels = new ArrayList<String>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_FieldLabel", "ISRESOURCE", isResource).getRows("Ptrx_FieldLabel"); it.hasNext();) {
			labels.add((String) it.next().get("LABEL"));
		}
		return labels;
	}

	/** The resource (isResource) or account field labels that the resource type blocks. */
	public static List<String> getTypeLabels(Long osId, boolean isResource) throws DataAccessException {
		List<String> labels = new ArrayList<String>();
		DataObject blocked = PersistenceHandler.getObjects("Ptrx_TypeBlockedLabel", new Criteria(new Column("Ptrx_TypeBlockedLabel", "OSID"), osId, QueryConstants.EQUAL)
				.and(new Column("Ptrx_TypeBlockedLabel", "ISRESOURCE"), isResource, QueryConstants.EQUAL));
		for (Iterator<Row> it = blocked.getRows("Ptrx_TypeBlockedLabel"); it.hasNext();) {
			labels.add((String) it.next().get("LABEL"));
		}
		return labels;
	}

	/** Makes the labels the ones the resource type blocks. */
	public static void addTypeLabels(Long osId, ArrayList blockedLabels) throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_TypeBlockedLabel", "OSID"), osId, QueryConstants.EQUAL));
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		for (Object label : new java.util.LinkedHashSet<Object>(blockedLabels)) {
			Row row = new Row("Ptrx_TypeBlockedLabel");
			row.set("OSID", osId);
			row.set("LABEL", label);
			row.set("ISRESOURCE", PersistenceHandler.getObjects("Ptrx_FieldLabel", "LABEL", label).getFirstValue("Ptrx_FieldLabel", "ISRESOURCE"));
			dobj.addRow(row);
		}
		PersistenceHandler.update(dobj);
	}

	/** The login name of the account whose password has this id. */
	public static String getAccountName(long passwdId) throws DataAccessException {
		Long accountId = (Long) PersistenceHandler.getObjects("Ptrx_Passwords", new Criteria(new Column("Ptrx_Passwords", "PASSWDID"), passwdId, QueryConstants.EQUAL)).getFirstValue("Ptrx_Passwords", "ACCOUNTID");
		return PMPUtils.getAccountName(accountId);
	}

	/** The DNS name (or address) of the resource, or null when the resource has none. */
	public static String getDNSName(Long resourceId) throws DataAccessException {
		return (String) PersistenceHandler.getObjects("Ptrx_Resource", new Criteria(new Column("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL)).getFirstValue("Ptrx_Resource", "DNSNAME");
	}
}
