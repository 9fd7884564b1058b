/*
 * Stores each group's export settings as one row of Ptrx_ExportHTMLSchedule;
 * exportGroupPasswordsHTML reads that row back, so addExportHTMLSchedule must run for a group
 * first. The export collects a resource, account and password entry for every account the group
 * covers into a JSON array. It seals the array with a key derived from the stored passphrase, and
 * embeds the salt, IV, iteration count and ciphertext in a self-decrypting page. That page is
 * written under a timestamped name, and the group's older files beyond the configured count are
 * removed.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ed.PMPED;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The offline copies of passwords: a scheduled export writes a group's passwords into an HTML file that
 * shows them only after its passphrase is typed. The page's own script derives the key from the passphrase
 * (PBKDF2, SHA-256) and decrypts the passwords (AES-GCM) with the browser's WebCrypto.
 */
public class PMPOfflineUtils {

	private static final Logger LOGGER = Logger.getLogger(PMPOfflineUtils.class.getName());

	/**
	 * This count is written into each file's JSON and read back by the page script. Changing it
	 * affects only files written afterwards, since older files carry their own count.
	 */
	private static final int PBKDF2_ITERATIONS = 310000;

	/** Stores where and how the group's scheduled export is written: passphrase (encrypted), folder, files kept. */
	public static void addExportHTMLSchedule(String groupId, String passPhrase, String destinationDir, String fileCount) throws Exception {
		// The lookup by GROUPID makes this an upsert: there is one settings row per group, created
		// when missing and overwritten otherwise.
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_ExportHTMLSchedule", "GROUPID", Long.valueOf(groupId));
		Row row = dobj.getFirstRow("Ptrx_ExportHTMLSchedule");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("Ptrx_ExportHTMLSchedule");
			row.set("GROUPID", Long.valueOf(groupId));
		}
		// The passphrase is kept encrypted with PMPED; the export decrypts it again to derive the
		// file key.
		row.set("PASSPHRASE", PMPAPI.getInstance().getPMPED().encryptPassword(passPhrase));
		row.set("DEST_DIR", destinationDir);
		// A non-numeric fileCount throws NumberFormatException here, before anything is persisted.
		row.set("FILES_COUNT", Integer.valueOf(fileCount));
		if (isNew) {
			dobj.addRow(row);
		} else {
			dobj.updateRow(row);
		}
		PersistenceHandler.update(dobj);
	}

	/** Writes the group's passwords into a new HTML file of its export folder and keeps only the newest files. */
	public static File exportGroupPasswordsHTML(Long groupId) throws Exception {
		// Settings row that addExportHTMLSchedule wrote for this group.
		Row settings = PersistenceHandler.getObjects("Ptrx_ExportHTMLSchedule", "GROUPID", groupId).getFirstRow("Ptrx_ExportHTMLSchedule");
		PMPED pmped = PMPAPI.getInstance().getPMPED();
		JSONArray entries = new JSONArray();
		DataObject members = PersistenceHandler.getObjects("Ptrx_ResourceGroupMembers", "GROUPID", groupId);
		for (Iterator<Row> it = members.getRows("Ptrx_ResourceGroupMembers"); it.hasNext();) {
			Row member = it.next();
			String resourceName = (String) PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", member.get("RESOURCEID")).getFirstValue("Ptrx_Resource", "RESOURCENAME");
			// A member without an account stands for every account of its resource.
			Criteria accountCriteria = member.get("ACCOUNTID") != null ? new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), member.get("ACCOUNTID"), QueryConstants.EQUAL)
					: new Criteria(new Column("Ptrx_Account", "RESOURCEID"), member.get("RESOURCEID"), QueryConstants.EQUAL);
			// Each member gives either its one account or every account of its resource, as chosen
			// by the criteria above.
			for (Iterator<Row> accounts = PersistenceHandler.getObjects("Ptrx_Account", accountCriteria).getRows("Ptrx_Account"); accounts.hasNext();) {
				Row account = accounts.next();
				// The first PASSWORD row of the account is written as read. A missing value
				// becomes an empty string, so every entry keeps all three keys.
				String password = (String) PersistenceHandler.getObjects("Ptrx_Passwords", "ACCOUNTID", account.get("ACCOUNTID")).getFirstValue("Ptrx_Passwords", "PASSWORD");
				entries.put(new JSONObject().put("resource", resourceName).put("account", account.get("LOGINNAME")).put("password", password == null ? "" : password));
			}
		}
		// Every export gets a fresh 16-byte salt and 12-byte IV. Because the salt differs, each
		// file also gets a different key, and no key and IV pair is ever reused.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		random.nextBytes(salt);
		random.nextBytes(iv);
		char[] passPhrase = pmped.decryptPassword((String) settings.get("PASSPHRASE")).toCharArray();
		// A 256-bit key from PBKDF2 with HMAC-SHA256 matches the page's deriveKey call ('SHA-256',
		// AES-GCM length 256). Both sides must agree, or decryption fails.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(passPhrase, salt, PBKDF2_ITERATIONS, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// With a 128-bit tag, doFinal appends 16 tag bytes to the ciphertext. That is the layout
		// and tag length WebCrypto's AES-GCM decrypt expects by default, which is why the page
		// passes no tagLength.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(entries.toString().getBytes(StandardCharsets.UTF_8));
		Base64.Encoder base64 = Base64.getEncoder();
		// This JSON object becomes a JavaScript literal in the page's script, and it holds nothing
		// but Base64 strings and a number.
		String data = new JSONObject().put("salt", base64.encodeToString(salt)).put("iv", base64.encodeToString(iv)).put("iterations", PBKDF2_ITERATIONS)
				.put("data", base64.encodeToString(sealed)).toString();
		// The title comes from a message that carries the group name and goes into HTML markup, so
		// it is HTML-encoded.
		String title = IAMEncoder.encodeHTML(I18NUtil.getMsg("jsp.ViewScheduleDetails.Export_passwords_for", PMPUtils.getGroupName(groupId)));
		// In the page, a wrong passphrase fails the GCM tag check inside decrypt, and the catch
		// shows the error text. Cells are filled through textContent, so passwords are shown as
		// plain text rather than parsed as markup.
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>\n<h1>" + title + "</h1>\n"
				+ "<p>Written " + IAMEncoder.encodeHTML(new Date().toString()) + ". Type the passphrase to show the passwords.</p>\n"
				+ "<input type=\"password\" id=\"passphrase\"> <button onclick=\"show()\">Show</button> <span id=\"error\"></span>\n<table id=\"passwords\" border=\"1\"></table>\n"
				+ "<script>\nconst exported = " + data + ";\n"
				+ "const bytes = s => Uint8Array.from(atob(s), c => c.charCodeAt(0));\n"
				+ "async function show() {\n try {\n"
				+ "  const material = await crypto.subtle.importKey('raw', new TextEncoder().encode(document.getElementById('passphrase').value), 'PBKDF2', false, ['deriveKey']);\n"
				+ "  const key = await crypto.subtle.deriveKey({name: 'PBKDF2', salt: bytes(exported.salt), iterations: exported.iterations, hash: 'SHA-256'}, material, {name: 'AES-GCM', length: 256}, false, ['decrypt']);\n"
				+ "  const rows = JSON.parse(new TextDecoder().decode(await crypto.subtle.decrypt({name: 'AES-GCM', iv: bytes(exported.iv)}, key, bytes(exported.data))));\n"
				+ "  const table = document.getElementById('passwords');\n  table.textContent = '';\n"
				+ "  [['Resource', 'Account', 'Password']].concat(rows.map(r => [r.resource, r.account, r.password])).forEach(r => {\n"
				+ "   const tr = table.insertRow();\n   r.forEach(c => { tr.insertCell().textContent = c; });\n  });\n"
				+ "  document.getElementById('error').textContent = '';\n"
				+ " } catch (e) {\n  document.getElementById('error').textContent = 'Wrong passphrase';\n }\n}\n</script>\n</body></html>\n";
		File folder = new File((String) settings.get("DEST_DIR"));
		// mkdirs creates any missing folders, and its result is not checked. If the folder still
		// cannot be used, Files.write below throws.
		folder.mkdirs();
		String prefix = "Group_" + groupId + "_Passwords_";
		// The timestamp runs to milliseconds, and yyyyMMdd_HHmmss_SSS sorts as text in time order.
		// Since all names share the folder and prefix, sorting the files puts the oldest first.
		File file = new File(folder, prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".html");
		Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
		// The trailing underscore in the prefix keeps groups apart: Group_1_Passwords_ does not
		// match files of group 12.
		File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".html"));
		Arrays.sort(files);
		// Deletes the files.length minus FILES_COUNT oldest files. For example, 7 files with a
		// count of 5 delete indexes 0 and 1 and keep the newest 5, including the one just written.
		// When the count is at least the number of files, nothing is deleted.
		for (int i = 0; i < files.length - (Integer) settings.get("FILES_COUNT"); i++) {
			files[i].delete();
		}
		LOGGER.info("Exported the passwords of group " + groupId + " to " + file);
		return file;
	}

}
