/* Stand-in for the outside RDP/SSH web gateway (a host that cannot run here): records the properties it is
   started with and whether it runs, and logs them. */
package com.toremote.gateway;

import java.util.Properties;
import java.util.logging.Logger;

public class SparkGateway {
	private static final Logger LOGGER = Logger.getLogger(SparkGateway.class.getName());
	private static Properties properties = new Properties();
	private static boolean running;

	public static synchronized void init(Properties props) {
		properties = new Properties();
		properties.putAll(props);
	}

	public static synchronized void start() {
		running = true;
		LOGGER.info("Gateway started with " + properties);
	}

	public static synchronized void stop() {
		running = false;
		LOGGER.info("Gateway stopped");
	}

	public static synchronized Properties getProperties() {
		return properties;
	}

	public static synchronized boolean isRunning() {
		return running;
	}
}
