package com.adventnet.passtrix.utils;

import com.zoho.clustering.util.MyProperties;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * The failover agent's settings file, server.home/fos/conf/fosagent.conf, on Windows installations.
 */
public class FOSUtils {

	private static Logger logger = Logger.getLogger(FOSUtils.class.getName());

	private static MyProperties agentConf() throws IOException {
		return new MyProperties(System.getProperty("server.home") + File.separator + "fos" + File.separator + "conf" + File.separator + "fosagent.conf");
	}

	/** After the failover service was uninstalled, the next start is a fresh start of this node. */
	public static void resetFOSAgentConfFile() throws IOException {
		MyProperties props = agentConf();
		props.setValue("fos.pmp.uninstalled.freshstart", "false");
		props.save();
	}

	public static void checkUninstallFOSService() throws IOException {
		MyProperties props = agentConf();
		if (!"ON".equals(System.getProperty("pmp.FOSService")) && props.value("nodeId") != null) {
			logger.info("Failover service of node " + props.value("nodeId") + " is not running on this start");
		}
	}

	/** A standby node must not start while its failover service is on: the primary serves. */
	public static void checkValidStart() throws IOException {
		if ("ON".equals(System.getProperty("pmp.FOSService")) && "standby".equalsIgnoreCase(agentConf().value("fos.node.role", "primary"))) {
			throw new IOException("This node is the standby node of the failover service and cannot start on its own");
		}
	}
}
