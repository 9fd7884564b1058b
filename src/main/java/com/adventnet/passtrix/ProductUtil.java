package com.adventnet.passtrix;

import com.adventnet.passtrix.utils.I18NUtil;

public class ProductUtil {

	/**
	 * The web application's directory as named under server.dir/webapps (made when absent): the web root that the
	 * setting webapp.dir names relative to server.home.
	 */
	public static String getHomeDirectory() {
		java.io.File webapps = new java.io.File(System.getProperty("server.dir"), "webapps");
		webapps.mkdirs();
		String webRoot = System.getProperty("webapp.dir", com.adventnet.persistence.PersistenceInitializer.getConfigurationValue("webapp.dir"));
		java.nio.file.Path root = new java.io.File(System.getProperty("server.home"), webRoot).toPath().toAbsolutePath().normalize();
		return webapps.toPath().toAbsolutePath().normalize().relativize(root).toString();
	}

	/** The product's own login page text, with its markup. */
	public static String getLoginPageContent() {
		return I18NUtil.getMsg("java.ProductUtil.Login_page_content");
	}

}
