package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListViewsAndTabsTest extends ServerTestSupport {
	private static Long user, superUser, web, db, root, svc, dba, hidden, group, emptyGroup;

	private static Long addUser(String name, long roleId) throws Exception {
		Long id = execute("INSERT INTO Ptrx_UserDetails (ROLEID, FIRSTNAME) VALUES (?, ?)", roleId, name);
		Long login = execute("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", id, name);
		execute("INSERT INTO AaaAccount (LOGIN_ID, PASSWORD, SALT) VALUES (?, ?, 's1')", login, AuthUtil.hashPassword("pw", "s1"));
		return id;
	}

	private static Long addAccount(Long resourceId, String login) throws Exception {
		return execute("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME, OWNERID) VALUES (?, ?, 1)", resourceId, login);
	}

	@BeforeAll
	static void data() throws Exception {
		startServer();
		user = addUser("h10user", 5);
		superUser = addUser("h10super", 1);
		execute("INSERT INTO Ptrx_SuperAdmin (USERID) VALUES (?)", superUser);
		web = execute("INSERT INTO Ptrx_Resource (RESOURCENAME, OSID, OWNERID) VALUES ('h10-web', 1, 1)");
		db = execute("INSERT INTO Ptrx_Resource (RESOURCENAME, OSID, OWNERID) VALUES ('h10-db', 3, 1)");
		Long other = execute("INSERT INTO Ptrx_Resource (RESOURCENAME, OSID, OWNERID) VALUES ('h10-hidden', 1, 1)");
		root = addAccount(web, "root");
		svc = addAccount(web, "svc");
		dba = addAccount(db, "dba");
		hidden = addAccount(other, "x");
		execute("INSERT INTO Ptrx_AccountSharing (ACCOUNTID, USERID, PERMISSION) VALUES (?, ?, 'VIEW')", root, user);
		group = execute("INSERT INTO Ptrx_ResourceGroup (GROUPNAME, OWNERID) VALUES ('h10-group', 1)");
		emptyGroup = execute("INSERT INTO Ptrx_ResourceGroup (GROUPNAME, OWNERID) VALUES ('h10-empty', 1)");
		execute("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID) VALUES (?, ?)", group, db);
		execute("INSERT INTO Ptrx_ResourceGroupSharing (GROUPID, USERID, PERMISSION) VALUES (?, ?, 'VIEW')", group, user);
		execute("INSERT INTO Ptrx_Passwords (ACCOUNTID, PASSWORD, EXPIRYTIME) VALUES (?, 'p', 1)", root);
		execute("INSERT INTO Ptrx_Passwords (ACCOUNTID, PASSWORD, EXPIRYTIME) VALUES (?, 'p', ?)", dba, Long.MAX_VALUE);
		for (Long resourceId : new Long[] { web, db }) {
			execute("INSERT INTO Ptrx_AccessControl (RESOURCEID) VALUES (?)", resourceId);
		}
		execute("INSERT INTO Ptrx_AccessControlExcluded (RESOURCEID, USERID) VALUES (?, ?)", db, user);
		execute("INSERT INTO Ptrx_AccessControlUsers (ACCOUNTID, USER_ID) VALUES (?, ?)", dba, superUser);
		execute("INSERT INTO Ptrx_ResourceAudit (RESOURCENAME, ACCOUNTNAME, OPERATIONTYPE, ACCOUNTID) VALUES ('h10-db', 'dba', 'Password Retrieved', ?)", dba);
		execute("INSERT INTO Ptrx_ResourceAudit (RESOURCENAME, ACCOUNTNAME, OPERATIONTYPE, ACCOUNTID) VALUES ('h10-web', 'svc', 'Password Retrieved', ?)", svc);
		execute("INSERT INTO Ptrx_UserSkin (USERID, SKIN) VALUES (?, '{\"theme\":\"dark\"}')", user);
	}

	private static JSONArray rows(String login, String view, String... fields) throws Exception {
		Answer answer = postAs(login, "h10user".equals(login) || "h10super".equals(login) ? "pw" : "admin", "/" + view + ".cc", fields);
		assertEquals(200, answer.status, answer.body);
		return new JSONObject(answer.body).getJSONArray("rows");
	}

	private static List<Object> column(JSONArray rows, String name) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < rows.length(); i++) {
			Object value = rows.getJSONObject(i).get(name);
			values.add(value instanceof Number ? (Object) ((Number) value).longValue() : value);
		}
		values.sort(null);
		return values;
	}

	@Test
	void resourceViewsAnswerWhatTheUserMaySeeNarrowedBySearch() throws Exception {
		assertEquals(List.of(root, dba), column(rows("h10user", "ResourceGroupHomeFilter"), "PTRX_AID"));
		assertEquals(List.of(dba), column(rows("h10user", "ResourceGroupHomeFilter", "SEARCH_COLUMN", "PTRX_RNAME", "SEARCH_VALUE", "10-d"), "PTRX_AID"));
		assertEquals(List.of(dba), column(rows("h10user", "ResourceGroupHomeFilter", "SEARCH_COLUMN", "PTRX_RNAME,PTRX_RID", "SEARCH_VALUE", "10-d,"), "PTRX_AID"));
		assertEquals(List.of(dba), column(rows("h10user", "GroupPasswords", "GROUPID", group.toString()), "PTRX_AID"));
		assertEquals(List.of(root, dba), column(rows("h10user", "GroupPasswords"), "PTRX_AID"));
		assertEquals(List.of(root), column(rows("h10user", "ExpiredPasswords"), "PTRX_AID"));
	}

	@Test
	void aSearchColumnThatIsNotAPlainNameIsIgnored() throws Exception {
		assertEquals(List.of(root, dba), column(rows("h10user", "ResourceGroupHomeFilter", "SEARCH_COLUMN", "PTRX_RNAME\" OR 1=1 --", "SEARCH_VALUE", "zz"), "PTRX_AID"));
	}

	@Test
	void sqlResourceViewsAnswerConnectionsAndAnotherUsersShares() throws Exception {
		JSONArray connections = rows("h10user", "AutoLogonPasswords");
		assertEquals(List.of(root), column(connections, "PTRX_AID"));
		assertEquals("root", connections.getJSONObject(0).get("C1"));
		assertEquals(List.of(root, dba), column(rows("admin", "UserResourceShared", "USERID", user.toString()), "PTRX_AID"));
		assertEquals(List.of(root), column(rows("h10user", "AutoLogonPasswords", "SEARCH_COLUMN", "PTRX_RNAME,PTRX_RID", "SEARCH_VALUE", "web"), "PTRX_AID"));
	}

	@Test
	void viewsNamedByTheControllersAnswerOnlyTheirRows() throws Exception {
		execute("UPDATE Ptrx_Passwords SET COMPLIANT = FALSE WHERE ACCOUNTID = ?", dba);
		execute("INSERT INTO Ptrx_Passwords (ACCOUNTID, PASSWORD, COMPLIANT) VALUES (?, 'p', FALSE)", svc);
		assertEquals(List.of(dba), column(rows("h10user", "ViolatedPasswords"), "PTRX_AID"));
		assertEquals(0, rows("h10user", "ConflictingPasswords").length());
		assertEquals(List.of(root), column(rows("h10user", "WindowsRDP"), "PTRX_AID"));
		assertEquals(0, rows("h10user", "LinuxSSH").length());
	}

	@Test
	void superGroupViewAnswersASuperAdministratorAndRefusesOthers() throws Exception {
		assertTrue(column(rows("h10super", "SuperGroupView", "SEARCH_COLUMN", "GROUPNAME", "SEARCH_VALUE", "h10-"), "GROUPNAME").containsAll(List.of("h10-empty", "h10-group")));
		Answer refused = postAs("h10user", "pw", "/SuperGroupView.cc");
		assertEquals(500, refused.status);
		assertTrue(refused.body.contains("User does not have permission to view this page"), refused.body);
	}

	@Test
	void accessControlReportsAnswerAGroupsResourcesAndAUsersShares() throws Exception {
		assertEquals(List.of(db), column(rows("admin", "XlsResGrpAccessControlList", "GROUPID", group.toString()), "RESOURCEID"));
		assertEquals(List.of(db), column(rows("admin", "XlsResGrpAccessControlList", "SEARCH_COLUMN", "RESOURCENAME,APPROVERCOUNT", "SEARCH_VALUE", "10-d"), "RESOURCEID"));
		assertEquals(List.of(web), column(rows("admin", "UserAccControlResShared", "USERID", user.toString()), "RESOURCEID"));
	}

	@Test
	void accessControlSqlReportAnswersTheApprovers() throws Exception {
		assertEquals(List.of("h10super"), column(rows("admin", "XlsResGrpAccessControlAdmins", "GROUPID", group.toString()), "APPROVER"));
		assertEquals(List.of("h10super"), column(rows("admin", "XlsResGrpAccessControlAdmins", "SEARCH_COLUMN", "ACCOUNTNAME,APPROVER", "SEARCH_VALUE", "db,"), "APPROVER"));
	}

	@Test
	void groupAuditAnswersTheAuditOfTheGroupsAccounts() throws Exception {
		assertEquals(List.of(dba), column(rows("h10user", "ResGrpAudit", "RESGRPID", group.toString()), "ACCOUNTID"));
		assertEquals(0, rows("h10user", "ResGrpAudit", "RESGRPID", emptyGroup.toString()).length());
	}

	@Test
	void tabsAnswerByRoleWithTheUsersSkin() throws Exception {
		JSONObject admin = new JSONObject(post("/PassTrixMainTab.cc").body);
		assertEquals("custom-menu ", admin.get("customMenuClass"));
		assertEquals(8, admin.getJSONArray("tabs").length());
		JSONObject mine = new JSONObject(postAs("h10user", "pw", "/PassTrixMainTab.cc").body);
		assertEquals("custom-menu dark", mine.get("customMenuClass"));
		assertEquals(List.of("AuditView", "GroupsView", "HomeView", "PersonalTabView", "ReportsView", "ResourcesView"), column(mine.getJSONArray("tabs"), "name"));
		assertEquals(3, new JSONObject(post("/PassTrixQuickView.cc").body).getJSONArray("tabs").length());
	}
}
