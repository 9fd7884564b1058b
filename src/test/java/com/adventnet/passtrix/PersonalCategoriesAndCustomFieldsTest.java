package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PersonalCategoriesAndCustomFieldsTest extends ServerTestSupport {

	private static Long addCategory(String name) throws Exception {
		JSONObject answer = new JSONObject(post("/AddUDFAccountsController.do", "ACCNAME", name, "COLUMN_CHAR1", "Host", "COLUMN_CHAR2", "Rack",
				"VIEWCOLS", "COLUMN_CHAR1", "VIEWCOLS", "TAGS").body);
		assertEquals("Category " + name + " has been added successfully", answer.get("MESSAGE"));
		return (Long) query("SELECT UDFACCOUNTID FROM Ptrx_UDFAccounts WHERE ACCNAME = ?", name).get(0).get("UDFACCOUNTID");
	}

	private static Map<String, Object> column(String view, String alias) throws Exception {
		List<Map<String, Object>> rows = query("SELECT c.* FROM ACColumnConfiguration c JOIN ACColumnConfigurationList l ON l.NAME_NO = c.NAME_NO WHERE l.NAME = ? AND c.COLUMNALIAS = ?", view, alias);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	void addsACategoryWithItsOwnViewThatOpens() throws Exception {
		Long id = addCategory("Servers h7");
		String view = "UDFAccDetails_" + id;
		assertEquals(2, query("SELECT * FROM Ptrx_UDFAccCustAtri WHERE UDFACCOUNTID = ?", id).size());
		assertEquals("Host", column(view, "COLUMN_CHAR1").get("DISPLAYNAME"));
		assertEquals(Boolean.FALSE, column(view, "COLUMN_CHAR2").get("VISIBLE"));
		assertEquals(Boolean.FALSE, column(view, "TAGS").get("SEARCHENABLED"));
		assertEquals(Boolean.FALSE, column(view, "TAGS").get("SORTENABLED"));
		assertEquals("favourite_personal_icon", column(view, "IS_FAVOURITE").get("CSSCLASS"));
		assertEquals(3, query("SELECT * FROM EmberColumnConfiguration e JOIN ACColumnConfigurationList l ON l.NAME_NO = e.NAME_NO WHERE l.NAME = ?", view).size());

		execute("INSERT INTO Ptrx_UDFAccDetails (UDFACCOUNTID, TAGS, COLUMN_CHAR1) VALUES (?, 'lab', 'db01')", id);
		JSONObject opened = new JSONObject(post("/" + view + ".cc").body);
		JSONArray columns = opened.getJSONArray("COLUMNS");
		assertEquals("Host", columns.getJSONObject(1).get("DISPLAYNAME"));
		assertEquals("db01", opened.getJSONArray("ROWS").getJSONObject(0).get("COLUMN_CHAR1"));

		JSONObject none = new JSONObject(post("/AddUDFAccountsController.do", "ACCNAME", "Empty h7", "COLUMN_CHAR1", "Host").body);
		assertEquals("At least one column should be selected for the view", none.get("MESSAGE"));
		assertTrue(query("SELECT * FROM Ptrx_UDFAccounts WHERE ACCNAME = 'Empty h7'").isEmpty());
	}

	@Test
	void deletesACategoryAndItsView() throws Exception {
		Long id = addCategory("Doomed h7");
		Answer answer = post("/UDFAction.do", "ACTION_TYPE", "DELETE", "UDFACCOUNTID", String.valueOf(id));
		assertEquals(200, answer.status);
		assertTrue(query("SELECT * FROM Ptrx_UDFAccounts WHERE UDFACCOUNTID = ?", id).isEmpty());
		assertTrue(query("SELECT * FROM ViewConfiguration WHERE VIEWNAME = ?", "UDFAccDetails_" + id).isEmpty());

		Long others = addCategory("Others h7");
		execute("UPDATE Ptrx_UDFAccounts SET USERID = ? WHERE UDFACCOUNTID = ?", execute("INSERT INTO Ptrx_UserDetails (ROLEID, FIRSTNAME) VALUES (5, 'h7other')"), others);
		post("/UDFAction.do", "ACTION_TYPE", "DELETE", "UDFACCOUNTID", String.valueOf(others));
		assertEquals(1, query("SELECT * FROM ViewConfiguration WHERE VIEWNAME = ?", "UDFAccDetails_" + others).size());
	}

	@Test
	void refusesToDeleteEntriesWithoutTheUnpackedKey() throws Exception {
		Long id = addCategory("Locked h7");
		Long entry = execute("INSERT INTO Ptrx_UDFAccDetails (UDFACCOUNTID, COLUMN_CHAR1) VALUES (?, 'x')", id);
		JSONObject answer = new JSONObject(post("/UDFAccDetailsDeleteAccount.do", "UDFACCOUNTID", String.valueOf(id), "DUMMYID", String.valueOf(entry)).body);
		assertEquals("FAILURE", answer.get("STATUS"));
		assertEquals("You do not have permission to do this", answer.get("MESSAGE"));
		assertEquals(1, query("SELECT * FROM Ptrx_UDFAccDetails WHERE DUMMYID = ?", entry).size());
		assertTrue(!query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = ? AND REASON = 'Access to this view has been forbidden'", AuditConstants.accessForbidden).isEmpty());
	}

	@Test
	void deletesEntriesOfACategoryWithAPassKey() throws Exception {
		Long id = addCategory("Keys h7");
		Long entry = execute("INSERT INTO Ptrx_UDFAccDetails (UDFACCOUNTID, COLUMN_CHAR1) VALUES (?, 'y')", id);
		execute("INSERT INTO Ptrx_PersonalStorage (USERID, STORAGETYPE) VALUES (1, 'PassKey')");
		try {
			JSONObject answer = new JSONObject(post("/UDFAccDetailsDeleteAccount.do", "UDFACCOUNTID", String.valueOf(id), "DUMMYID", String.valueOf(entry)).body);
			assertEquals("SUCCESS", answer.get("STATUS"));
			assertTrue(query("SELECT * FROM Ptrx_UDFAccDetails WHERE DUMMYID = ?", entry).isEmpty());
		} finally {
			execute("DELETE FROM Ptrx_PersonalStorage WHERE USERID = 1");
		}
	}

	@Test
	void savesAccountFieldsIntoViewsTheirCopiesAndReports() throws Exception {
		execute("INSERT INTO PersonalizedViewMap (PERSVIEWNAME, ORIGVIEWNAME, USERID) VALUES ('GroupPasswords_admin_h7', 'GroupPasswords', 1)");
		execute("INSERT INTO ACTableColumns (VIEWNAME, COLUMNALIAS, COLUMNINDEX) VALUES ('GroupPasswords', 'LOGINNAME', 0)");
		execute("INSERT INTO Ptrx_CustomReport (VIEWNAME, REPORTNAME) VALUES ('CustomReport_h7', 'Report h7')");
		JSONObject answer = new JSONObject(post("/AccountCFController.ve", "COLUMN_CHAR1", "Serial No", "COLUMN_CHAR2", "Licence", "TYPE_COLUMN_CHAR2", "File").body);
		assertEquals("Custom fields for User Accounts have been saved successfully", answer.get("MESSAGE"));
		assertEquals("Serial No", query("SELECT ALIASNAME FROM Ptrx_AccountCustomAttribute WHERE COLUMNNAME = 'COLUMN_CHAR1'").get(0).get("ALIASNAME"));
		for (String view : new String[] {"GroupPasswords", "PasswordGroupViewKey", "GroupPasswords_admin_h7", "CustomReport_h7"}) {
			assertEquals("Serial No", column(view, "ACC_COLUMN_CHAR1").get("DISPLAYNAME"), view);
		}
		assertEquals(Boolean.FALSE, column("PasswordGroupView", "ACC_COLUMN_CHAR2").get("SORTENABLED"));
		assertTrue(query("SELECT * FROM ACTableColumns WHERE VIEWNAME = 'GroupPasswords'").isEmpty());
		Long resource = execute("INSERT INTO Ptrx_Resource (RESOURCENAME, OSID) VALUES ('h7-web', 6)");
		post("/AddAccountAction.do", "SysId", resource.toString(), "UserAccount", "h7user", "Password", "H7#secret123", "COLUMN_CHAR1", "SN-7");
		assertEquals("SN-7", query("SELECT COLUMN_CHAR1 FROM Ptrx_Account WHERE RESOURCEID = ?", resource).get(0).get("COLUMN_CHAR1"));

		post("/AccountCFController.ve", "COLUMN_CHAR1", "Serial No");
		assertEquals(null, column("GroupPasswords", "ACC_COLUMN_CHAR2"));
		assertTrue(query("SELECT * FROM Ptrx_AddnlFileLabelMap WHERE TABLENAME = 'Ptrx_Account'").isEmpty());
	}

	@Test
	void savesResourceFields() throws Exception {
		JSONObject answer = new JSONObject(post("/ResourceCFController.ve", "COLUMN_CHAR3", "Rack", "COLUMN_LONG2", "Floor").body);
		assertEquals("Custom fields for Resources have been saved successfully", answer.get("MESSAGE"));
		assertEquals(2, query("SELECT * FROM Ptrx_ResCustAtri").size());
		assertEquals("Rack", column("CriteriaResourceFilter", "RES_COLUMN_CHAR3").get("DISPLAYNAME"));
		assertEquals("Floor", column("GroupPasswords", "RES_COLUMN_LONG2").get("DISPLAYNAME"));
	}
}
