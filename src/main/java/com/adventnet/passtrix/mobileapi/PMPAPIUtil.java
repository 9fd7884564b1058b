package com.adventnet.passtrix.mobileapi;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

public class PMPAPIUtil {

	private static final PMPAPIUtil INSTANCE = new PMPAPIUtil();

	public static PMPAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The token an API key is stored as: its digest by the algorithm (e.g. SHA-512), in hex. */
	public static String getAPIEncryptedAuthToken(String apiKey, String algorithm) throws NoSuchAlgorithmException {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(apiKey.getBytes(StandardCharsets.UTF_8)));
	}

	private static Criteria byUser(String table, Long userId) {
		return new Criteria(new Column(table, "USERID"), userId, QueryConstants.EQUAL);
	}

	/** The user's API details: DNSNAME and ISRESTAPIENABLED; empty for a user who is no API user. */
	public HashMap getRestAPIDetailsForUser(Long userId) throws DataAccessException {
		HashMap<String, Object> details = new HashMap<String, Object>();
		Row row = PersistenceHandler.getObjects("Ptrx_APIUserDetails", byUser("Ptrx_APIUserDetails", userId)).getFirstRow("Ptrx_APIUserDetails");
		if (row != null) {
			details.put("DNSNAME", row.get("DNSNAME") == null ? "" : row.get("DNSNAME"));
			details.put("ISRESTAPIENABLED", Boolean.TRUE.equals(row.get("ISRESTAPIENABLED")));
		}
		return details;
	}

	/** Stores the user's REST API key token (null keeps the stored one) for the application, with its expiry time (-1: never). */
	public void addRestApiAuthToken(String authToken, Long userId, Long expiryTime, String appName) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_RestAPIAuthKey", byUser("Ptrx_RestAPIAuthKey", userId));
		Row row = dobj.getFirstRow("Ptrx_RestAPIAuthKey");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("Ptrx_RestAPIAuthKey");
			row.set("USERID", userId);
		}
		if (authToken != null) {
			row.set("AUTHTOKEN", authToken);
		}
		row.set("EXPIRYTIME", expiryTime);
		row.set("APPNAME", appName);
		row.set("CREATEDTIME", System.currentTimeMillis());
		if (isNew) {
			dobj.addRow(row);
		} else {
			dobj.updateRow(row);
		}
		PersistenceHandler.update(dobj);
	}

	public void deleteAPIAuthKey(Long userId) throws DataAccessException {
		PersistenceHandler.delete(byUser("Ptrx_RestAPIAuthKey", userId));
	}

	private static void updateUserDetail(long userId, String column, Object value) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_UserDetails", byUser("Ptrx_UserDetails", userId));
		Row row = dobj.getFirstRow("Ptrx_UserDetails");
		row.set(column, value);
		dobj.updateRow(row);
		PersistenceHandler.update(dobj);
	}

	/** Allows or denies the user the mobile apps. */
	public static void updateUserMobileAccessStatus(long userId, boolean isAllowed) throws DataAccessException {
		updateUserDetail(userId, "MOBILEACCESS", isAllowed);
	}

	/** Allows or denies the user the browser add-ons. */
	public static void updateUserAddonAccessStatus(long userId, boolean isAllowed) throws DataAccessException {
		updateUserDetail(userId, "ADDONACCESS", isAllowed);
	}


	/** Whether the sign-in account chose to hide the key manager's preview tab. */
	public static boolean isKmpDummyViewDisabled(Long accountId) throws DataAccessException {
		return Boolean.TRUE.equals(PersistenceHandler.getObjects("AaaAccount", new Criteria(new Column("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).getFirstValue("AaaAccount", "KMPDUMMYVIEWDISABLED"));
	}
}
