package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Starter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ResourcesAndAccountsTest extends ServerTestSupport {

	private static Long resource(String name, long osId) throws Exception {
		return execute("INSERT INTO Ptrx_Resource (RESOURCENAME, OSID) VALUES (?, ?)", name, osId);
	}

	private static Map<String, Object> account(Long resourceId, String name) throws Exception {
		return query("SELECT a.*, p.PASSWORD, p.COMPLIANT, p.PASSWDID, o.RESTARTSERVICE, o.HOMEDIR, o.INACTIVEDAYS, o.RDPRECORD FROM Ptrx_Account a JOIN Ptrx_Passwords p ON p.ACCOUNTID = a.ACCOUNTID "
				+ "LEFT JOIN Ptrx_AccountOptions o ON o.ACCOUNTID = a.ACCOUNTID WHERE a.RESOURCEID = ? AND a.LOGINNAME = ?", resourceId, name).get(0);
	}

	private static Path file(byte[] content) throws Exception {
		return Files.write(Files.createTempFile("h5", ".bin"), content);
	}

	@Test
	void addsWindowsAccountsWithTheFirstAccountsOptions() throws Exception {
		Long id = resource("h5-win", 1);
		Long setId = execute("INSERT INTO Ptrx_CommandSet (SET_NAME) VALUES ('h5-win-set')");
		JSONObject answer = new JSONObject(post("/AddAccountAction.do", "SysId", id.toString(), "UserAccount", "alpha", "UserAccount", "beta",
				"Password", "Alpha#12345x", "Password", "b", "Notes", "first", "Notes", "second", "AccountPolicy", "Strong", "AccountPolicy", "",
				"cmdSetIds", setId.toString(), "COLUMN_CHAR1", "c1", "COLUMN_CHAR1", "c2", "alpha_restartService", "true", "beta_rdpRecord", "true",
				"alpha_remote_check_id", "on", "home_diralpha", "/home/alpha", "inactive_daysalpha", "-1").body);
		assertEquals("Accounts added to h5-win successfully", answer.get("MESSAGE"));
		Map<String, Object> alpha = account(id, "alpha");
		assertEquals("true", alpha.get("RESTARTSERVICE"));
		assertEquals("/home/alpha", alpha.get("HOMEDIR"));
		assertEquals(null, alpha.get("INACTIVEDAYS"));
		assertEquals("c1", alpha.get("COLUMN_CHAR1"));
		assertEquals(true, alpha.get("COMPLIANT"));
		assertEquals(1L, alpha.get("PASSWDRULE_ID"));
		Map<String, Object> beta = account(id, "beta");
		assertEquals("true", beta.get("RDPRECORD"));
		assertEquals(null, beta.get("HOMEDIR"));
		assertEquals("second", beta.get("NOTES"));
		assertEquals(false, beta.get("COMPLIANT"));
		assertEquals(2, query("SELECT * FROM Ptrx_AccountCmdSets WHERE SET_ID = ?", setId).size());
		assertEquals(2, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h5-win' AND OPERATIONTYPE = 'Account Added'").size());
	}

	@Test
	void dropsDatabaseAccountNamesOutsideTheAllowedCharacters() throws Exception {
		Long id = resource("h5-pg", 3);
		JSONObject answer = new JSONObject(post("/AddAccountAction.do", "SysId", id.toString(), "UserAccount", "db_user.1", "UserAccount", "x;drop",
				"UserAccount", "report-ro", "Password", "Pg#secret123", "Password", "p2", "Password", "p3", "Notes", "n1", "Notes", "n2", "Notes", "n3").body);
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals(List.of(Map.of("LOGINNAME", "db_user.1"), Map.of("LOGINNAME", "report-ro")), query("SELECT LOGINNAME FROM Ptrx_Account WHERE RESOURCEID = ? ORDER BY ACCOUNTID", id));
		assertEquals(List.of("Pg#secret123", "n1"), List.of(account(id, "db_user.1").get("PASSWORD"), account(id, "db_user.1").get("NOTES")));
		assertEquals(List.of("p3", "n3"), List.of(account(id, "report-ro").get("PASSWORD"), account(id, "report-ro").get("NOTES")));
	}

	@Test
	void addsALinuxAccountWithItsPrivateKey() throws Exception {
		Long id = resource("h5-lin", 2);
		Path key = file("-----BEGIN OPENSSH PRIVATE KEY-----\nh5\n-----END OPENSSH PRIVATE KEY-----\n".getBytes(StandardCharsets.UTF_8));
		JSONObject answer = new JSONObject(upload("/AddAccountAction.do", "admin", "admin", Map.of("PRIVATEKEY", key), "SysId", id.toString(),
				"UserAccount", "root", "Password", "Root#1234567", "PRIVATEKEYPASS", "phrase", "SSHPRIVKEYFILENAME", "id_rsa", "privatekey_checkbox", "on").body);
		assertEquals("Accounts added to h5-lin successfully", answer.get("MESSAGE"));
		Map<String, Object> root = account(id, "root");
		assertEquals(true, root.get("PRIVATEKEYENABLED"));
		Map<String, Object> stored = query("SELECT k.* FROM Ptrx_PKIKey k JOIN Ptrx_PKIKeyAccount l ON l.KEYID = k.KEYID WHERE l.ACCOUNTID = ?", root.get("ACCOUNTID")).get(0);
		assertTrue(((String) stored.get("KEYNAME")).startsWith("h5-lin_root_"));
		assertEquals("phrase", stored.get("PASSPHRASE"));
		assertArrayEquals(Files.readAllBytes(key), (byte[]) stored.get("KEYCONTENT"));
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h5-lin' AND OPERATIONTYPE = 'Private Key Added'").size());
	}

	@Test
	void addsACertificateAndRefusesAnOversizeOrMissingFile() throws Exception {
		Long id = resource("h5-certs", 7);
		Path cert = file("CERT h5".getBytes(StandardCharsets.UTF_8));
		JSONObject added = new JSONObject(upload("/AddAccountAction.do", "admin", "admin", Map.of("CERT_FILE", cert), "SysId", id.toString(), "User1", "www", "Note1", "web").body);
		assertEquals("Accounts added to h5-certs successfully", added.get("MESSAGE"));
		Map<String, Object> www = account(id, "www");
		assertEquals("web", www.get("NOTES"));
		assertArrayEquals(Files.readAllBytes(cert), (byte[]) query("SELECT CONTENT FROM Ptrx_CertificateFile WHERE PASSWDID = ?", www.get("PASSWDID")).get(0).get("CONTENT"));

		JSONObject oversize = new JSONObject(upload("/AddAccountAction.do", "admin", "admin", Map.of("CERT_FILE", file(new byte[16777217])), "SysId", id.toString(), "User1", "big").body);
		assertEquals(I18NUserUtil.getMsg("java.AddResourceAction.Resource_addition_failed_16mb"), oversize.get("MESSAGE"));
		JSONObject empty = new JSONObject(upload("/AddAccountAction.do", "admin", "admin", Map.of(), "SysId", id.toString(), "User1", "none").body);
		assertEquals("Error in adding the accounts - no file was uploaded", empty.get("MESSAGE"));
		assertEquals(1, query("SELECT * FROM Ptrx_Account WHERE RESOURCEID = ?", id).size());
	}

	@Test
	void changesACertificateAndRefusesHarmfulContent() throws Exception {
		Long id = resource("h5-cert2", 7);
		Long accountId = execute("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME) VALUES (?, 'mail')", id);
		Long passwdId = execute("INSERT INTO Ptrx_Passwords (ACCOUNTID) VALUES (?)", accountId);
		execute("INSERT INTO Ptrx_CertificateFile (PASSWDID, FILENAME, CONTENT) VALUES (?, 'old.pem', ?)", passwdId, new byte[] { 1 });
		JSONObject answer = new JSONObject(upload("/ChangeCertificate.do", "admin", "admin", Map.of("file", file(new byte[] { 7, 8 })), "account_id", accountId.toString(), "notes", "renewed").body);
		assertEquals("Certificate changed successfully", answer.get("MESSAGE"));
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) query("SELECT CONTENT FROM Ptrx_CertificateFile WHERE PASSWDID = ?", passwdId).get(0).get("CONTENT"));
		assertEquals("renewed", account(id, "mail").get("NOTES"));
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h5-cert2' AND ACCOUNTNAME = 'mail' AND OPERATIONTYPE = 'Certificate Changed'").size());

		Answer harmful = post("/ChangeCertificate.do", "account_id", accountId.toString(), "notes", "<script>h5()</script>");
		assertTrue(harmful.body.contains("Harmful content"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = 'Harmful Content Entered' AND REASON LIKE '%h5()%'").size());
		assertEquals("renewed", account(id, "mail").get("NOTES"));
	}

	private static JSONObject uploadIcon(byte[] icon, String... fields) throws Exception {
		String boundary = "----h5" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"icon\"; filename=\"t.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(icon);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + Starter.getPort() + "/AddType.ve").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		con.getOutputStream().write(body.toByteArray());
		return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void addsAndEditsAResourceTypeWithItsIcon() throws Exception {
		Long setId = execute("INSERT INTO Ptrx_CommandSet (SET_NAME) VALUES ('h5-router-set')");
		JSONObject added = uploadIcon(new byte[] { 1, 2, 3 }, "resourceType", " H5 Router ", "resetType", "cmdSet", "selectedCmdSets", setId.toString(), "LabChkName1", "DNS Name");
		assertEquals("Resource type H5 Router added successfully", added.get("MESSAGE"));
		Map<String, Object> type = query("SELECT * FROM Ptrx_OSType WHERE OSNAME = 'H5 Router'").get(0);
		assertEquals("CustomCli", type.get("SYNCTYPE"));
		File icon = new File(System.getProperty("server.home"), "../src/main/webapp" + type.get("ICON"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(icon.toPath()));
		icon.delete();
		assertEquals(List.of(Map.of("SET_ID", setId)), query("SELECT SET_ID FROM Ptrx_ResourceTypeCmdSets WHERE OSID = ?", type.get("OSID")));
		List<Map<String, Object>> blocked = query("SELECT LABEL FROM Ptrx_TypeBlockedLabel WHERE OSID = ?", type.get("OSID"));
		assertTrue(blocked.contains(Map.of("LABEL", "Location")) && !blocked.contains(Map.of("LABEL", "DNS Name")));

		JSONObject taken = new JSONObject(post("/AddType.ve", "resourceType", "H5 Router").body);
		assertEquals("A resource type named H5 Router already exists", taken.get("MESSAGE"));
		JSONObject edited = new JSONObject(post("/AddType.ve", "TYPEID", type.get("OSID").toString(), "resourceType", "H5 Switch", "resetType", "resourceType", "remotemode", "Linux").body);
		assertEquals("Resource type H5 Switch modified successfully", edited.get("MESSAGE"));
		Map<String, Object> changed = query("SELECT * FROM Ptrx_OSType WHERE OSID = ?", type.get("OSID")).get(0);
		assertEquals("H5 Switch", changed.get("OSNAME"));
		assertEquals("Server", changed.get("CATEGORY"));
		assertEquals(type.get("ICON"), changed.get("ICON"));
		assertEquals(0, query("SELECT * FROM Ptrx_ResourceTypeCmdSets WHERE OSID = ?", type.get("OSID")).size());
		assertEquals(2, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME LIKE 'Resource Type : H5 %' AND OPERATIONTYPE LIKE 'Resource Type %'").size());
	}

	@Test
	void deletesResourcesWithTheirAccounts() throws Exception {
		Long id = resource("h5-gone", 2);
		execute("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME) VALUES (?, 'u1'), (?, 'u2')", id, id);
		JSONObject answer = new JSONObject(post("/DeleteResourceAction.do", "RESOURCEID", id.toString()).body);
		assertEquals("Resources deleted successfully", answer.get("MESSAGE"));
		assertEquals(0, query("SELECT * FROM Ptrx_Resource WHERE RESOURCEID = ?", id).size());
		assertEquals(0, query("SELECT * FROM Ptrx_Account WHERE RESOURCEID = ?", id).size());
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h5-gone' AND OPERATIONTYPE = 'Resource Deleted'").size());
		assertEquals(2, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h5-gone' AND OPERATIONTYPE = 'Account Deleted'").size());
	}

	@Test
	void deletesPoliciesButTheDefaultAndRechecksCompliance() throws Exception {
		Long ruleId = execute("INSERT INTO AaaPasswordRule (NAME, MIN_LENGTH, REQ_MIXEDCASE, REQ_NUMBERS) VALUES ('h5-lax', 4, FALSE, FALSE)");
		Long id = execute("INSERT INTO Ptrx_Resource (RESOURCENAME, OSID, PASSWDRULE_ID) VALUES ('h5-policy', 2, ?)", ruleId);
		Long accountId = execute("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME) VALUES (?, 'lax')", id);
		execute("INSERT INTO Ptrx_Passwords (ACCOUNTID, PASSWORD, COMPLIANT) VALUES (?, 'simple', TRUE)", accountId);
		JSONObject answer = new JSONObject(post("/DeletePasswordRule.do", "RULEID", ruleId.toString(), "RULEID", "1").body);
		assertEquals("Password policies deleted successfully, except the default policy, which cannot be deleted", answer.get("MESSAGE"));
		assertEquals(List.of(Map.of("NAME", "Strong")), query("SELECT NAME FROM AaaPasswordRule WHERE PASSWDRULE_ID IN (?, 1)", ruleId));
		assertEquals(1L, query("SELECT PASSWDRULE_ID FROM Ptrx_Resource WHERE RESOURCEID = ?", id).get(0).get("PASSWDRULE_ID"));
		assertEquals(false, account(id, "lax").get("COMPLIANT"));

		Answer none = post("/DeletePasswordRule.do");
		assertTrue(none.body.contains("<h1>Home</h1>"));
	}
}
