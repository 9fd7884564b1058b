/*
 * Starts an embedded remote-access gateway on a background thread when the service lifecycle calls
 * start, unless the GATEWAYSERVICE setting is off, and stops it on stop. The thread builds a
 * Properties object from the gateway conf file, overlays database settings in the PAM edition and
 * forces several fixed options. It can also point file transfer at a temp directory, then
 * initialises and starts the gateway.
 */
package com.adventnet.passtrix.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.persistence.DataObject;
import com.toremote.gateway.SparkGateway;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GatewayService implements Service 
{
	private static Logger logger = Logger.getLogger(GatewayService.class.getName());

	@Override
	public void create(DataObject d) throws Exception 
	{
	}

	@Override
	public void start() throws Exception 
	{
		if(!PMPUtils.isSettingEnabled("GATEWAYSERVICE"))
		{
			logger.log(Level.INFO, "Gateway service is disabled by the user. So skipping startup procedures");
			return;
		}
		
		// Startup runs on its own thread so start does not block; failures there are only logged,
		// never rethrown to the caller.
		Thread sThread = new Thread(new GatewayThread());
		sThread.start();
	}

	@Override
	public void stop() throws Exception 
	{
		SparkGateway.stop();
	}

	@Override
	public void destroy() throws Exception 
	{
	}

	class GatewayThread implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				logger.log(Level.INFO,"Starting Gateway Service from a new thread ...");
				Properties props = new Properties();
				try (FileInputStream confStream = new FileInputStream("../conf/gateway.conf"))
				{
					props.load(confStream);
				}
				// Database values are loaded after the file, so they replace any matching keys
				// from it.
				if(FeatureEditionMapper.isPAM()) {
					props.putAll(AMPPMPIntegUtil.getGatewaySettingsFromDB());
				}
				// These four settings are applied last, so neither the file nor the database can
				// change them.
				props.setProperty("console","true");
				props.setProperty("logHttpHeader", "false");
				props.setProperty("httpCookie", "false");
				props.setProperty("ssh","true");
				String filePath = System.getProperty("server.dir") + File.separator + "file_copy_temp_dir";
				File dir = new File(filePath);
				// File transfer defaults to on when the system property is unset.
				if(Boolean.parseBoolean(System.getProperty("rdp.file_transfer", "true").trim()))
				{
					// mkdir returns false when the directory already exists, so exists() covers
					// that case; tmpdir stays unset only if neither holds.
					if( ! (dir.mkdir() || dir.exists()))
					{
						logger.log(Level.SEVERE,"RDP FILE TRANSFER - TEMP DIRECTORY NOT PRESENT - Cannot create temp directory for file transfer in RDP sessions");
					}
					else
					{
						props.setProperty("tmpdir", "../file_copy_temp_dir");
					}
				}
				SparkGateway.init(props);
				SparkGateway.start();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while starting Spark Gateway Service from a new Thread",e);
			}
		}
	}
}
