package com.adventnet.passtrix;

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

	public static Persistence persistence = new Persistence();

	/** PostgreSQL is the database type that conf/server.conf names (DBName); the SQL builders write for it. */
	public static boolean isPGSQL = "postgres".equals(PersistenceInitializer.getConfigurationValue("DBName"));

	public static boolean isMSSQL = false;

	/** The prefix of the request parameters that carry custom field values, e.g. COLUMN_CHAR1. */
	public static final String CUSTOM_FIELD_PREFIX = "COLUMN_";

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

	public static Long getUserId(HttpServletRequest request) throws DataAccessException {
		return AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getUserId() : getUserId(request.getUserPrincipal().getName());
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

	private static Long addPersonalRecord(String tableName, String idColumn, String user, Map<String, Object> values, Map<String, String> udfHash) throws DataAccessException {
		Row row = new Row(tableName);
		row.set("USERID", getUserId(user));
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			row.set(entry.getKey(), entry.getValue());
		}
		Long recordId = addRow(row, idColumn);
		if (udfHash != null) {
			for (Iterator<Map.Entry<String, String>> it = udfHash.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> field = it.next();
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
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("BANK", bank);
		values.put("ADDRESS", address);
		values.put("ACCOUNTNO", accountNo);
		values.put("BRANCH", branch);
		values.put("CONTACT", contact);
		values.put("PHONE", phoneNumber);
		values.put("TAGS", tags);
		return addPersonalRecord("Ptrx_PersonalBank", "BANKID", user, values, udfHash);
	}

	public static Long addContact(String user, String name, String address, String organisation, String phone, String mobile,
			String email, String dateOfBirth, String tags, HashMap udfHash) throws DataAccessException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("NAME", name);
		values.put("ADDRESS", address);
		values.put("ORGANISATION", organisation);
		values.put("PHONE", phone);
		values.put("MOBILE", mobile);
		values.put("EMAIL", email);
		values.put("DATEOFBIRTH", dateOfBirth);
		values.put("TAGS", tags);
		return addPersonalRecord("Ptrx_PersonalContact", "CONTACTID", user, values, udfHash);
	}

	public static Long addCredit(String user, String card, String type, String pinCode, String cardNo, String phoneNumber,
			String tags, HashMap udfHash) throws DataAccessException {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("CARDNAME", card);
		values.put("CARDTYPE", type);
		values.put("PINCODE", pinCode);
		values.put("CARDNO", cardNo);
		values.put("PHONE", phoneNumber);
		values.put("TAGS", tags);
		return addPersonalRecord("Ptrx_PersonalCard", "CARDID", user, values, udfHash);
	}

	public static void userAudit(String userName, String operatedBy, String ipAddress, String operationType) throws DataAccessException {
		userAudit(userName, operatedBy, ipAddress, operationType, null);
	}

	/** Records who did what to which user, from where and when. */
	public static void userAudit(String userName, String operatedBy, String ipAddress, String operationType, String reason) throws DataAccessException {
		Row row = new Row("Ptrx_UserAudit");
		row.set("NAME", userName);
		row.set("OPERATEDBY", operatedBy);
		row.set("IPADDRESS", ipAddress);
		row.set("OPERATIONTYPE", operationType);
		row.set("REASON", reason);
		row.set("TIMESTAMP", System.currentTimeMillis());
		addRow(row, null);
	}

	public static void resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType) throws DataAccessException {
		resourceAudit(resourceName, accountName, operatedBy, ipAddress, operationType, null);
	}

	/** Records who did what to which resource and account, from where and when. */
	public static void resourceAudit(String resourceName, String accountName, String operatedBy, String ipAddress, String operationType, String reason) throws DataAccessException {
		Row row = new Row("Ptrx_ResourceAudit");
		row.set("RESOURCENAME", resourceName);
		row.set("ACCOUNTNAME", accountName);
		row.set("OPERATEDBY", operatedBy);
		row.set("IPADDRESS", ipAddress);
		row.set("OPERATIONTYPE", operationType);
		row.set("REASON", reason);
		row.set("TIMESTAMP", System.currentTimeMillis());
		addRow(row, null);
	}
}
