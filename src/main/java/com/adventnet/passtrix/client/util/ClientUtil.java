package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.PersistenceInitializer;
import java.util.Date;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.adventnet.passtrix.PersistenceHandler;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the web client.
 */
public class ClientUtil {

	/** Whether the pattern is found in the input (a null input has nothing to find). */
	public static boolean validateInput(String pattern, String input) {
		return input != null && java.util.regex.Pattern.compile(pattern).matcher(input).find();
	}

	/** The HTML tags that entered text may hold; any other tag is harmful. */
	private static final java.util.regex.Pattern TAG = java.util.regex.Pattern.compile("<\\s*/?\\s*([a-zA-Z][a-zA-Z0-9]*)");
	private static final java.util.List<String> WHITE_LIST_TAGS = java.util.Arrays.asList("b", "i", "u", "br", "p", "em", "strong");

	/** Script that entered text must never hold: script URLs, event handlers, style expressions. */
	private static final java.util.regex.Pattern BLACK_LIST = java.util.regex.Pattern.compile(
			"(?i)(javascript\\s*:|vbscript\\s*:|data\\s*:\\s*text/html|\\bon[a-z]+\\s*=|expression\\s*\\(|&#)");

	/** Whether the text holds an HTML tag outside the white list (a harmful content error). */
	public static boolean isWhiteListed(String text) {
		java.util.regex.Matcher matcher = TAG.matcher(text);
		while (matcher.find()) {
			if (!WHITE_LIST_TAGS.contains(matcher.group(1).toLowerCase(java.util.Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/** Whether the text holds script of the black list (a harmful content error). */
	public static boolean isBlackListed(String text) {
		return BLACK_LIST.matcher(text).find();
	}


	/** A LIKE pattern's backslashes and underscores escaped (with a backslash), so that they match themselves. */
	public static String escapeSpecialCharacters(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("_", "\\_");
	}

	/** The text with its HTML special characters encoded, and nothing else. */
	public static String encodeToHtmlAlone(String text) {
		return IAMEncoder.encodeHTML(text);
	}

	/** How many times the character occurs in the text. */
	public static int noOfOccurance(String text, char character) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == character) {
				count++;
			}
		}
		return count;
	}

	/** The IP address the request came from. */
	public static String getRemoteIPAddress(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * Mails the message to the addresses through the SMTP server of the settings mail.smtp.host and mail.smtp.port,
	 * from fromAddress or, when null, the setting mail.from.
	 */
	public static void sendMail(String[] toAddress, String subject, String message, String fromAddress, String contentType) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", PersistenceInitializer.getConfigurationValue("mail.smtp.host")));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", PersistenceInitializer.getConfigurationValue("mail.smtp.port")));
		MimeMessage mail = new MimeMessage(Session.getInstance(props));
		mail.setFrom(new InternetAddress(fromAddress != null ? fromAddress : System.getProperty("mail.from", PersistenceInitializer.getConfigurationValue("mail.from"))));
		for (String to : toAddress) {
			mail.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		}
		mail.setSubject(subject, "UTF-8");
		mail.setContent(message, contentType);
		mail.setSentDate(new Date());
		Transport.send(mail);
	}

	public static boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

	/** The web server's keystore password in conf/server.conf is kept encrypted (ENC:...) once the server has started. */
	public static boolean isKeystorePassEncrypted = String.valueOf(PersistenceInitializer.getConfigurationValue("keystore.password")).startsWith("ENC:");

	public static boolean isMSSQLSlave = false;

	/** This server is the secondary of a high-availability pair (ha.role=secondary in conf/server.conf). */
	public static boolean isSlave() {
		return "secondary".equalsIgnoreCase(PersistenceInitializer.getConfigurationValue("ha.role"));
	}

	/** Records that the server is starting and whether it is the MS SQL Server secondary. */
	public static void serverStatus() throws Exception {
		isMSSQLSlave = PersistenceHandler.isMSSQL && isSlave();
		PMPUtils.updateConfiguration("SERVER_STATUS", "STARTING");
	}

	public static String getServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static String getServerPort() {
		return System.getProperty("webserver.port", PersistenceInitializer.getConfigurationValue("webserver.port"));
	}

	/** The default preferences of users who have not set their own: rows per page of the list views. */
	public static void setUserPerf() throws Exception {
		if (PMPUtils.getConfiguration("USER_PREF_ROWS_PER_PAGE") == null) {
			PMPUtils.updateConfiguration("USER_PREF_ROWS_PER_PAGE", "25");
		}
	}

	public static void setPMPInstalledTime() throws Exception {
		PMPUtils.updateConfiguration("INSTALLED_TIME", String.valueOf(System.currentTimeMillis()));
	}

	/** The address the request came from. */
	public static String getRemoteHost(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/** The host name as recorded in audits; a host that is unknown is recorded as such. */
	public static String getRemoteHost(String hostName) {
		return hostName == null || hostName.isEmpty() ? "unknown" : hostName;
	}
}
