package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CustomReportsTest extends ServerTestSupport {

	private static final String ROWS_SQL = "SELECT r.RESOURCENAME AS \"Resource\", a.LOGINNAME AS \"Account\" FROM Ptrx_CustomReport c JOIN Ptrx_CustomReportAccounts m ON m.CRVIEWID = c.CRVIEWID"
			+ " JOIN Ptrx_Resource r ON r.RESOURCEID = m.RESOURCEID JOIN Ptrx_Account a ON a.ACCOUNTID = m.ACCOUNTID WHERE c.VIEWNAME = ${VIEWNAME}";

	private static Long user(String login, long roleId, String password) throws Exception {
		Long userId = execute("INSERT INTO Ptrx_UserDetails (ROLEID, FIRSTNAME) VALUES (?, ?)", roleId, login);
		Long loginId = execute("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", userId, login);
		execute("INSERT INTO AaaAccount (LOGIN_ID, PASSWORD, SALT) VALUES (?, ?, 's1')", loginId, AuthUtil.hashPassword(password, "s1"));
		return userId;
	}

	/** A report of its view (and Xls view) holding the account. */
	private static Long report(String view, Long resourceId, Long accountId) throws Exception {
		Long id = execute("INSERT INTO Ptrx_CustomReport (VIEWNAME, REPORTNAME, DESCRIPTION) VALUES (?, ?, ?)", view, view + " report", view + " description");
		execute("INSERT INTO ViewConfiguration (VIEWNAME, SQLTEMPLATE) VALUES (?, ?), (?, ?)", view, ROWS_SQL, "Xls" + view, ROWS_SQL);
		if (resourceId != null) {
			execute("INSERT INTO Ptrx_CustomReportAccounts (CRVIEWID, RESOURCEID, ACCOUNTID) VALUES (?, ?, ?)", id, resourceId, accountId);
		}
		return id;
	}

	private static Long resource(String name, Long ownerId) throws Exception {
		return execute("INSERT INTO Ptrx_Resource (RESOURCENAME, RESOURCEDESC, DNSNAME, DEPARTMENT, LOCATION, OWNERID, PASSWDRULE_ID) VALUES (?, 'Mail relay', ?, 'Ops', 'Berlin', ?, 1)",
				name, name + ".example.org", ownerId);
	}

	private static Long account(Long resourceId, String login, boolean compliant) throws Exception {
		Long id = execute("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME) VALUES (?, ?)", resourceId, login);
		execute("INSERT INTO Ptrx_Passwords (ACCOUNTID, PASSWORD, COMPLIANT) VALUES (?, 'x', ?)", id, compliant);
		return id;
	}

	private static String pdf(String view, String module) throws Exception {
		Answer answer = post("/CustomReportPDF.pdf", "VIEWNAME", view, "REPORTNAME", view + " report", "SUBMODULENAME", module);
		assertEquals(200, answer.status);
		PdfReader reader = new PdfReader(answer.bytes);
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(extractor.getTextFromPage(page)).append('\n');
		}
		return text.toString();
	}

	@Test
	void bulkDeletesReportsWithTheirViews() throws Exception {
		Long id = report("h8BulkView", null, null);
		JSONObject answer = new JSONObject(post("/DeleteBulkReports.ve", "CRVIEWID", id.toString()).body);
		assertEquals("The custom reports have been deleted successfully", answer.get("MESSAGE"));
		assertTrue(query("SELECT * FROM Ptrx_CustomReport WHERE CRVIEWID = ?", id).isEmpty());
		assertTrue(query("SELECT * FROM ViewConfiguration WHERE VIEWNAME IN ('h8BulkView', 'Xlsh8BulkView')").isEmpty());
		assertEquals("The custom reports could not be deleted", new JSONObject(post("/DeleteBulkReports.ve", "CRVIEWID", "none").body).get("MESSAGE"));
	}

	@Test
	void refusesBulkDeletionWithoutTheQueryReportRole() throws Exception {
		user("h8viewer", 5, "Viewer#1");
		Long id = report("h8KeptView", null, null);
		JSONObject answer = new JSONObject(postAs("h8viewer", "Viewer#1", "/DeleteBulkReports.ve", "CRVIEWID", id.toString()).body);
		assertEquals("FAILURE", answer.get("STATUS"));
		assertEquals("You are not allowed to access this page", answer.get("MESSAGE"));
		assertEquals(1, query("SELECT * FROM Ptrx_CustomReport WHERE CRVIEWID = ?", id).size());
		assertEquals("Access Forbidden", query("SELECT OPERATIONTYPE FROM Ptrx_UserAudit WHERE OPERATEDBY = 'h8viewer'").get(0).get("OPERATIONTYPE"));
	}

	@Test
	void deletesACustomReportAudited() throws Exception {
		Long id = report("h8OneView", null, null);
		assertEquals("Custom Report deleted successfully.", new JSONObject(post("/DeleteCustomReport.do", "CRVIEWID", id.toString()).body).get("MESSAGE"));
		assertTrue(query("SELECT * FROM Ptrx_CustomReport WHERE CRVIEWID = ?", id).isEmpty());
		assertEquals("Custom Report Deleted", query("SELECT OPERATIONTYPE FROM Ptrx_UserAudit WHERE NAME = 'h8OneView report'").get(0).get("OPERATIONTYPE"));
	}

	@Test
	void inventoryPdfListsResourcesAccountsAndSharedUsers() throws Exception {
		Long owner = user("h8owner", 2, "Owner#1");
		Long res = resource("h8mailhost", owner);
		Long acc = account(res, "h8postmaster", true);
		execute("INSERT INTO Ptrx_AccountSharing (ACCOUNTID, USERID, PERMISSION) VALUES (?, ?, 'VIEW'), (?, ?, 'MANAGE')", acc, user("h8reader", 5, "r"), acc, user("h8keeper", 5, "k"));
		report("h8InvView", res, acc);
		String text = pdf("h8InvView", "Password Inventory");
		for (String expected : new String[] { "h8InvView report", "h8InvView description", "h8mailhost", "h8owner", "Mail relay", "h8mailhost.example.org", "Strong", "Ops", "Berlin",
				"h8mailhost - h8postmaster", "Users with view only access: 1", "h8reader", "Users with modify permission: 0", "No users available", "h8keeper" }) {
			assertTrue(text.contains(expected), expected + " in " + text);
		}
	}

	@Test
	void compliancePdfShowsTheChartThenTheXlsView() throws Exception {
		Long res = resource("h8dbhost", null);
		report("h8CompView", res, account(res, "h8dba", false));
		String text = pdf("h8CompView", "Password Compliance");
		assertTrue(text.contains("CustomCompilanceChart") && text.contains("Not compliant"), text);
		assertTrue(text.indexOf("Xlsh8CompView") > text.indexOf("Not compliant") && text.contains("h8dba"), text);
	}

	@Test
	void otherModulesShowTheReportView() throws Exception {
		Long res = resource("h8webhost", null);
		report("h8AuditView", res, account(res, "h8www", true));
		String text = pdf("h8AuditView", "Password Audit");
		assertTrue(text.contains("h8AuditView") && text.contains("h8webhost") && text.contains("h8www") && !text.contains("Xlsh8AuditView"), text);
	}
}
