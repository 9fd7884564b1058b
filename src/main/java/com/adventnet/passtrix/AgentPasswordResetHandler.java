package com.adventnet.passtrix;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The key that password reset agents present to this server.
 */
public class AgentPasswordResetHandler {

	private static Logger logger = Logger.getLogger(AgentPasswordResetHandler.class.getName());

	/** Makes the agent key when the installation has none yet. */
	public static void performAgentKeyOperAtServerStart() {
		try {
			if (PMPUtils.getConfiguration("AGENT_KEY") == null) {
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				PMPUtils.updateConfiguration("AGENT_KEY", HexFormat.of().formatHex(key));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "The agent key could not be made", e);
		}
	}
}
