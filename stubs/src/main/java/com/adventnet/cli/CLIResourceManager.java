/* Stand-in for the outside CLI connection manager (a host of remote sessions that cannot run here): records
   the connection limits it is told and logs them. */
package com.adventnet.cli;

import java.util.logging.Logger;

public class CLIResourceManager {
	private static final Logger LOGGER = Logger.getLogger(CLIResourceManager.class.getName());
	private static final CLIResourceManager INSTANCE = new CLIResourceManager();
	private int systemWideMaxConnections;
	private int maxConnections;

	public static CLIResourceManager getInstance() {
		return INSTANCE;
	}

	public void setSystemWideMaxConnections(int count) {
		systemWideMaxConnections = count;
		LOGGER.info("CLI connections system wide at most " + count);
	}

	public void setMaxConnections(int count) {
		maxConnections = count;
		LOGGER.info("CLI connections per target at most " + count);
	}

	public int getSystemWideMaxConnections() {
		return systemWideMaxConnections;
	}

	public int getMaxConnections() {
		return maxConnections;
	}
}
