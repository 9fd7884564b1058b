/*
 * Covers user administration: adding users through the multipart form, the administrator licence
 * limit, editing API users with keys and super-admin scope, refusing script content, disabling and
 * enabling sign-in, moving users between groups, rewriting two-factor names and generating
 * passwords. Users needed in advance are inserted directly by addUser, with a password hashed by
 * AuthUtil under a fixed salt, so that postAs can sign in as them. Each test then calls an
 * endpoint and checks the JSON MESSAGE or STATUS, the rows, the audit counts and, where sign-in
 * matters, the HTTP status of a request made as that user. The two-factor test switches RSA on,
 * and in finally switches every method off and deletes the 2FACTOR_ settings.
 */
package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UsersTest extends ServerTestSupport {

	/** A user (details, login, account with this password) made by the test, as no job of these tests makes one so. */
	private static Long addUser(String name, long roleId, String password) throws Exception {
		// The generated keys are chained from one insert to the next: the USERID feeds AaaLogin,
		// and the returned LOGIN_ID feeds AaaAccount.
		Long userId = execute("INSERT INTO Ptrx_UserDetails (ROLEID, FIRSTNAME) VALUES (?, ?)", roleId, name);
		Long loginId = execute("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", userId, name);
		// The literal salt s1 stored here is the same one passed to hashPassword, so a sign-in
		// with this password verifies.
		execute("INSERT INTO AaaAccount (LOGIN_ID, PASSWORD, SALT) VALUES (?, ?, 's1')", loginId, AuthUtil.hashPassword(password, "s1"));
		return userId;
	}

	/** Runs a statement on tables whose keys are not numbers (execute answers numeric keys only). */
	private static void update(String sql) throws Exception {
		try (java.sql.Connection con = com.adventnet.persistence.PersistenceInitializer.getConnection()) {
			con.createStatement().executeUpdate(sql);
		}
	}

	/**
	 * Returns a count rather than a flag, so tests can assert that an action was audited exactly
	 * once.
	 */
	private static int audits(String name, String operation) throws Exception {
		return query("SELECT * FROM Ptrx_UserAudit WHERE NAME = ? AND OPERATIONTYPE = ?", name, operation).size();
	}

	@Test
	void addsAUserWhoThenSignsIn() throws Exception {
		Path cert = Files.createTempFile("h3cert", ".cer");
		Files.writeString(cert, "CERTIFICATE-DATA");
		// The user name is sent padded as ' kim ' and is expected to be trimmed, as the message
		// and the login lookup show. rbutton=same goes with the later sign-in, whose password
		// equals the user name.
		JSONObject answer = new JSONObject(upload("/AddUser.do", "admin", "admin", Map.of("UserCert", cert), "user", " kim ", "ROLE", "5", "Rule", "Strong",
				"rbutton", "same", "fname", "Kim", "lname", "Lee", "mail", "kim@example.org", "dept", "Ops", "location", "Pune", "mobile", "555",
				"lang_code", "fr", "mobileaccess", "enable").body);
		assertEquals("User kim has been added successfully", answer.get("MESSAGE"));
		Map<String, Object> user = query("SELECT d.*, s.STATUS FROM Ptrx_UserDetails d JOIN AaaLogin l ON l.USER_ID = d.USERID"
				+ " JOIN Ptrx_UserStatus s ON s.USERID = d.USERID WHERE l.NAME = 'kim'").get(0);
		assertEquals("Ops", user.get("DEPARTMENT"));
		assertEquals("fr", user.get("LANGUAGECODE"));
		assertEquals(true, user.get("MOBILEACCESS"));
		assertEquals("ACTIVE", user.get("STATUS"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserCertificate WHERE USERID = ?", user.get("USERID")).size());
		assertEquals(1, audits("kim", AuditConstants.userAdded));
		// Signing in as kim/kim proves that the account is active and that its password is the
		// user name.
		assertEquals(200, postAs("kim", "kim", "/UserStatusAction.ve").status);
	}

	@Test
	void refusesAnAdministratorBeyondTheQuota() throws Exception {
		// Counts users whose role has LICENSECOUNTED set. The loop tops this count up to two with
		// role-2 users, so role 2 must be a counted role or the loop would not end. Worked
		// example: from zero it adds quota0 and then quota1; from one it adds only quota1.
		String counted = "SELECT d.USERID FROM Ptrx_UserDetails d JOIN Ptrx_Roles r ON r.ROLEID = d.ROLEID WHERE r.LICENSECOUNTED = TRUE";
		while (query(counted).size() < 2) {
			addUser("quota" + query(counted).size(), 2, "x");
		}
		JSONObject answer = new JSONObject(post("/AddUser.do", "user", "h3boss", "ROLE", "1", "rbutton", "same").body);
		assertEquals("FAILURE", answer.get("STATUS"));
		assertEquals("No more administrators can be added: the licence allows no more", answer.get("MESSAGE"));
		assertTrue(query("SELECT * FROM AaaLogin WHERE NAME = 'h3boss'").isEmpty());
		// The refused name is still audited once as a failed addition.
		assertEquals(1, audits("h3boss", AuditConstants.userAdditionFailed));
	}

	@Test
	void editsAnAPIUserWithKeyAndSuperAdminScope() throws Exception {
		Long userId = addUser("apiuser", 6, "x");
		// A pending release request exists so that the edit can be shown to delete it.
		execute("INSERT INTO Ptrx_RequestRelease (USER_ID, STATUS) VALUES (?, 'Waiting')", userId);
		// MERGE with KEY (PARAMNAME) inserts or updates the setting, so the statement works
		// whether or not the row already exists.
		update("MERGE INTO Ptrx_Configuration (PARAMNAME, PARAMVALUE) KEY (PARAMNAME) VALUES ('SUPERADMIN_SCOPE_ENABLED', 'true')");
		Path key = Files.createTempFile("h3key", ".pub");
		Files.writeString(key, "ssh-rsa AAAA");
		// A multipart edit that uploads PUBLIC_KEY, changes the role from 6 to 5, enables the REST
		// API with key k-123 and a fixed expiry date, and grants super-admin.
		JSONObject answer = new JSONObject(upload("/EditAPIUser.do", "admin", "admin", Map.of("PUBLIC_KEY", key), "USER_ID", userId.toString(), "ROLE", "5",
				"DEPT", "Dev", "LOCATION", "Oslo", "full_name", "Api User", "email_id", "api@example.org", "restapi", "enable", "userApiKey", "k-123",
				"apiKeyExpiry", "date", "keyExpDate", "2030-01-31", "superAdmin", "true").body);
		assertEquals("API user apiuser has been modified successfully", answer.get("MESSAGE"));
		Map<String, Object> token = query("SELECT * FROM Ptrx_RestAPIAuthKey WHERE USERID = ?", userId).get(0);
		// The stored AUTHTOKEN is not the key itself but its SHA-512 form as computed by
		// PMPAPIUtil.
		assertEquals(PMPAPIUtil.getAPIEncryptedAuthToken("k-123", "SHA-512"), token.get("AUTHTOKEN"));
		// The expiry is stored as epoch milliseconds for midnight of that date in the JVM's
		// default time zone, since SimpleDateFormat parses with that zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2030-01-31").getTime(), token.get("EXPIRYTIME"));
		assertEquals(5L, query("SELECT ROLEID FROM Ptrx_UserDetails WHERE USERID = ?", userId).get(0).get("ROLEID"));
		assertEquals(1, query("SELECT * FROM Ptrx_SuperAdmin WHERE USERID = ?", userId).size());
		assertTrue(query("SELECT * FROM Ptrx_RequestRelease WHERE USER_ID = ?", userId).isEmpty());
		assertEquals(1, query("SELECT * FROM Ptrx_APIUserDetails WHERE USERID = ? AND PUBLIC_KEY IS NOT NULL", userId).size());
		// The audit reason names the old and new role names for the 6-to-5 change.
		assertEquals(1, query("SELECT * FROM Ptrx_UserAudit WHERE NAME = 'apiuser' AND REASON = 'Role changed from Connection User to Password User'").size());

		// A second edit with restapi=disable must remove both the API key row and the super-admin
		// row.
		post("/EditAPIUser.do", "USER_ID", userId.toString(), "ROLE", "5", "restapi", "disable");
		assertTrue(query("SELECT * FROM Ptrx_RestAPIAuthKey WHERE USERID = ?", userId).isEmpty());
		assertTrue(query("SELECT * FROM Ptrx_SuperAdmin WHERE USERID = ?", userId).isEmpty());
	}

	@Test
	void refusesHarmfulContent() throws Exception {
		Long userId = addUser("harmed", 5, "x");
		JSONObject answer = new JSONObject(post("/EditAPIUser.do", "USER_ID", userId.toString(), "ROLE", "5", "restapi", "disable",
				"DEPT", "<script>h3Dept()</script>").body);
		assertEquals("Harmful content was detected in the input, which was not accepted", answer.get("MESSAGE"));
		// DEPARTMENT stays null: addUser never set it, and the refused edit wrote nothing.
		assertEquals(null, query("SELECT DEPARTMENT FROM Ptrx_UserDetails WHERE USERID = ?", userId).get(0).get("DEPARTMENT"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = ? AND REASON LIKE '%<script>h3Dept()%'", AuditConstants.harmfulContentEntered).size());
	}

	@Test
	void disablesAndEnablesSignIn() throws Exception {
		Long userId = addUser("dana", 5, "pw1");
		assertEquals(200, postAs("dana", "pw1", "/UserStatusAction.ve").status);
		// After the account is disabled, the same credentials get 401, so the status is checked at
		// every sign-in; ActiveUsers later restores 200, and each change is audited exactly once.
		JSONObject answer = new JSONObject(post("/UserStatusAction.ve", "DisabledUsers", userId.toString()).body);
		assertEquals("The status of the users has been changed successfully", answer.get("MESSAGE"));
		assertEquals(401, postAs("dana", "pw1", "/UserStatusAction.ve").status);
		assertEquals(1, audits("dana", AuditConstants.userLoginDisabled));
		post("/UserStatusAction.ve", "ActiveUsers", userId.toString());
		assertEquals(200, postAs("dana", "pw1", "/UserStatusAction.ve").status);
		assertEquals(1, audits("dana", AuditConstants.userLoginEnabled));
	}

	@Test
	void movesAUserToOtherGroups() throws Exception {
		Long userId = addUser("gus", 5, "x");
		Long from = execute("INSERT INTO Ptrx_UserGroup (GROUPNAME) VALUES ('h3-from')");
		Long to = execute("INSERT INTO Ptrx_UserGroup (GROUPNAME) VALUES ('h3-to')");
		execute("INSERT INTO Ptrx_UserGroupMembers (USERGROUPID, USERID) VALUES (?, ?)", from, userId);
		// The user leaves currentGroups and joins otherGroups; the two assertions show that
		// exactly one membership remains, the new one.
		JSONObject answer = new JSONObject(post("/AssociateMultipleUserGroup.ve", "userId", userId.toString(), "currentGroups", from.toString(),
				"otherGroups", to.toString()).body);
		assertEquals("User gus is assigned to the selected groups successfully", answer.get("MESSAGE"));
		assertEquals(to, query("SELECT USERGROUPID FROM Ptrx_UserGroupMembers WHERE USERID = ?", userId).get(0).get("USERGROUPID"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserGroupMembers WHERE USERID = ?", userId).size());
	}

	@Test
	void rewritesTwoFactorNamesOnlyWhenAMethodIsSet() throws Exception {
		// The login name is corp\tina with one backslash; the name pattern below draws %domain%
		// and %username% from it.
		Long userId = addUser("corp\\tina", 5, "x");
		// With no two-factor method enabled, the edit is refused.
		JSONObject refused = new JSONObject(post("/TwoFactorUserEdit.ve", "USERID", userId.toString()).body);
		assertEquals("Operation not allowed", refused.get("MESSAGE"));
		update("UPDATE Ptrx_TwoFactorMethods SET ISENABLED = TRUE WHERE METHOD = 'RSA'");
		try {
			JSONObject answer = new JSONObject(post("/TwoFactorUserEdit.ve", "USERID", userId.toString(), "name_pattern", "own_pattern",
					"ownpattern", "%username%@%domain%.example", "name_case", "upper", "domain_case", "lower").body);
			assertEquals("RSA SecurID user names have been updated successfully", answer.get("MESSAGE"));
			assertEquals("TINA@corp.example", query("SELECT RSAUSERNAME FROM Ptrx_UserDetails WHERE USERID = ?", userId).get(0).get("RSAUSERNAME"));
			assertEquals("upper", query("SELECT PARAMVALUE FROM Ptrx_Configuration WHERE PARAMNAME = '2FACTOR_NAME_CASE'").get(0).get("PARAMVALUE"));
			assertEquals(1, audits("corp\\tina", AuditConstants.userModified));
		} finally {
			// Cleanup switches off every method, not only RSA, and deletes every 2FACTOR_ setting
			// that the edit saved.
			update("UPDATE Ptrx_TwoFactorMethods SET ISENABLED = FALSE");
			update("DELETE FROM Ptrx_Configuration WHERE PARAMNAME LIKE '2FACTOR_%'");
		}
	}

	@Test
	void generatesAPasswordFromThePolicy() throws Exception {
		// rbutton=other together with the Strong policy asks the server to produce a password
		// instead of using the user name.
		assertEquals("SUCCESS", new JSONObject(post("/AddUser.do", "user", "h3gen", "ROLE", "5", "Rule", "Strong", "rbutton", "other").body).get("STATUS"));
		Map<String, Object> account = query("SELECT a.* FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = 'h3gen'").get(0);
		assertEquals("Strong", account.get("POLICYNAME"));
		// The stored hash must not match the user name under the stored salt, which shows the
		// password was not set to the name.
		assertFalse(AuthUtil.hashPassword("h3gen", (String) account.get("SALT")).equals(account.get("PASSWORD")));
	}
}
