/* Stand-in for the outside failover agent library's settings file (no registry serves it): reads and writes a
   properties file for real. */
package com.zoho.clustering.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MyProperties {
	private final File file;
	private final Properties properties = new Properties();

	public MyProperties(String fileName) throws IOException {
		file = new File(fileName);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
	}

	public String value(String key) {
		return properties.getProperty(key);
	}

	public String value(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public void setValue(String key, String value) {
		properties.setProperty(key, value);
	}

	public void save() throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}
}
