/*
 * Keeps one Ptrx_ServerInfo row per server name. verifyServerInfo inserts or refreshes this
 * server's row with its port and start time. isHeadServer and performThisOnlyOnHeadServer read
 * that row's ISHEAD flag. ISHEAD is set only when the row is first inserted, and it is true only
 * if the table was empty at that moment. cacheClearTimer starts a daemon timer that empties the
 * query cache repository.
 */
package com.adventnet.passtrix.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * The servers that share the database: each start records this server; the first one recorded is the head server,
 * which alone runs the jobs meant for one server.
 */
public class ServerUtil {

	private static Logger logger = Logger.getLogger(ServerUtil.class.getName());

	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour, used both as the first delay and as the period.
	 */
	private static final long CACHE_CLEAR_PERIOD = 60 * 60 * 1000L;

	private static Row serverRow() throws Exception {
		return PersistenceHandler.getObjects("Ptrx_ServerInfo", new Criteria(new Column("Ptrx_ServerInfo", "SERVERNAME"), ClientUtil.getServerName(), QueryConstants.EQUAL))
				.getFirstRow("Ptrx_ServerInfo");
	}

	public static void verifyServerInfo() throws Exception {
		// The whole table is read first so that an empty result shows no server has been recorded
		// yet.
		DataObject servers = PersistenceHandler.getObjects("Ptrx_ServerInfo", null);
		Row row = serverRow();
		if (row == null) {
			row = new Row("Ptrx_ServerInfo");
			row.set("SERVERNAME", ClientUtil.getServerName());
			// For example, the first server on an empty table gets ISHEAD true, because
			// containsTable is false, and any server recorded after it gets false.
			row.set("ISHEAD", !servers.containsTable("Ptrx_ServerInfo"));
			servers.addRow(row);
		} else {
			// For a known server, the DataObject is read again holding only this server's row, so
			// the update touches only that row.
			servers = PersistenceHandler.getObjects("Ptrx_ServerInfo", new Criteria(new Column("Ptrx_ServerInfo", "SERVERNAME"), ClientUtil.getServerName(), QueryConstants.EQUAL));
			row = servers.getFirstRow("Ptrx_ServerInfo");
			servers.updateRow(row);
		}
		// The port and start time are set after either branch, so a new row and an existing row
		// are both refreshed.
		row.set("PORT", ClientUtil.getServerPort());
		row.set("LASTSTART", System.currentTimeMillis());
		PersistenceHandler.update(servers);
		logger.info("Server " + ClientUtil.getServerName() + " recorded, head server: " + row.get("ISHEAD"));
	}

	public static boolean isHeadServer() throws Exception {
		Row row = serverRow();
		return row != null && Boolean.TRUE.equals(row.get("ISHEAD"));
	}

	public static boolean performThisOnlyOnHeadServer() throws Exception {
		// A head server that ClientUtil.isSlave reports as a slave still answers false.
		return isHeadServer() && !ClientUtil.isSlave();
	}

	/** Clears the cached query results every hour, so that rows changed by another server are read anew. */
	public static void cacheClearTimer() {
		// The timer thread is a daemon, so it does not keep the JVM running.
		new Timer("Cache Clear Timer", true).schedule(new TimerTask() {
			public void run() {
				CacheManager.getCacheRepository().clear();
			}
		}, CACHE_CLEAR_PERIOD, CACHE_CLEAR_PERIOD);
	}
}
