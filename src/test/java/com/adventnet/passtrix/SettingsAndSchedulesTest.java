package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.client.util.ClientResponseUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RADIUS settings, rebranding, help-desk columns and the scheduled encrypted export of a group's passwords. */
public class SettingsAndSchedulesTest extends ServerTestSupport {

	@TempDir
	Path temp;

	@Test
	public void radiusSettingsAreSavedAndShownWithoutTheSecret() throws Exception {
		Answer saved = post("/RADIUSViewController.ve", "SERVER_NAME", "radius.h11", "SERVER_PORT", "1812", "SERVER_PROTOCOL", "PAP", "RETRIES", "3",
				"rbutton1", "radiussecret", "SERVER_SECRET", "h11-shared-secret");
		assertTrue(saved.body.contains("java.radius.ConfigurationSuccess"), saved.body);
		String stored = (String) query("SELECT SERVER_SECRET FROM Ptrx_AAARadiusConfig").get(0).get("SERVER_SECRET");
		assertEquals("h11-shared-secret", PMPAPI.getInstance().getPMPED().decryptPassword(stored));
		Answer page = post("/RADIUSViewController.cc");
		assertTrue(page.body.contains("radius.h11") && page.body.contains("1812") && page.body.contains("not_to_display"), page.body);
		assertFalse(page.body.contains("h11-shared-secret"));
		Answer failed = post("/RADIUSViewController.ve", "SERVER_NAME", "radius.h11", "SERVER_PORT", "port", "SERVER_PROTOCOL", "PAP", "RETRIES", "3",
				"rbutton1", "radiussecret", "SERVER_SECRET", "not_to_display");
		assertTrue(failed.body.contains("java.radius.ConfigurationFailure"), failed.body);
		Long accountId = (Long) query("SELECT m.ACCOUNTID FROM Ptrx_ResourceGroupMembers m WHERE m.GROUPID = ?", addGroup("h11-radius", "secret")).get(0).get("ACCOUNTID");
		Answer account = post("/RADIUSViewController.ve", "SERVER_NAME", "radius.h11", "SERVER_PORT", "1813", "SERVER_PROTOCOL", "PAP", "RETRIES", "3",
				"rbutton1", "pmpaccount", "SysName", "1", "accName", accountId.toString(), "SERVER_SECRET", "not_to_display");
		assertTrue(account.body.contains("java.radius.ConfigurationSuccess"), account.body);
		assertEquals(accountId, query("SELECT ACCOUNTID FROM Ptrx_RadiusConfig").get(0).get("ACCOUNTID"));
	}

	@Test
	public void clientResponseWritesStatusMessageAndAction() throws Exception {
		StringWriter body = new StringWriter();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(body) : null);
		ClientResponseUtil.sendJSONResponseWithRefreshViewAction(response, ClientResponseUtil.SUCCESS_STATUS, "Saved", "UserView");
		JSONObject json = new JSONObject(body.toString());
		assertEquals("200", json.get("STATUS"));
		assertEquals("Saved", json.get("MESSAGE"));
		assertEquals("UserView", json.get(ClientResponseUtil.REFRESH_VIEW_ACTION));

