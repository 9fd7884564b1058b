/*
 * Sets up and runs the recorded-session and remote-session side of the server. It makes the
 * session key once, writes each command set as a shell script, and marks sessions left ACTIVE as
 * DEAD. Two daemon loops then run once a minute: one exports ended sessions to
 * server.home/recordings, and the other prunes old files from that folder. Both share the
 * Ptrx_RecordedSession table and that folder. Turning sessions DEAD before the export loop starts
 * lets its first pass pick them up, because it exports any unexported session that is not ACTIVE.
 */
package com.adventnet.passtrix.client.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.cli.CLIResourceManager;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.persistence.PersistenceInitializer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import javax.servlet.http.HttpServletRequest;

public class RecordingAutoLogonUtil {

	/**
	 * Used by the minute loop to report a pass that throws.
	 */
	private static Logger logger = Logger.getLogger(RecordingAutoLogonUtil.class.getName());

	/**
	 * 60,000 ms: the pause between passes of each loop and the unit of the retention arithmetic.
	 */
	private static final long MINUTE = 60 * 1000L;

	/**
	 * Rebuilt from server.home on each call and shared by the export and retention loops.
	 */
	private static File recordingsDir() {
		return new File(System.getProperty("server.home"), "recordings");
	}

	/** The key that encrypts recorded sessions, made once and kept encrypted with the product key. */
	public static void generateRecSessKey() throws Exception {
		// The null check means an existing key is never replaced, so repeated calls do nothing.
		if (PMPUtils.getConfiguration("REC_SESSION_KEY") == null) {
			// 32 random bytes are Base64-encoded, then encrypted; the ENC: prefix marks the stored
			// value as encrypted.
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			PMPUtils.updateConfiguration("REC_SESSION_KEY", "ENC:" + PMPAPI.getInstance().getPMPED().encryptPassword(Base64.getEncoder().encodeToString(key)));
		}
	}

