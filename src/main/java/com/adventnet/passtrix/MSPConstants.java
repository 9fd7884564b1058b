package com.adventnet.passtrix;

import java.io.File;

public class MSPConstants {

	/** The folder of the rebranded logo images, images/ under server.home; made when it is missing. */
	public static final String IMAGES_DIR = System.getProperty("server.home", "..") + File.separator + "images" + File.separator;

	static {
		new File(IMAGES_DIR).mkdirs();
	}

}
