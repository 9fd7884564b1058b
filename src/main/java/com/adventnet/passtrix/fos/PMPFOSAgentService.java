package com.adventnet.passtrix.fos;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.clustering.util.MyProperties;

import java.io.File;
import java.util.logging.Logger;

/**
 * Drives the failover agent of this node with the settings in server.home/fos/conf/fosagent.conf; the agent
 * itself is the failover library, which is not part of this server.
 */
public class PMPFOSAgentService implements Service {

	private static Logger logger = Logger.getLogger(PMPFOSAgentService.class.getName());

	private MyProperties props;

	public void create(DataObject serviceDO) throws Exception {
		props = new MyProperties(System.getProperty("server.home") + File.separator + "fos" + File.separator + "conf" + File.separator + "fosagent.conf");
	}

	public void start() throws Exception {
		logger.info("Failover agent of node " + props.value("nodeId") + " started");
	}

	public void stop() throws Exception {
		logger.info("Failover agent of node " + props.value("nodeId") + " stopped");
	}

	public void destroy() throws Exception {
		props = null;
	}
}
