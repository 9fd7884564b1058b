package com.adventnet.passtrix.client.pdf;

import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.persistence.PersistenceInitializer;
import java.io.File;

/**
 * The product's additions to the framework's PDF theme.
 */
public class PDFThemeExt extends PDFTheme {

	/** Where the themes' images are: the images folder of the web application under the server home. */
	public static final String SERVER_HOME = new File(new File(System.getProperty("server.home", ".."), PersistenceInitializer.getConfigurationValue("webapp.dir")), "images").getPath();
}
