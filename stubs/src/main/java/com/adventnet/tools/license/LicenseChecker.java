/* Stand-in for the outside licence checker (no registry serves it): it refuses every licence, so the product
   always runs as its free edition. */
package com.adventnet.tools.license;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public class LicenseChecker {
	private static final Logger LOGGER = Logger.getLogger(LicenseChecker.class.getName());

	/** The terms (edition, product model, administrators ...) of the given licence, or null when it is refused. */
	public static Properties check(File licenseFile) {
		LOGGER.info("Licence " + licenseFile + " refused: this build accepts no licence");
		return null;
	}
}
