/* Stand-in for the framework that boots the product (no registry serves it): opens the persistence, creates
   and starts the services listed in conf/server.conf, announces the start-up and serves the web application
   with embedded Jetty. */
package com.adventnet.mfw;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class Starter {
	private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());
	private static final List<Service> SERVICES = new ArrayList<Service>();
	private static Server server;
	private static String url;

	public static void main(String[] args) throws Exception {
		startServer();
		// Stops on Ctrl-C or SIGTERM before the JVM's shutdown hooks run, among them the one that closes the log handlers.
		for (String signal : new String[] { "INT", "TERM" }) {
			sun.misc.Signal.handle(new sun.misc.Signal(signal), received -> {
				shutDown();
				System.exit(0);
			});
		}
		server.join();
	}

	/** A setting: a system property of that name, else conf/server.conf (or conf/keystore.conf) under server.home. */
	public static String getSetting(Properties conf, String name, String defaultValue) {
		return System.getProperty(name, conf.getProperty(name, defaultValue));
	}

	public static synchronized Server startServer() throws Exception {
		String home = new File(System.getProperty("server.home", "..")).getCanonicalPath();
		System.setProperty("server.home", home);
		System.setProperty("server.dir", home);
		Properties conf = new Properties();
		for (String name : new String[] { "conf/server.conf", "conf/keystore.conf" }) {
			File file = new File(home, name);
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					conf.load(in);
				}
			}
		}
		new File(home, "logs").mkdirs();
		PersistenceInitializer.initialize(getSetting(conf, "db.url", "jdbc:h2:file:" + home + "/db/passtrix;MODE=PostgreSQL;AUTO_SERVER=TRUE"), conf);
		for (String name : getSetting(conf, "services", "").split(",")) {
			if (!name.isBlank()) {
				Service service = (Service) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
				service.create(null);
				service.start();
				SERVICES.add(service);
			}
		}
		Messenger.publish("startupNotification", "started");
		if (!Boolean.getBoolean("ignore.scheduler")) {
			Scheduler.start(Long.parseLong(getSetting(conf, "scheduler.interval", "2")));
		}
		server = new Server();
		File keystore = new File(home, getSetting(conf, "keystore.file", "conf/server.keystore"));
		boolean https = Boolean.parseBoolean(getSetting(conf, "webserver.https", "true")) && keystore.isFile();
		ServerConnector connector;
		if (https) {
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(keystore.getPath());
			ssl.setKeyStorePassword(getSetting(conf, "keystore.password", ""));
			connector = new ServerConnector(server, ssl);
		} else {
			connector = new ServerConnector(server);
		}
		connector.setPort(Integer.parseInt(getSetting(conf, "webserver.port", "7272")));
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext(new File(home, getSetting(conf, "webapp.dir", "../src/main/webapp")).getPath(), "/");
		webapp.setParentLoaderPriority(true);
		webapp.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
		webapp.setInitParameter("org.eclipse.jetty.servlet.Default.welcomeServlets", "true");
		webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		webapp.addBean(new ServletContextHandler.Initializer(webapp, new JettyJasperInitializer()));
		server.setHandler(webapp);
		server.start();
		url = (https ? "https" : "http") + "://localhost:" + connector.getLocalPort() + "/";
		LOGGER.info("Server started at " + url);
		System.out.println("Server started at " + url);
		return server;
	}

	public static int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void openWebClient() {
		LOGGER.info("Open the web client at " + System.getProperty("clientURL", url));
	}

	public static synchronized void shutDown() {
		List<Service> running = new ArrayList<Service>(SERVICES);
		Collections.reverse(running);
		for (Service service : running) {
			try {
				service.stop();
				service.destroy();
			} catch (Exception e) {
				LOGGER.warning("Stopping " + service.getClass().getName() + " failed: " + e);
			}
		}
		SERVICES.clear();
		Scheduler.stop();
		System.out.println("Services stopped");
		try {
			if (server != null) {
				server.stop();
			}
		} catch (Exception e) {
			LOGGER.warning("Stopping the web server failed: " + e);
		}
	}
}