		// A second request that sets its own view while the first one is being answered leaves the first one's view
		StringWriter first = new StringWriter();
		CountDownLatch writing = new CountDownLatch(1), secondSent = new CountDownLatch(1);
		HttpServletResponse slow = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> {
					if ("getWriter".equals(method.getName())) {
						writing.countDown();
						secondSent.await();
						return new PrintWriter(first);
					}
					return null;
				});
		Thread answering = new Thread(() -> {
			try {
				ClientResponseUtil.sendJSONResponseWithRefreshViewAction(slow, ClientResponseUtil.SUCCESS_STATUS, "Saved", "FirstView");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		answering.start();
		writing.await();
		ClientResponseUtil.sendJSONResponseWithRefreshViewAction(response, ClientResponseUtil.SUCCESS_STATUS, "Saved", "SecondView");
		secondSent.countDown();
		answering.join();
		assertEquals("FirstView", new JSONObject(first.toString()).get(ClientResponseUtil.REFRESH_VIEW_ACTION));
	}

	@Test
	public void rebrandStoresTheLogoTextsAndSkin() throws Exception {
		Path logo = temp.resolve("logo.png");
		Files.write(logo, Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
		Answer answer = upload("/Rebrand.ve", "admin", "admin", Map.of("logoimage", logo), "LEGAL_BANNER", "Authorised use only", "POLICY_BANNER", "Be careful",
				"LOGIN_CONTENT", "Welcome to h11", "IS_LEGALBANNER", "on", "loginColor", "blue");
		assertTrue(answer.body.contains("\"SUCCESS\""), answer.body);
		assertTrue(new File(MSPConstants.IMAGES_DIR, "ps_logo.png").isFile());
		Map<String, Object> settings = query("SELECT * FROM Ptrx_RebrandSettings WHERE ORGID = 0").get(0);
		assertEquals("ps_logo.png", settings.get("LOGO_FILE"));
		assertEquals("blue", settings.get("DEFAULT_SKIN"));
		assertEquals(Boolean.TRUE, settings.get("IS_LEGALBANNER"));
		assertFalse(query("SELECT * FROM Ptrx_UserAudit WHERE OPERATIONTYPE = 'Rebrand' AND REASON = 'PMP Logo Changed'").isEmpty());
	}

	@Test
	public void rebrandRefusesAWrongImageType() throws Exception {
		Path logo = temp.resolve("logo.txt");
		Files.write(logo, "not an image".getBytes(StandardCharsets.UTF_8));
		Answer answer = upload("/Rebrand.ve", "admin", "admin", Map.of("logoimage", logo), "LEGAL_BANNER", "", "POLICY_BANNER", "", "LOGIN_CONTENT", "Welcome");
		assertTrue(answer.body.contains("\"FAILURE\"") && answer.body.contains("Invalid logo"), answer.body);
	}

	@Test
	public void helpDeskColumnsAreChosenAndTheFilterTurnedOn() throws Exception {
		Long appId = execute("INSERT INTO Ptrx_HelpDeskApps (APP_NAME, DISPLAY_NAME) VALUES ('h11desk', 'H11 Desk')");
		Long first = execute("INSERT INTO Ptrx_HelpDeskAppColumns (APP_ID, COLUMN_NAME) VALUES (?, 'Subject')", appId);
		Long second = execute("INSERT INTO Ptrx_HelpDeskAppColumns (APP_ID, COLUMN_NAME) VALUES (?, 'Status')", appId);
		Answer answer = post("/HelpDeskColumnSelect.ve", "appName", "h11desk", "selectedColumnIds", first + ",", "isSelectiveColumns", "true");
		assertTrue(answer.body.contains("\"SUCCESS\""), answer.body);
		assertEquals(Boolean.TRUE, query("SELECT IS_ENABLED FROM Ptrx_HelpDeskAppColumns WHERE APPCOLUMN_ID = ?", first).get(0).get("IS_ENABLED"));
		assertEquals(Boolean.FALSE, query("SELECT IS_ENABLED FROM Ptrx_HelpDeskAppColumns WHERE APPCOLUMN_ID = ?", second).get(0).get("IS_ENABLED"));
		assertEquals(Boolean.TRUE, query("SELECT COLUMN_FILTER FROM Ptrx_HelpDeskApps WHERE APP_ID = ?", appId).get(0).get("COLUMN_FILTER"));
		assertFalse(query("SELECT * FROM Ptrx_UserAudit WHERE REASON = 'The column filter of H11 Desk was turned on'").isEmpty());
	}

	private static Long addGroup(String name, String password) throws Exception {
		Long resourceId = execute("INSERT INTO Ptrx_Resource (RESOURCENAME, OSID) VALUES (?, 2)", name + "-server");
		Long accountId = execute("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME) VALUES (?, 'root')", resourceId);
		execute("INSERT INTO Ptrx_Passwords (ACCOUNTID, PASSWORD) VALUES (?, ?)", accountId, password);
		Long groupId = execute("INSERT INTO Ptrx_ResourceGroup (GROUPNAME, OWNERID) VALUES (?, 1)", name);
		execute("INSERT INTO Ptrx_ResourceGroupMembers (GROUPID, RESOURCEID, ACCOUNTID) VALUES (?, ?, ?)", groupId, resourceId, accountId);
		return groupId;
	}

	@Test
	public void exportRunsNowAndWritesAPageThatNeedsThePassphrase() throws Exception {
		Long groupId = addGroup("h11-export", "Pa55-h11-secret");
		Path old = Files.write(temp.resolve("Group_" + groupId + "_Passwords_20000101_000000_000.html"), new byte[0]);
		Answer answer = post("/ExportGroupPasswords.ve", "GROUPID", groupId.toString(), "PASSPHRASE", "open sesame", "DEST_DIR", temp.toString(),
				"FILES_COUNT", "1", "scheduleType", "Once", "once_now", "now");
		assertTrue(answer.body.contains("Schedule added successfully"), answer.body);
		File written = null;
		for (int i = 0; i < 100 && written == null; i++) {
			Thread.sleep(200);
			File[] files = temp.toFile().listFiles((dir, name) -> name.endsWith(".html") && !name.contains("20000101"));
			written = files.length == 1 ? files[0] : null;
		}
		String html = Files.readString(written.toPath());
		assertFalse(html.contains("Pa55-h11-secret"));
		assertFalse(Files.exists(old));
		Matcher m = Pattern.compile("const exported = (\\{.*?\\});").matcher(html);
		assertTrue(m.find());
		JSONObject data = new JSONObject(m.group(1));
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec("open sesame".toCharArray(),
				Base64.getDecoder().decode(data.getString("salt")), data.getInt("iterations"), 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.getDecoder().decode(data.getString("iv"))));
		String shown = new String(cipher.doFinal(Base64.getDecoder().decode(data.getString("data"))), StandardCharsets.UTF_8);
		assertTrue(shown.contains("Pa55-h11-secret") && shown.contains("h11-export-server"), shown);
		assertFalse(query("SELECT * FROM Ptrx_ResourceAudit WHERE OPERATIONTYPE = 'Schedule Created' AND RESOURCENAME = 'Export passwords for h11-export'").isEmpty());
	}

	@Test
	public void neverRemovesTheSchedule() throws Exception {
		Long groupId = addGroup("h11-never", "x");
		post("/ExportGroupPasswords.ve", "GROUPID", groupId.toString(), "PASSPHRASE", "p", "DEST_DIR", temp.toString(), "FILES_COUNT", "2",
				"scheduleType", "Daily", "startTimeH", "3", "startTimeM", "30");
		assertEquals(1, query("SELECT * FROM Schedule WHERE SCHEDULE_NAME = ?", "Export_HTML_Group_" + groupId).size());
		Answer answer = post("/ExportGroupPasswords.ve", "GROUPID", groupId.toString(), "scheduleType", "Never");
		assertTrue(answer.body.contains("Schedule updated successfully"), answer.body);
		assertTrue(query("SELECT * FROM Schedule WHERE SCHEDULE_NAME = ?", "Export_HTML_Group_" + groupId).isEmpty());
		assertFalse(query("SELECT * FROM Ptrx_ResourceAudit WHERE OPERATIONTYPE = 'Schedule Deleted' AND RESOURCENAME = 'Export passwords for h11-never'").isEmpty());
	}
}
