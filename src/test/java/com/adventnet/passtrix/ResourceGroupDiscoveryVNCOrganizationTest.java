package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.ed.PMPAPI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ResourceGroupDiscoveryVNCOrganizationTest extends ServerTestSupport {

	private static Long resource(String name, String dnsName, String char1) throws Exception {
		return execute("INSERT INTO Ptrx_Resource (RESOURCENAME, DNSNAME, COLUMN_CHAR1) VALUES (?, ?, ?)", name, dnsName, char1);
	}

	private static Long account(Long resourceId, String loginName) throws Exception {
		return execute("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME) VALUES (?, ?)", resourceId, loginName);
	}

	private static Long group(String name) throws Exception {
		return execute("INSERT INTO Ptrx_ResourceGroup (GROUPNAME, LEVELNO) VALUES (?, 0)", name);
	}

	private static JSONObject json(Answer answer) {
		return new JSONObject(answer.body);
	}

	@Test
	void deletesGroupsWithTheirAccounts() throws Exception {
		Long resourceId = resource("dg-server", null, null);
		Long accountId = account(resourceId, "dg-admin");
		Long groupId = group("dg-group");
		execute("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID) VALUES (?, ?)", groupId, resourceId);
		JSONObject answer = json(post("/DeleteGroupAction.do", "GROUPID", groupId.toString()));
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("The groups have been deleted successfully", answer.get("MESSAGE"));
		assertTrue(query("SELECT * FROM Ptrx_ResourceGroup WHERE GROUPID = ?", groupId).isEmpty());
		assertTrue(query("SELECT * FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId).isEmpty());
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceAudit WHERE OPERATIONTYPE = 'Account Deleted' AND ACCOUNTID = ?", accountId).size());
		assertTrue(query("SELECT * FROM Ptrx_ResourceAudit WHERE OPERATIONTYPE = 'Bulk Resource Group Operation Triggered' AND BULKOPERATION = 1").size() > 0);
	}

	@Test
	void keepsTheDefaultGroup() throws Exception {
		Long defaultId = group("Default Group");
		Long otherId = group("dg-other");
		Long resourceId = resource("dg-kept", null, null);
		Long accountId = account(resourceId, "dg-root");
		execute("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID) VALUES (?, ?)", defaultId, resourceId);
		JSONObject answer = json(post("/DeleteGroupAction.do", "GROUPID", defaultId.toString(), "GROUPID", otherId.toString()));
		assertEquals("The groups have been deleted successfully, except the Default Group", answer.get("MESSAGE"));
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceGroup WHERE GROUPID = ?", defaultId).size());
		assertEquals(1, query("SELECT * FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId).size());
		assertTrue(query("SELECT * FROM Ptrx_ResourceGroup WHERE GROUPID = ?", otherId).isEmpty());
	}

	@Test
	void editsACriteriaGroupAndRefusesGroupOne() throws Exception {
		Long parentId = group("cg-parent");
		Long groupId = group("cg-old");
		execute("INSERT INTO Ptrx_ResourceGroupCriteria (GROUPID, CONDITIONCOLUMN, OPERATOR, CRITERIAVALUE) VALUES (?, 'Ptrx_Resource@RESOURCENAME', 'equals', 'cg-none')", groupId);
		Long matching = resource("cg-web", null, "cg-rack-7");
		Long rootId = account(matching, "root");
		Long bare = resource("cg-bare", null, "cg-rack-7x");
		Long other = resource("cg-db", null, "cg-rack-9");
		execute("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID) VALUES (?, ?)", groupId, other);
		JSONObject answer = json(post("/EditCriteriaGroup.ve", "GROUPID", groupId.toString(), "group", "cg-new", "desc", "racks", "RuleCriteria", "Strong",
				"Parent", parentId.toString(), "len", "2", "condition_1", "Ptrx_Resource@COLUMN_CHAR1", "operator_1", "starts with", "valuefield_1", "cg-rack-7",
				"condition_2", "CHOOSE", "valuefield_2", "", "andor", "and", "NoHelpDeskRetrieval", "on"));
		assertEquals("Group cg-new has been modified successfully", answer.get("MESSAGE"));
		Map<String, Object> row = query("SELECT * FROM Ptrx_ResourceGroup WHERE GROUPID = ?", groupId).get(0);
		assertEquals("cg-new", row.get("GROUPNAME"));
		assertEquals(parentId, row.get("PARENTID"));
		assertEquals(1, row.get("LEVELNO"));
		assertEquals(true, row.get("HELPDESKDISABLED"));
		List<Map<String, Object>> members = query("SELECT RESOURCEID, ACCOUNTID FROM Ptrx_ResourceGroupMembers WHERE GROUPID = ? ORDER BY RESOURCEID", groupId);
		assertEquals(2, members.size());
		assertEquals(Map.of("RESOURCEID", matching, "ACCOUNTID", rootId), members.get(0));
		assertEquals(bare, members.get(1).get("RESOURCEID"));
		assertEquals(List.of(Map.of("CONDITIONCOLUMN", "Ptrx_Resource@COLUMN_CHAR1", "OPERATOR", "starts with")),
				query("SELECT CONDITIONCOLUMN, OPERATOR FROM Ptrx_ResourceGroupCriteria WHERE GROUPID = ?", groupId));
		assertEquals("Criteria changed from Match all of [RESOURCENAME equals cg-none] to Match all of [COLUMN_CHAR1 starts with cg-rack-7]",
				query("SELECT REASON FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'cg-new (Group)' AND OPERATIONTYPE = 'Resource Group Modified'").get(0).get("REASON"));

		JSONObject refused = json(post("/EditCriteriaGroup.ve", "GROUPID", "1", "group", "x", "len", "0", "Parent", "0"));
		assertEquals("FAILURE", refused.get("STATUS"));
		assertEquals("Access Forbidden", refused.get("MESSAGE"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = 'Unauthorized Access' AND REASON = 'Unauthorized access to /EditCriteriaGroup.ve'").size());
	}

	@Test
	void addsALinuxProfileWithAnUploadedKey() throws Exception {
		Path key = Files.createTempFile("id_rsa", ".key");
		Files.writeString(key, "-----BEGIN OPENSSH PRIVATE KEY-----\nAAAA\n-----END OPENSSH PRIVATE KEY-----\n");
		JSONObject answer = json(upload("/DiscoveryProfileAction.ve", "admin", "admin", Map.of("PRIVATEKEY", key), "PROF_NAME", " dp-linux ", "PROF_DESC", "servers",
				"profileType", "4", "linux_port", "", "LINUX_USER_NAME", "ops", "linux_user_prompt", "$", "linux_user_rbutton1", "linuxuserpki",
				"SSHPRIVKEYFILENAME", "id_rsa", "PRIVATEKEYPASS", "pass", "accountDiscoveryCheck", "enable", "elevationType", "sudo"));
		assertEquals("The discovery profile has been added successfully", answer.get("MESSAGE"));
		Map<String, Object> row = query("SELECT l.*, CAST(l.PRIVATEKEY AS VARCHAR) AS KEYTEXT FROM Ptrx_LinuxProfile l JOIN Ptrx_DiscoveryProfile p ON p.PROFILEID = l.PROFILEID WHERE p.PROFILENAME = 'dp-linux' AND p.PROFILETYPE = 4").get(0);
		assertEquals(22, row.get("SSHPORT"));
		assertEquals("sudo", row.get("ELEVATIONTYPE"));
		assertEquals(Files.readString(key), new String(Base64.getDecoder().decode(PMPAPI.getInstance().getPMPED().decryptPassword((String) row.get("KEYTEXT")))));
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'Discovery Profile : dp-linux' AND OPERATIONTYPE = 'Discovery Profile Added'").size());

		post("/DiscoveryProfileAction.ve", "PROF_NAME", "dp-su", "profileType", "4", "linux_user_rbutton1", "linuxuserpasswd", "accountDiscoveryCheck", "enable", "elevationType", "su");
		post("/DiscoveryProfileAction.ve", "PROF_NAME", "dp-nokey", "profileType", "4", "linux_user_rbutton1", "linuxuserpki");
		post("/DiscoveryProfileAction.ve", "PROF_NAME", "dp-aws", "profileType", "5", "aws_dis_rbutton", "awsuserpasswd");
		post("/DiscoveryProfileAction.ve", "PROF_NAME", "dp-awskey", "profileType", "5", "aws_dis_rbutton", "awsuserpki");
		assertTrue(query("SELECT * FROM Ptrx_DiscoveryProfile WHERE PROFILENAME IN ('dp-su', 'dp-nokey', 'dp-aws', 'dp-awskey')").isEmpty());
	}

	@Test
	void removesAnSNMPProfileWhoseStoredAccountFailsTheCheck() throws Exception {
		Long resourceId = resource("dp-switch", null, null);
		Long strangerAccount = account(resource("dp-other", null, null), "snmp");
		JSONObject answer = json(post("/DiscoveryProfileAction.ve", "PROF_NAME", "dp-snmp", "profileType", "2", "snmp_version", "3", "snmp_port", "161",
				"snmp_username", "monitor", "snmp_authprotocol", "SHA", "snmp_authpassword", "", "SNMP_PR_AUTHPASSWORD_SysName", resourceId.toString(),
				"SNMP_PR_AUTHPASSWORD_accName", strangerAccount.toString(), "snmp_privprotocol", "-"));
		assertEquals("FAILURE", answer.get("STATUS"));
		assertEquals("The discovery profile could not be added: check its details", answer.get("MESSAGE"));
		assertTrue(query("SELECT * FROM Ptrx_DiscoveryProfile WHERE PROFILENAME = 'dp-snmp'").isEmpty());
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'Discovery Profile : dp-snmp' AND OPERATIONTYPE = 'Discovery Profile Addition Failed'").size());
	}

	@Test
	void opensAVNCSessionOnlyWithDNSNamePasswordAndAccountMinusTwo() throws Exception {
		Long resourceId = resource("vnc-desk", "vnc-desk.local", null);
		execute("INSERT INTO Ptrx_VNCSettings (RESOURCEID, VNCPASSWORD) VALUES (?, ?)", resourceId, PMPAPI.getInstance().getPMPED().encryptPassword("secret"));
		Answer page = post("/VNCAction.do", "resourceId", resourceId.toString(), "accountId", "-2");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("Connecting to vnc-desk.local"), page.body);
		assertEquals(1, query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCEID = ? AND OPERATIONTYPE = 'VNC Session Launched' AND REASON = 'VNC session to vnc-desk.local'", resourceId).size());

		Long noPassword = resource("vnc-nopass", "vnc-nopass.local", null);
		assertTrue(post("/VNCAction.do", "resourceId", noPassword.toString(), "accountId", "-2").body.contains("no VNC password is set for the resource"));
		assertTrue(post("/VNCAction.do", "resourceId", resourceId.toString(), "accountId", "7").body.contains("unauthorised access to the account"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = 'Unauthorized Access' AND REASON = 'Unauthorized access to /VNCAction.do'").size());
	}

	@Test
	void requestsTheDeletionOfEachValidOrganization() throws Exception {
		Long orgId = execute("INSERT INTO Ptrx_Organization (ORGNAME) VALUES ('org-to-delete')");
		JSONObject answer = json(post("/DeleteOrganization.do", "ORGANIZATIONID", orgId.toString(), "ORGANIZATIONID", "not-a-number"));
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("MSP organizations cannot be deleted directly: a request to delete them has been raised for approval", answer.get("MESSAGE"));
		List<Map<String, Object>> requests = query("SELECT TARGETID, STATUS, REQUESTEDBY FROM Ptrx_ApprovalRequest WHERE REQUESTTYPE = 'DeleteOrganization'");
		assertEquals(List.of(Map.of("TARGETID", orgId, "STATUS", "Pending", "REQUESTEDBY", 1L)), requests);
		assertEquals(1, query("SELECT * FROM Ptrx_Organization WHERE ORGID = ?", orgId).size());
	}
}
