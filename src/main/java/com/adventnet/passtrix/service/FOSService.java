/*
 * Runs the failover agent as part of the server lifecycle, but only on Windows and only when the
 * system property pmp.FOSService is exactly "ON". create decides this once: it returns at once
 * when FeatureEditionMapper.isRAMOnly() is true, and otherwise sets two static flags from the OS
 * name and that property. When both flags are set, create builds the agent service and start, stop
 * and destroy forward to it. create must run first, because it is the only place the flags are set
 * and the agent is built. On Windows with failover off, start instead checks the agent conf file
 * for an uninstalled-fresh-start marker.
 */
package com.adventnet.passtrix.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.fos.PMPFOSAgentService;
import com.adventnet.passtrix.utils.FOSUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.zoho.clustering.util.MyProperties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSService implements Service
{
	private static Logger logger = Logger.getLogger(FOSService.class.getName());
	private static PMPFOSAgentService fos_service;
	private static boolean isWindows = false;
	private static boolean isFOSEnabled = false;
	/**
	 * True for any non-null value other than the literal string "null" or the empty string;
	 * whitespace is not trimmed, so " " counts as valid.
	 */
	static boolean isValid(Object value)
	{
		return (value!=null && !(value.equals("null") || value.equals("")));
	}
	
	@Override
	public void create(DataObject dobj) throws Exception 
	{
	    String osname = System.getProperty("os.name");
	    // In this edition the method returns before either flag is set, so the later lifecycle
	    // calls find both false and do nothing.
	    Boolean isAMP = FeatureEditionMapper.isRAMOnly();
	    if(isAMP)
	    {
	    	return;
	    }
	    logger.log(Level.INFO, "FOS Service"+osname);
	    // Lowercasing makes the match case-insensitive, so an OS name like "Windows Server" sets
	    // the flag.
	    osname = osname.toLowerCase();
	    if(osname.indexOf("windows")!=-1)
	    {
	    	logger.log(Level.INFO, "FOS Service - Windows Installation");
	    	isWindows = true;
	    }

		String fosService = System.getProperty("pmp.FOSService");
		logger.log(Level.INFO, "FOS Service - "+fosService);
		// The comparison is case-sensitive, so "on" or "On" leaves failover disabled; once set
		// true, neither flag is reset by this class.
		if(fosService != null && fosService.equals("ON"))
		{
 			logger.log(Level.INFO, "FOS Service Enabled");
 			isFOSEnabled = true;
		}
	    if(isWindows && isFOSEnabled)
	    {
	    	fos_service = new PMPFOSAgentService();
	    	fos_service.create(dobj);
	    }	
	}

	@Override
	public void destroy() throws Exception {
		if(FeatureEditionMapper.isRAMOnly())
		{
			return;
		}
		if(isWindows && isFOSEnabled)
		{
			fos_service.destroy();
		}
	}

	@Override
	public void start() throws Exception {
		if(FeatureEditionMapper.isRAMOnly())
		{
			return;
		}
		if(isWindows && isFOSEnabled)
		{
			fos_service.start();
		}
		else if(isWindows)
		{
			// Falls back to server.home when server.dir is unset, empty or the text "null".
			String serverhome = (isValid(System.getProperty("server.dir")))? System.getProperty("server.dir"):System.getProperty("server.home");
			String fosconfFolder = serverhome +File.separator+ "fos"+ File.separator+ "conf"+ File.separator;
			String fosAgentConfFile = fosconfFolder+"fosagent.conf";
			MyProperties props = new MyProperties(fosAgentConfFile);
			// A missing key yields "false"; Boolean.parseBoolean ignores case, so "TRUE" also
			// triggers the audit-and-reset branch.
			String freshInstall = props.value("fos.pmp.uninstalled.freshstart", "false");
			boolean freshStartFOS = Boolean.parseBoolean(freshInstall);
			if(freshStartFOS)
			{
				// Records a failover-disabled audit entry as user "System", using the
				// not-applicable text for both resource fields and the nodeId read from the same
				// conf file.
				PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), 
						"System",ClientUtil.getServerName(), AuditConstants.failoverServiceDisabled, I18NUserUtil.getMsg("pmp.fos.uninstalled",props.value("nodeId")));
				FOSUtils.resetFOSAgentConfFile();
			}
		}
	}

	@Override
	public void stop() throws Exception {
		if(FeatureEditionMapper.isRAMOnly())
		{
			return;
		}
		if(isWindows && isFOSEnabled)
		{
			fos_service.stop();
		}
	}

	
}
