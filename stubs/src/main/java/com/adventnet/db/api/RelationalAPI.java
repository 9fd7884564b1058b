/* Stand-in for the outside database layer (no registry serves it): records the crash handler it is told and
   describes the database in use, an embedded H2 database rather than a bundled PostgreSQL server. */
package com.adventnet.db.api;

import java.util.logging.Logger;

public class RelationalAPI {
	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private String dbCrashHandlerClassName;

	public static class DBAdapter {
		public boolean isBundledDB() {
			return false;
		}
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public void setDBCrashHandlerClassName(String className) {
		dbCrashHandlerClassName = className;
		LOGGER.info("Database crash handler: " + className);
	}

	public String getDBCrashHandlerClassName() {
		return dbCrashHandlerClassName;
	}

	public DBAdapter getDBAdapter() {
		return new DBAdapter();
	}
}
