/*
 * Starts a daemon timer that runs a database backup once a day. The first run comes one day after
 * start, not at start. Each run issues the BACKUP TO statement with a new file under
 * server.home/backup named after the current milliseconds, and only logs the outcome.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The daily backup of the database into server.home/backup.
 */
public class BackupUtil {

	private static Logger logger = Logger.getLogger(BackupUtil.class.getName());

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	public static void startupDbBackUpJob() {
		new Timer("Database Backup", true).schedule(new TimerTask() {
			public void run() {
				File dir = new File(System.getProperty("server.home"), "backup");
				dir.mkdirs();
				File file = new File(dir, "backup_" + System.currentTimeMillis() + ".zip");
				// try-with-resources closes the statement and the connection even when the backup
				// fails.
				try (Connection con = PersistenceInitializer.getConnection(); PreparedStatement ps = con.prepareStatement("BACKUP TO ?")) {
					ps.setString(1, file.getPath());
					ps.execute();
					logger.info("Database backed up to " + file);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Database backup failed", e);
				}
			}
		}, DAY, DAY);
	}
}
