package com.adventnet.passtrix;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;
import java.util.List;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;

import com.adventnet.passtrix.utils.I18NUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;

public class PMPUtils {

	/** Encrypts a configuration value with the product key, unless it is absent or already encrypted (ENC:...). */
	public static void encryptConfiguration(String paramName) throws Exception {
		String value = getConfiguration(paramName);
		if (value != null && !value.startsWith("ENC:")) {
			updateConfiguration(paramName, "ENC:" + PMPAPI.getInstance().getPMPED().encryptPassword(value));
		}
	}

	/** A setting an administrator turns on or off: on when its configuration value is "true". */
	public static boolean isSettingEnabled(String name) throws DataAccessException {
		return Boolean.parseBoolean(getConfiguration(name));
	}

	private static File keystoreConf() {
		return new File(System.getProperty("server.home"), "conf" + File.separator + "keystore.conf");
	}

	/** Encrypts the web server's keystore password in conf/keystore.conf with the product key. */
	public static void encryptKeyStorePass() throws Exception {
		File conf = keystoreConf();
		if (!conf.isFile()) {
			return;
		}
		List<String> lines = new ArrayList<String>(Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8));
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("keystore.password=")) {
				String plain = lines.get(i).substring("keystore.password=".length());
				lines.set(i, "keystore.password=ENC:" + PMPAPI.getInstance().getPMPED().encryptPassword(plain));
			}
		}
		Files.write(conf.toPath(), lines, StandardCharsets.UTF_8);
		ClientUtil.isKeystorePassEncrypted = true;
	}

	/**
	 * Opens the web server's keystore with its (decrypted) password, which it hands to the web server for this run,
	 * and warns of a certificate that has expired or expires within 30 days.
	 */
	public static void validateServerCertificate() throws Exception {
		File conf = keystoreConf();
		File keystore = new File(System.getProperty("server.home"), "conf" + File.separator + "server.keystore");
		if (!conf.isFile() || !keystore.isFile()) {
			Logger.getLogger(PMPUtils.class.getName()).info("No server keystore: the web server answers without TLS");
			return;
		}
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(conf)) {
			props.load(in);
		}
		String password = props.getProperty("keystore.password", "");
		if (password.startsWith("ENC:")) {
			password = PMPAPI.getInstance().getPMPED().decryptPassword(password.substring(4));
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, password.toCharArray());
		}
		Date soon = new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
		for (String alias : Collections.list(store.aliases())) {
			X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
			if (certificate != null && certificate.getNotAfter().before(soon)) {
				Logger.getLogger(PMPUtils.class.getName()).warning("The server certificate " + alias + " expires on " + certificate.getNotAfter());
			}
		}
		System.setProperty("keystore.password", password);
	}

	/** The super-administrator setting starts off: no user gets super-administrator scope until it is turned on. */
	public static void createSuperAdminScopeConfig() throws DataAccessException {
		if (getConfiguration(AutoLogonHelperUtil.SUPER_ADMIN_SETTING) == null) {
			updateConfiguration(AutoLogonHelperUtil.SUPER_ADMIN_SETTING, "false");
		}
	}

	/** The port of the remote desktop gateway, from conf/gateway.conf. */
	public static int getGatewayPort() throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf" + File.separator + "gateway.conf"))) {
			props.load(in);
		}
		return Integer.parseInt(props.getProperty("port").trim());
	}

	/** Reminders go to the e-mail address of the first administrator until another one is set. */
	public static void addRemaindedEmailInContactInfo() throws DataAccessException {
		if (getConfiguration("REMINDER_EMAIL") == null) {
			Object email = PersistenceHandler.getObjects("Ptrx_UserDetails", new Criteria(new Column("Ptrx_UserDetails", "ROLEID"), 1L, QueryConstants.EQUAL)).getFirstValue("Ptrx_UserDetails", "EMAIL");
			if (email != null) {
				updateConfiguration("REMINDER_EMAIL", (String) email);
			}
		}
	}

	/** Deletes the files that uploads left behind when the server stopped in the middle of a request. */
	public static void doTempFilesDeleteOfFileUploads() {
		File[] leftovers = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("upload") && name.endsWith(".tmp"));
		for (File file : leftovers == null ? new File[0] : leftovers) {
			file.delete();
		}
	}

	/**
	 * When the privacy settings allow usage statistics, a thread writes the counts of users and resources to
	 * logs/usage.log once a day; the statistics stay on this machine.
	 */
	public static void startMETrackThread() {
		try {
			File privacy = new File(System.getProperty("server.home"), "conf" + File.separator + "privacy_settings.xml");
			if (!privacy.isFile() || !new String(Files.readAllBytes(privacy.toPath()), StandardCharsets.UTF_8).contains("name=\"usage_statistics\" value=\"true\"")) {
				return;
			}
			Thread thread = new Thread(() -> {
				try {
					while (true) {
						String line = new Date() + " users=" + PersistenceHandler.getObjects("Ptrx_UserDetails", null).size("Ptrx_UserDetails")
								+ " resources=" + PersistenceHandler.getObjects("Ptrx_Resource", null).size("Ptrx_Resource") + "\n";
						Files.write(new File(System.getProperty("server.home"), "logs" + File.separator + "usage.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
								java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
						Thread.sleep(24L * 60 * 60 * 1000);
					}
				} catch (Exception e) {
					Logger.getLogger(PMPUtils.class.getName()).info("Usage statistics stopped: " + e);
				}
			}, "Usage Statistics");
			thread.setDaemon(true);
			thread.start();
		} catch (Exception e) {
			Logger.getLogger(PMPUtils.class.getName()).info("Usage statistics not started: " + e);
		}
	}

	/** The autologon helpers that the resource type offers. */
	public static List<Long> getHelperIds(Long osId) throws DataAccessException {
		List<Long> ids = new ArrayList<Long>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_OSAutoLogonHelper", "OSID", osId).getRows("Ptrx_OSAutoLogonHelper"); it.hasNext();) {
			ids.add((Long) it.next().get("HELPERID"));
		}
		return ids;
	}

	/** The name of the resource type. */
	public static String getOSName(Long osId) throws DataAccessException {
		return (String) PersistenceHandler.getObjects("Ptrx_OSType", "OSID", osId).getFirstValue("Ptrx_OSType", "OSNAME");
	}

	/** The key the stored secrets are encrypted with (the product key), which view SQL names ${KEY}. */
	public static String getEnterpriseInfo() {
		try {
			return com.adventnet.passtrix.ed.PMPAPI.getPMPKey();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The user's skin as JSON ({"theme":...}): his own choice, else the default skin of the request's organization, else none ({}). */
	public static String getUserSkin(Long userId) throws DataAccessException {
		String skin = (String) PersistenceHandler.getObjects("Ptrx_UserSkin", new Criteria(new Column("Ptrx_UserSkin", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("Ptrx_UserSkin", "SKIN");
		if (skin != null) {
			return skin;
		}
		Row rebrand = getRebrandSettings(MSPUtil.getOrgIdFromThreadLocal());
		org.json.JSONObject json = new org.json.JSONObject();
		return (rebrand == null ? json : json.put("theme", rebrand.get("DEFAULT_SKIN"))).toString();
	}

	/** Drops the cached query results, so that changed views and settings are read anew. */
	public static void clearCacheRepository() {
		CacheManager.getCacheRepository().clear();
	}

	/** The resource's name, DNS name, department, location, description and password policy name, in this order. */
	public static ArrayList getResourceDetails(Long resourceId) throws DataAccessException {
		Row resource = PersistenceHandler.getObjects("Ptrx_Resource", new Criteria(new Column("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL)).getFirstRow("Ptrx_Resource");
		ArrayList<Object> details = new ArrayList<Object>();
		for (String column : new String[] { "RESOURCENAME", "DNSNAME", "DEPARTMENT", "LOCATION", "RESOURCEDESC" }) {
			details.add(resource.get(column));
		}
		details.add(PersistenceHandler.getObjects("AaaPasswordRule", new Criteria(new Column("AaaPasswordRule", "PASSWDRULE_ID"), resource.get("PASSWDRULE_ID"), QueryConstants.EQUAL)).getFirstValue("AaaPasswordRule", "NAME"));
		return details;
	}

	/** The login name of the resource's owner, or null when it has none. */
	public static String getResourceOwner(long resourceId) throws DataAccessException {
		Object ownerId = PersistenceHandler.getObjects("Ptrx_Resource", new Criteria(new Column("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL)).getFirstValue("Ptrx_Resource", "OWNERID");
		return ownerId == null ? null : (String) PersistenceHandler.getObjects("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), ownerId, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "NAME");
	}

	/** The login name of the user, or null when there is no such user. */
	public static String getUserName(Long userId) throws DataAccessException {
		return (String) PersistenceHandler.getObjects("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "NAME");
	}

	/** Stores the product setting with this name (Ptrx_Configuration), adding it when it is not set yet. */
	public static void updateConfiguration(String paramName, String paramValue) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_Configuration", new Criteria(new Column("Ptrx_Configuration", "PARAMNAME"), paramName, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Ptrx_Configuration");
		if (row == null) {
			row = new Row("Ptrx_Configuration");
			row.set("PARAMNAME", paramName);
			row.set("PARAMVALUE", paramValue);
			dobj.addRow(row);
		} else {
			row.set("PARAMVALUE", paramValue);
			dobj.updateRow(row);
		}
		PersistenceHandler.update(dobj);
	}

	/** Takes the user out of the user groups oldGroups and puts him in newGroups (ids), auditing the change. */
	public static boolean associateUserGroup(long userId, String[] oldGroups, String[] newGroups, String ipAddress) throws DataAccessException {
		Long[] removed = getValidLongArrayFromStringArray(oldGroups);
		Long[] added = getValidLongArrayFromStringArray(newGroups);
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Column("Ptrx_UserGroupMembers", "USERGROUPID"), removed, QueryConstants.IN));
		DataObject members = PersistenceHandler.getObjects("Ptrx_UserGroupMembers", new Criteria(new Column("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Column("Ptrx_UserGroupMembers", "USERGROUPID"), added, QueryConstants.IN));
		java.util.Set<Object> known = new java.util.HashSet<Object>();
		for (Iterator<Row> it = members.getRows("Ptrx_UserGroupMembers"); it.hasNext();) {
			known.add(it.next().get("USERGROUPID"));
		}
		for (Long groupId : added) {
			if (known.add(groupId)) {
				Row row = new Row("Ptrx_UserGroupMembers");
				row.set("USERGROUPID", groupId);
				row.set("USERID", userId);
				members.addRow(row);
			}
		}
		PersistenceHandler.update(members);
		String operatedBy = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginName();
		PersistenceHandler.userAudit(getUserAuditName(userId), operatedBy, ipAddress, AuditConstants.userModified,
				I18NUtil.getMsg("java.PMPUtils.User_groups_changed", java.util.Arrays.toString(removed), java.util.Arrays.toString(added)));
		return true;
	}


	private static final java.util.List<String> CRITERIA_OPERATORS = java.util.Arrays.asList("equals", "not equals", "contains", "starts with", "ends with");

	/** The criteria operator in the form the criteria groups store; one they do not know falls back to "equals", the form's first choice. */
	public static String isValidOperatorValue(String operator) {
		String value = operator == null ? "" : operator.trim().toLowerCase();
		return CRITERIA_OPERATORS.contains(value) ? value : CRITERIA_OPERATORS.get(0);
	}

	/** The password a VNC session to the resource signs in with (stored encrypted), or null when none is set. */
	public static String getVNCPassword(String resourceId) throws Exception {
		String stored = (String) PersistenceHandler.getObjects("Ptrx_VNCSettings", new Criteria(new Column("Ptrx_VNCSettings", "RESOURCEID"), Long.valueOf(resourceId), QueryConstants.EQUAL)).getFirstValue("Ptrx_VNCSettings", "VNCPASSWORD");
		return PMPAPI.getInstance().getPMPED().decryptPassword(stored);
	}

	/** The values that are whole numbers, in order; the others are left out. */
	public static Long[] getValidLongArrayFromStringArray(String[] values) {
		java.util.List<Long> valid = new java.util.ArrayList<Long>();
		for (int i = 0; values != null && i < values.length; i++) {
			try {
				valid.add(Long.valueOf(values[i].trim()));
			} catch (NumberFormatException e) {
				java.util.logging.Logger.getLogger(PMPUtils.class.getName()).info("Skipped the id " + values[i]);
			}
		}
		return valid.toArray(new Long[0]);
	}

	public static String getGroupName(Long groupId) throws DataAccessException {
		return (String) PersistenceHandler.getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL)).getFirstValue("Ptrx_ResourceGroup", "GROUPNAME");
	}

	public static Long getGroupOwnerID(Long groupId) throws DataAccessException {
		return (Long) PersistenceHandler.getObjects("Ptrx_ResourceGroup", new Criteria(new Column("Ptrx_ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL)).getFirstValue("Ptrx_ResourceGroup", "OWNERID");
	}

	/** The user as audits name him: the login name, after its domain when it has one. */
	public static String getUserAuditName(Long userId) throws DataAccessException {
		Row login = PersistenceHandler.getObjects("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
		if (login == null) {
			return null;
		}
		String domain = (String) login.get("DOMAINNAME");
		return domain == null || domain.isEmpty() || "-".equals(domain) ? (String) login.get("NAME") : domain + "\\" + login.get("NAME");
	}

	/** The rebranding settings row of the organization, or null when none is stored. */
	public static Row getRebrandSettings(String orgId) throws DataAccessException {
		return PersistenceHandler.getObjects("Ptrx_RebrandSettings", new Criteria(new Column("Ptrx_RebrandSettings", "ORGID"), Long.valueOf(orgId), QueryConstants.EQUAL)).getFirstRow("Ptrx_RebrandSettings");
	}

	/** Stores these rebranding settings of the organization, adding its row when it has none. */
	public static void updateRebrandSettings(String orgId, Map<String, Object> values) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_RebrandSettings", new Criteria(new Column("Ptrx_RebrandSettings", "ORGID"), Long.valueOf(orgId), QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Ptrx_RebrandSettings");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("Ptrx_RebrandSettings");
			row.set("ORGID", Long.valueOf(orgId));
		}
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			row.set(entry.getKey(), entry.getValue());
		}
		if (isNew) {
			dobj.addRow(row);
		} else {
			dobj.updateRow(row);
		}
		PersistenceHandler.update(dobj);
	}

	/** The login page text stored for the request's organization, or null when it keeps the product's own. */
	public static String getLoginPageMessage() throws DataAccessException {
		Row row = getRebrandSettings(MSPUtil.getOrgIdFromThreadLocal());
		return row == null ? null : (String) row.get("LOGIN_CONTENT");
	}

	/** Stores the login page text and the legal and policy banners (their text, links, button and whether they show). */
	public static void updateLegalBannerMessage(String bannerLink, String policyBannerLink, String bannerButton, InputStream legalBanner, InputStream loginContent,
			InputStream policyBanner, boolean isLegalBannerEnabled, boolean isPolicyBannerEnabled) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("BANNER_LINK", bannerLink);
		values.put("POLICY_BANNER_LINK", policyBannerLink);
		values.put("BANNER_BUTTON", bannerButton);
		values.put("LEGAL_BANNER", new String(legalBanner.readAllBytes(), StandardCharsets.UTF_8));
		values.put("LOGIN_CONTENT", new String(loginContent.readAllBytes(), StandardCharsets.UTF_8));
		values.put("POLICY_BANNER", new String(policyBanner.readAllBytes(), StandardCharsets.UTF_8));
		values.put("IS_LEGALBANNER", isLegalBannerEnabled);
		values.put("IS_POLICYBANNER", isPolicyBannerEnabled);
		updateRebrandSettings(MSPUtil.getOrgIdFromThreadLocal(), values);
	}

	/** Sets the skin the login page of the organization shows, recording who set it. */
	public static void setDefaultSkin(Long userId, String orgId, String skin) throws DataAccessException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("DEFAULT_SKIN", skin);
		values.put("MODIFIEDBY", userId);
		updateRebrandSettings(orgId, values);
	}


	/** The value of the product setting with this name (Ptrx_Configuration), or null when it is not set. */
	public static String getConfiguration(String paramName) throws DataAccessException {
		return (String) PersistenceHandler.getObjects("Ptrx_Configuration", new Criteria(new Column("Ptrx_Configuration", "PARAMNAME"), paramName, QueryConstants.EQUAL)).getFirstValue("Ptrx_Configuration", "PARAMVALUE");
	}

	/** Whether a user group of this name exists. */
	public static boolean isUserGroupExists(String groupName) throws DataAccessException {
		return PersistenceHandler.getRowCount("Ptrx_UserGroup", "GROUPNAME", groupName) > 0;
	}

	/** The login name of the account with this id, or null when there is none. */
	public static String getAccountName(Long accountId) throws DataAccessException {
		return (String) PersistenceHandler.getObjects("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL)).getFirstValue("Ptrx_Account", "LOGINNAME");
	}

	/** Deletes the password-change listeners with these ids and audits each by its name. */
	public static void deleteListeners(String[] ids, String loginUser, String ipAddress) throws DataAccessException {
		Long[] listenerIds = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			listenerIds[i] = Long.valueOf(ids[i]);
		}
		Criteria criteria = new Criteria(new Column("Ptrx_PasswordListener", "LISTENERID"), listenerIds, QueryConstants.IN);
		DataObject listeners = PersistenceHandler.getObjects("Ptrx_PasswordListener", criteria);
		PersistenceHandler.delete(criteria);
		for (Iterator<Row> it = listeners.getRows("Ptrx_PasswordListener"); it.hasNext();) {
			String name = (String) it.next().get("LISTENERNAME");
			PersistenceHandler.resourceAudit(name, null, loginUser, ipAddress, AuditConstants.passwordListenerDeleted, name);
		}
	}
}
