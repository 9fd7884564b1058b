package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.service.PassTrixService;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the server as the start script does, in a process of its own with a database file: cold, then warm. */
class StartupServicesTest extends ServerTestSupport {
	private static Path home;
	private static String cold;
	private static String warm;

	private static String start() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=..", "-Dwebserver.port=0", "-Dwebserver.https=false",
				"-Dwebapp.dir=" + new File("src/main/webapp").getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "com.adventnet.mfw.Starter")
				.directory(home.resolve("bin").toFile()).redirectErrorStream(true);
		Process process = builder.start();
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			out.append(line).append('\n');
			if (line.startsWith("Server started at")) {
				Thread.sleep(1000);
				process.toHandle().destroy();
			}
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return out.toString();
	}

	private static Object value(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:file:" + home.resolve("db/passtrix") + ";MODE=PostgreSQL", "sa", "");
				Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static void change(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:file:" + home.resolve("db/passtrix") + ";MODE=PostgreSQL", "sa", "");
				Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	@BeforeAll
	static void startColdThenWarm() throws Exception {
		home = Files.createTempDirectory("passtrix-home");
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("conf"));
		for (String name : new String[] { "server.conf", "gateway.conf" }) {
			Files.copy(Path.of("server/conf", name), home.resolve("conf").resolve(name));
		}
		cold = start();
		change("INSERT INTO Ptrx_RecordedSession (STARTTIME, STATUS) VALUES (1, 'ACTIVE')");
		change("UPDATE Ptrx_Configuration SET PARAMVALUE = 'Enterprise' WHERE PARAMNAME = 'EDITION'");
		change("UPDATE Ptrx_Configuration SET PARAMVALUE = 'false' WHERE PARAMNAME = 'GATEWAYSERVICE'");
		change("INSERT INTO Ptrx_UserDetails (USERID, ROLEID, FIRSTNAME) VALUES (501, 1, 'a1'), (502, 1, 'a2')");
		warm = start();
	}

	@Test
	void coldStartMakesTheDatabaseAndWarmStartSkipsTheColdSteps() throws Exception {
		assertTrue(cold.contains("PassTrixService - COLD START"), cold);
		assertFalse(warm.contains("COLD START"), warm);
		String url = Files.readString(home.resolve("conf/webclient.conf"));
		assertTrue(url.startsWith("https://") && cold.contains("Connect to : " + url) && warm.contains("Connect to : " + url));
		assertEquals("Free", value("SELECT PARAMVALUE FROM Ptrx_Configuration WHERE PARAMNAME = 'EDITION'"));
		assertEquals(1L, value("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = 'ArchiveLogFiles'"));
		assertEquals("DEAD", value("SELECT STATUS FROM Ptrx_RecordedSession"));
		assertTrue(cold.contains("Services stopped") && warm.contains("Services stopped"));
	}

	@Test
	void aChangedEditionGivesTheRolesOfTheFreeEdition() throws Exception {
		assertEquals(2L, value("SELECT COUNT(*) FROM Ptrx_UserDetails WHERE ROLEID = 1"));
		assertEquals(5L, value("SELECT ROLEID FROM Ptrx_UserDetails WHERE USERID = 502"));
		assertEquals(0L, value("SELECT COUNT(*) FROM Ptrx_RoleFeatures WHERE FEATURENAME = 'Analytics'"));
	}

	@Test
	void theGatewayStartsWithItsFixedPropertiesOrIsSkipped() {
		String started = cold.substring(cold.indexOf("Gateway started with"));
		for (String property : new String[] { "console=true", "ssh=true", "logHttpHeader=false", "httpCookie=false", "tmpdir=../file_copy_temp_dir", "port=8283" }) {
			assertTrue(started.contains(property), started);
		}
		assertTrue(home.resolve("file_copy_temp_dir").toFile().isDirectory());
		assertTrue(warm.contains("Gateway service is disabled by the user") && !warm.contains("Gateway started with"), warm);
	}

	@Test
	void aStackTraceHidesTheProductKey() throws Exception {
		String key = PMPAPI.getPMPKey();
		String trace = PassTrixService.stackTraceToString(new IllegalStateException("cannot open " + key));
		assertFalse(trace.contains(key));
		assertTrue(trace.startsWith("cannot open *********\n"));
	}
}