	/** Writes each command set, its commands in order, as a shell script under server.home/scripts for remote sessions to run. */
	public static void readdShellScripts() throws Exception {
		File dir = new File(System.getProperty("server.home"), "scripts");
		dir.mkdirs();
		DataObject sets = PersistenceHandler.getObjects("Ptrx_CommandSet", null);
		for (Iterator<Row> it = sets.getRows("Ptrx_CommandSet"); it.hasNext();) {
			Row set = it.next();
			// A set with no commands still gets a file holding only the shebang line.
			StringBuilder script = new StringBuilder("#!/bin/sh\n");
			try (java.sql.Connection con = PersistenceInitializer.getConnection();
					java.sql.PreparedStatement ps = con.prepareStatement("SELECT c.COMMAND FROM Ptrx_Command_Sequence s JOIN Ptrx_Commands c ON c.CMD_ID = s.CMD_ID WHERE s.SET_ID = ? ORDER BY s.ORDERNO")) {
				ps.setObject(1, set.get("SET_ID"));
				try (java.sql.ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						script.append(rs.getString(1)).append("\n");
					}
				}
			}
			// The name comes from SET_ID, so each call overwrites the script written earlier for
			// the same set.
			Files.write(new File(dir, "commandset_" + set.get("SET_ID") + ".sh").toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The sessions still open when the server stopped have ended with it. */
	public static void updateActiveSessionsAsDead() throws DataAccessException {
		DataObject sessions = PersistenceHandler.getObjects("Ptrx_RecordedSession", new Criteria(new Column("Ptrx_RecordedSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		for (Iterator<Row> it = sessions.getRows("Ptrx_RecordedSession"); it.hasNext();) {
			Row session = it.next();
			session.set("STATUS", "DEAD");
			// ENDTIME is the time of this call, not the time the server stopped.
			session.set("ENDTIME", System.currentTimeMillis());
			sessions.updateRow(session);
		}
		// Nothing is saved until this single update covers every changed row.
		PersistenceHandler.update(sessions);
	}

	private static Thread everyMinute(String name, Runnable job) {
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					// The job runs before the first sleep, so the first pass happens at once.
					job.run();
					Thread.sleep(MINUTE);
				} catch (InterruptedException e) {
					// An interrupt during the job or the sleep is the only way the loop ends.
					return;
				} catch (Exception e) {
					// Any other failure is logged and the loop carries on.
					logger.log(Level.SEVERE, name + " failed", e);
				}
			}
		}, name);
		// As a daemon, the thread does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Once a minute, each ended session that is not exported yet is written to server.home/recordings. */
	public static void startExportThread() {
		everyMinute("Recorded Session Export", () -> {
			try {
				// Matches DEAD and any other status except ACTIVE, among sessions not yet
				// exported.
				Criteria ended = new Criteria(new Column("Ptrx_RecordedSession", "EXPORTED"), Boolean.FALSE, QueryConstants.EQUAL)
						.and(new Criteria(new Column("Ptrx_RecordedSession", "STATUS"), "ACTIVE", QueryConstants.NOT_EQUAL));
				DataObject sessions = PersistenceHandler.getObjects("Ptrx_RecordedSession", ended);
				recordingsDir().mkdirs();
				for (Iterator<Row> it = sessions.getRows("Ptrx_RecordedSession"); it.hasNext();) {
					Row session = it.next();
					// Writes four key=value lines per session; a repeated SESSIONID overwrites the
					// earlier file.
					Files.write(new File(recordingsDir(), "session_" + session.get("SESSIONID") + ".txt").toPath(), ("account=" + session.get("ACCOUNTID") + "\nuser="
							+ session.get("USERID") + "\nstart=" + session.get("STARTTIME") + "\nend=" + session.get("ENDTIME") + "\n").getBytes(StandardCharsets.UTF_8));
					// The flag is held in memory until the update after the loop.
					session.set("EXPORTED", Boolean.TRUE);
					sessions.updateRow(session);
				}
				PersistenceHandler.update(sessions);
			} catch (Exception e) {
				// Wrapped so that the minute loop logs it and tries again next minute.
				throw new IllegalStateException(e);
			}
		});
	}

	/** On the primary (head) server, once a minute, removes the exported recordings older than REC_RETENTION_DAYS (30 days unless set). */
	public static void startSaveRecSessionPrimaryThread() {
		everyMinute("Recorded Session Retention", () -> {
			try {
				// On other servers each pass returns at once, but the loop keeps running.
				if (!ServerUtil.isHeadServer()) {
					return;
				}
				String days = PMPUtils.getConfiguration("REC_RETENTION_DAYS");
				// With no setting, 30 × 24 × 60 × 60,000 = 2,592,000,000 ms, so files last
				// modified over 30 days ago are removed.
				long oldest = System.currentTimeMillis() - Long.parseLong(days == null ? "30" : days) * 24 * 60 * MINUTE;
				File[] files = recordingsDir().listFiles();
				// listFiles answers null when the folder is missing or unreadable; that is treated
				// as an empty folder.
				for (File file : files == null ? new File[0] : files) {
					if (file.lastModified() < oldest) {
						file.delete();
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The remote session manager logs in detail when cli.debug=true in conf/server.conf. */
	public static void initilaizaeCliDebug() {
		// parseBoolean is false for a missing value or anything other than "true" in any case,
		// which leaves INFO.
		Logger.getLogger("com.adventnet.cli").setLevel(Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("cli.debug")) ? Level.FINE : Level.INFO);
	}

	/** Remote sessions are open only to as many connection users as the licence allows. */
	public static void initializeCLILicense() {
		// Only logs the two limits; nothing here enforces them.
		logger.info("Remote sessions: " + CLIResourceManager.getInstance().getSystemWideMaxConnections() + " at once, licensed connection users: "
				+ FeatureEditionMapper.getAllowedConnectionUsers());
	}

	/** Audits the start of the user's VNC session to the resource of the request (its resourceId) at the DNS name and
	 * answers the audit entry's id, which names the session. */
	public static Long getAuditIdVnc(HttpServletRequest request, Long userId, String userName, String dnsName) throws DataAccessException {
		// A missing or non-numeric resourceId throws NumberFormatException before anything is
		// audited.
		Object resourceName = PersistenceHandler.getObjects("Ptrx_Resource", new Criteria(new Column("Ptrx_Resource", "RESOURCEID"), Long.valueOf(request.getParameter("resourceId")), QueryConstants.EQUAL)).getFirstValue("Ptrx_Resource", "RESOURCENAME");
		Row row = new Row("Ptrx_ResourceAudit");
		row.set("RESOURCENAME", resourceName);
		// The audit entry names no account because the session is opened to the resource itself.
		row.set("ACCOUNTNAME", "N/A");
		row.set("OPERATEDBY", userName);
		row.set("IPADDRESS", ClientUtil.getRemoteHost(request));
		row.set("OPERATIONTYPE", AuditConstants.vncSessionLaunched);
		row.set("REASON", I18NUtil.getMsg("java.RecordingAutoLogonUtil.vnc_session_to", dnsName));
		row.set("TIMESTAMP", System.currentTimeMillis());
		row.set("RESOURCEID", Long.valueOf(request.getParameter("resourceId")));
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		PersistenceHandler.persistence.add(dobj);
		return (Long) row.get("AUDITID");
	}
}
