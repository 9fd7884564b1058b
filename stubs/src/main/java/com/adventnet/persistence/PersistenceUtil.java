/* Stand-in for the outside persistence framework's log set-up (no registry serves it): points the
   persistence log at the given file. */
package com.adventnet.persistence;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PersistenceUtil {
	private static final Logger LOG = Logger.getLogger("com.adventnet.persistence");
	private static Handler handler;

	/** Writes the persistence log to logFile from now on (appending), instead of the file used before. */
	public static synchronized void initLog(String logFile) throws IOException {
		if (handler != null) {
			LOG.removeHandler(handler);
			handler.close();
		}
		new java.io.File(logFile).getParentFile().mkdirs();
		handler = new FileHandler(logFile, true);
		handler.setFormatter(new SimpleFormatter());
		LOG.addHandler(handler);
	}
}
