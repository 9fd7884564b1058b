package com.adventnet.passtrix.client.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The privacy settings of the installation, in server.home/conf/privacy_settings.xml.
 */
public class PrivacySettingUtil {

	/** A new installation shares no usage data until an administrator allows it. */
	public static void populatePrivacySettingsXMLOnColdStart() throws Exception {
		File file = new File(System.getProperty("server.home"), "conf" + File.separator + "privacy_settings.xml");
		Files.write(file.toPath(), "<privacy-settings>\n\t<setting name=\"usage_statistics\" value=\"false\"/>\n</privacy-settings>\n".getBytes(StandardCharsets.UTF_8));
	}
}
