/*
 * Writes one info log line with the database type, licensed edition, Java version, operating
 * system and server home, so that a log shows what the server ran on.
 */
package com.adventnet.passtrix;

import com.adventnet.passtrix.edition.FeatureEditionMapper;

import java.util.logging.Logger;

/**
 * Logs what this installation runs on, once at every start.
 */
public class PMPDetails {

	private static Logger logger = Logger.getLogger(PMPDetails.class.getName());

	public static void printPMPDetails(String dbType) throws Exception {
		// When server.home is not set, the line shows null for it.
		logger.info("Database : " + dbType + "; edition : " + FeatureEditionMapper.getEditionName(FeatureEditionMapper.getCurrentEdition())
				+ "; Java : " + System.getProperty("java.version") + "; OS : " + System.getProperty("os.name") + " " + System.getProperty("os.arch")
				+ "; server home : " + System.getProperty("server.home"));
	}
}
