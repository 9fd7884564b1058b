/* Stand-in for the outside persistence framework's start-up (no registry serves it): opens the H2 database,
   makes the schema and seed data when it finds none (a cold start) and answers the database settings. */
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PersistenceInitializer {
	private static String url;
	private static boolean coldStart;
	private static Properties configuration = new Properties();
	/** Kept open, so that the database stays open while the server runs rather than reopening at each statement. */
	private static Connection kept;

	public static synchronized void initialize(String jdbcUrl, Properties settings) throws SQLException {
		url = jdbcUrl;
		configuration = settings;
		kept = getConnection();
		try (Statement st = kept.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
				rs.next();
				coldStart = rs.getInt(1) == 0;
			}
			if (coldStart) {
				st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
				st.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
			}
		}
	}

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	public static boolean isColdStart() {
		return coldStart;
	}

	public static String getConfigurationValue(String name) {
		return configuration.getProperty(name);
	}
}
