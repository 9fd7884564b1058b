/*
 * Exercises bulk user import from an uploaded CSV file, from an AES-encrypted zip file, and from
 * an in-memory LDAP directory shaped like Active Directory. It also covers the bulk grant of
 * organization manage permission with a notification mail. File import is a two-request wizard:
 * importUsers uploads the file as step one, checks the returned column-mapping form, then posts
 * step two with the mapping in the same cookie session. The directory and mail servers are started
 * on free ports, which are published as system properties and cleared in finally. Results are read
 * back through Ptrx_UserDetails joined to AaaLogin, through audit rows, and in one case through a
 * real sign-in.
 */
package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UserImportTest extends ServerTestSupport {

	private static Path write(String name, String text) throws Exception {
		// Each call makes a fresh temporary directory, so the given file name is kept exactly and
		// never meets an earlier file; the zip test places its archive in this same parent
		// directory.
		Path file = Files.createTempDirectory("import").resolve(name);
		Files.writeString(file, text);
		return file;
	}

	/** Step one uploads the file (fields as given); step two maps user_infoN to column mapping[N] ("null" past its end), in the same session. */
	private static JSONObject importUsers(Path file, String[] mapping, String... fields) throws Exception {
		// A fresh CookieManager becomes the JVM-wide default so that step two can carry the
		// session cookie set by step one; the previous handler is put back in finally so later
		// tests are unaffected.
		CookieHandler previous = CookieHandler.getDefault();
		CookieHandler.setDefault(new CookieManager());
		try {
			Answer page = upload("/CustomImportUsersAction.do", "admin", "admin", Map.of("file", file), fields);
			// Step one must return a form offering mapping fields up to user_info16, which makes
			// 17 fields; if it does not, the failure message shows the page body.
			assertTrue(page.body.contains("name=\"user_info16\""), page.body);
			// There are 36 slots: 2 for importStep=two, plus a name/value pair for each of the 17
			// fields (2 + 34).
			String[] form = new String[36];
			form[0] = "importStep";
			form[1] = "two";
			for (int i = 0; i < 17; i++) {
				form[2 + 2 * i] = "user_info" + i;
				// Worked example: with the mapping {"0","1","2"}, user_info0 to user_info2 get 0,
				// 1 and 2, and user_info3 to user_info16 get the string null.
				form[3 + 2 * i] = i < mapping.length ? mapping[i] : "null";
			}
			return new JSONObject(post("/CustomImportUsersAction.do", form).body);
		} finally {
			CookieHandler.setDefault(previous);
		}
	}

	/**
	 * Returns the REASON of the first audit row for this name and operation type; get(0) throws
	 * when there is none, so a bare call also checks that the row exists.
	 */
	private static String audit(String name, String type) throws Exception {
		return (String) query("SELECT REASON FROM Ptrx_UserAudit WHERE NAME = ? AND OPERATIONTYPE = ?", name, type).get(0).get("REASON");
	}

	@Test
	void importsUsersFromACsvFile() throws Exception {
		// Ann leaves the password column empty and there is one blank line; 'too,short' lacks most
		// columns and is expected to fail, with a single audit whose reason is 'Line number 2'.
		// Bob supplies his own password in column 4, which the final sign-in uses.
		Path csv = write("users.csv", "Ann,Lee,ann.csv,ann@example.org,,Sales,Paris,enable,+1 555 0100\n\ntoo,short\nBob,Ray,bob.csv,bob@example.org,Given#Pass9,IT,Rome,disable,\n");
		// The array index is the form field and the value is the CSV column: user_info0 to
		// user_info7 take columns 0 to 7, indexes 8 to 14 are unmapped, and user_info15 takes
		// column 8, the phone number later found in MOBILE. user_info16 lies past the 16 entries
		// and is sent as null.
		JSONObject answer = importUsers(csv, new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "null", "null", "null", "null", "null", "null", "null", "8" }, "importStep", "one");
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("Users successfully imported", answer.get("MESSAGE"));
		Map<String, Object> ann = query("SELECT d.* FROM Ptrx_UserDetails d JOIN AaaLogin l ON l.USER_ID = d.USERID WHERE l.NAME = 'ann.csv'").get(0);
		assertEquals("ann@example.org", ann.get("EMAIL"));
		assertEquals("Paris", ann.get("LOCATION"));
		assertEquals("+1 555 0100", ann.get("MOBILE"));
		assertEquals(AuditConstants.userAdded, query("SELECT OPERATIONTYPE FROM Ptrx_UserAudit WHERE NAME = 'bob.csv'").get(0).get("OPERATIONTYPE"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = ? AND REASON = 'Line number 2'", AuditConstants.userAdditionFailed).size());
		// Bob signs in with the password taken from his CSV row, which shows that the imported
		// credentials work.
		assertEquals(200, postAs("bob.csv", "Given#Pass9", "/PassTrixHome.cc").status);
	}

	@Test
	void skipsARowWithHarmfulContent() throws Exception {
		// Only Eve's row carries a script tag; the import still reports SUCCESS, keeps Cara,
		// leaves Eve out and audits the rejected text.
		Path csv = write("harm.csv", "Cara,Stone,cara.csv\nEve,<script>alert(1)</script>,eve.csv\n");
		JSONObject answer = importUsers(csv, new String[] { "0", "1", "2" }, "importStep", "one");
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals(1, query("SELECT * FROM AaaLogin WHERE NAME = 'cara.csv'").size());
		assertTrue(query("SELECT * FROM AaaLogin WHERE NAME = 'eve.csv'").isEmpty());
		assertTrue(query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = ? AND REASON LIKE '%<script>alert(1)</script>'", AuditConstants.harmfulContentEntered).size() > 0);
	}

	@Test
	void readsAPasswordProtectedZipAndRefusesAWrongPassword() throws Exception {
		Path csv = write("zipped.csv", "Dan,Fox,dan.zip,dan@example.org\n");
		// The archive is built beside the CSV in the same temporary directory and holds only that
		// one file.
		File zip = new File(csv.getParent().toFile(), "users.zip");
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		// The files are encrypted with 256-bit AES under a password, so the archive cannot be read
		// without it; the wrong-password request below depends on this.
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		parameters.setPassword("Zip#Pass1");
		new ZipFile(zip).addFile(csv.toFile(), parameters);

		// For the wrong password a single step-one upload is enough, because the refusal comes as
		// JSON at that step instead of the mapping form.
		JSONObject wrong = new JSONObject(upload("/CustomImportUsersAction.do", "admin", "admin", Map.of("file", zip.toPath()),
				"importStep", "one", "isPasswordProtected", "true", "Password", "nope").body);
		assertEquals("FAILURE", wrong.get("STATUS"));
		assertEquals("Invalid password", wrong.get("MESSAGE"));

		// With the right password the full two-step import runs, and the four mapped columns reach
		// the user row.
		JSONObject answer = importUsers(zip.toPath(), new String[] { "0", "1", "2", "3" }, "importStep", "one", "isPasswordProtected", "true", "Password", "Zip#Pass1");
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("dan@example.org", query("SELECT d.EMAIL FROM Ptrx_UserDetails d JOIN AaaLogin l ON l.USER_ID = d.USERID WHERE l.NAME = 'dan.zip'").get(0).get("EMAIL"));
	}

	@Test
	void importsTheUsersOfAnActiveDirectoryOU() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=localhost");
		// Dropping the schema lets entries use Active Directory attributes such as sAMAccountName
		// and whenChanged without defining them; port 0 picks a free port.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		config.addAdditionalBindCredentials("cn=Administrator,dc=localhost", "Dc#Secret1");
		// A bind as administrator@localhost, a user-principal style name, is rewritten to the DN
		// that holds the extra credentials, keeping the same password, so that such a bind
		// succeeds against this directory.
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest bind) {
				if ("administrator@localhost".equalsIgnoreCase(bind.getRequest().getBindDN())) {
					bind.setRequest(new SimpleBindRequest("cn=Administrator,dc=localhost", bind.getRequest().getPassword().getValue()));
				}
			}
		});
		InMemoryDirectoryServer ad = new InMemoryDirectoryServer(config);
		ad.add("dn: dc=localhost", "objectClass: domain", "dc: localhost");
		ad.add("dn: ou=Sales,dc=localhost", "objectClass: organizationalUnit", "ou: Sales");
		ad.add("dn: cn=Alice,ou=Sales,dc=localhost", "objectClass: user", "sAMAccountName: alice.ad", "mail: alice@example.org",
				"telephoneNumber: 555-0101", "whenChanged: 20240101000000.0Z");
		ad.add("dn: cn=Ben,ou=Sales,dc=localhost", "objectClass: user", "sAMAccountName: ben.ad", "mobile: 555-0202", "whenChanged: 20240101000000.0Z");
		// WS01 is a computer object as well as a user; the check below expects it to be left out
		// of the import.
		ad.add("dn: cn=WS01,ou=Sales,dc=localhost", "objectClass: user", "objectClass: computer", "sAMAccountName: WS01$", "whenChanged: 20240101000000.0Z");
		ad.startListening();
		System.setProperty("ad.ldap.port", String.valueOf(ad.getListenPort()));
		try {
			// Without selectedOUs the controller answers that no users are present.
			JSONObject none = new JSONObject(post("/ImportFromADController.ve", "DOMAINNAME", "localhost", "DCNAME", "localhost",
					"LOGINNAME", "Administrator", "PASSWORD", "Dc#Secret1").body);
			assertEquals("No users present", none.get("MESSAGE"));

			JSONObject answer = new JSONObject(post("/ImportFromADController.ve", "DOMAINNAME", "localhost", "DCNAME", "localhost",
					"LOGINNAME", "Administrator", "PASSWORD", "Dc#Secret1", "selectedOUs", "Sales").body);
			assertEquals("SUCCESS", answer.get("STATUS"));
			assertEquals("Successfully added the users of the domain localhost", answer.get("MESSAGE"));
			Map<String, Object> alice = query("SELECT d.* FROM Ptrx_UserDetails d JOIN AaaLogin l ON l.USER_ID = d.USERID WHERE l.NAME = 'alice.ad'").get(0);
			assertEquals("alice@example.org", alice.get("EMAIL"));
			assertEquals("555-0101", alice.get("LANDLINE"));
			assertTrue(query("SELECT * FROM AaaLogin WHERE NAME = 'WS01$'").isEmpty());
			// Both people, but not the computer, become members of the group named after the
			// domain and the OU, localhost_Sales.
			assertEquals(2, query("SELECT * FROM Ptrx_UserGroupMembers m JOIN Ptrx_UserGroup g ON g.USERGROUPID = m.USERGROUPID WHERE g.GROUPNAME = 'localhost_Sales'").size());
			// ben.ad has no mail attribute and is still recorded in Ptrx_ImportedUsers, with
			// SOURCE 1.
			assertEquals(1L, query("SELECT SOURCE FROM Ptrx_ImportedUsers i JOIN AaaLogin l ON l.USER_ID = i.USERID WHERE l.NAME = 'ben.ad'").get(0).get("SOURCE"));
			Map<String, Object> domain = query("SELECT * FROM ActiveDirectoryInfo WHERE DEFAULTDOMAIN = 'localhost'").get(0);
			// The saved domain login is the lower-cased login name, and the saved password differs
			// from the one that was typed.
			assertEquals("administrator", domain.get("USERNAME"));
			assertNotEquals("Dc#Secret1", domain.get("PASSWORD"));
			assertEquals("COMPLETED", query("SELECT STATUS FROM Ptrx_ADImportStatus WHERE USERNAME = 'admin'").get(0).get("STATUS"));
			// Only the lookup matters here: audit throws if alice.ad has no import audit row.
			audit("alice.ad", AuditConstants.userImportedfromActiveDirectory);
		} finally {
			// shutDown(true) also closes any open client connections before the port property is
			// cleared.
			ad.shutDown(true);
			System.clearProperty("ad.ldap.port");
		}
	}

	@Test
	void grantsOrganizationManagePermissionAndMailsTheAdmin() throws Exception {
		// The SMTP server listens on a free port, which is published through mail.smtp.port.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		try {
			// execute returns the generated numeric key, which is used to link the organization,
			// the user and the login rows.
			Long orgId = execute("INSERT INTO Ptrx_Organization (ORGNAME) VALUES ('Acme Four')");
			Long userId = execute("INSERT INTO Ptrx_UserDetails (ROLEID, FIRSTNAME, EMAIL) VALUES (5, 'Olga', 'olga@example.org')");
			execute("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, 'olga.org')", userId);
			// Grants manage permission on the new organization to Olga; NotifyAdmin is set, and
			// the mail checks below depend on it.
			JSONObject answer = new JSONObject(post("/BulkUserOrganizationManage.ve", "selectedUserIds", String.valueOf(userId), "AccOrgs", String.valueOf(orgId), "NotifyAdmin", "1").body);
			assertEquals("SUCCESS", answer.get("STATUS"));
			assertEquals(1L, query("SELECT ADDEDBY FROM Ptrx_OrgManagers WHERE USERID = ? AND ORGID = ?", userId, orgId).get(0).get("ADDEDBY"));
			// The organization name appears URL-encoded at the end of the audit reason, with the
			// space turned into +.
			assertTrue(audit("olga.org", AuditConstants.managePermissionAdded).endsWith("Acme+Four"));
			// Waits up to 5000 ms for one message and fails if none arrives.
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			assertEquals("admin@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertEquals("Manage request raised", mail.getReceivedMessages()[0].getSubject());
			assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("http://"));
		} finally {
			mail.stop();
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
		}
	}
}
