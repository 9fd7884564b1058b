package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.util.logging.Logger;

/**
 * High availability: whether this installation runs alone or as the primary or secondary of a pair.
 */
public class HAUtils {

	private static Logger logger = Logger.getLogger(HAUtils.class.getName());

	public static void updatePMPArchitecture() throws Exception {
		PMPUtils.updateConfiguration("ARCHITECTURE", ClientUtil.isSlave() || ClientUtil.isMSSQLSlave ? "HA" : "STANDALONE");
	}

	/** MS SQL Server serves an installation of its own, never the secondary of a PostgreSQL pair. */
	public static boolean isMssqlAllowed() throws Exception {
		boolean allowed = !PersistenceHandler.isMSSQL || !"HA".equals(PMPUtils.getConfiguration("ARCHITECTURE")) || ClientUtil.isMSSQLSlave;
		if (!allowed) {
			logger.severe("MS SQL Server is not allowed for this architecture");
		}
		return allowed;
	}
}
