package com.adventnet.passtrix.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Security checks of the installation, run before any other start-up work.
 */
public class PMPSecurityUtil {

	private static Logger logger = Logger.getLogger(PMPSecurityUtil.class.getName());

	/** Fails the start when the settings or the keystore can be written by anyone on the machine. */
	public static void doSecurityChecks() throws IOException {
		File conf = new File(System.getProperty("server.home"), "conf");
		File[] files = conf.listFiles();
		for (File file : files == null ? new File[0] : files) {
			try {
				Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
				if (permissions.contains(PosixFilePermission.OTHERS_WRITE)) {
					throw new IOException("The file " + file + " can be written by any user of this machine");
				}
			} catch (UnsupportedOperationException e) {
				logger.fine("No POSIX permissions to check on " + file);
			}
		}
	}
}
