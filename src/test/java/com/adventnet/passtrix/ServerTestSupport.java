package com.adventnet.passtrix;

import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Starts the server once, in-process on a free port over HTTP with an in-memory database, and talks to it. */
public abstract class ServerTestSupport {
	private static boolean started;

	protected static synchronized void startServer() throws Exception {
		if (!started) {
			System.setProperty("server.home", "server");
			System.setProperty("db.url", "jdbc:h2:mem:passtrix;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
			System.setProperty("webserver.port", "0");
			System.setProperty("webserver.https", "false");
			Starter.startServer();
			started = true;
		}
	}

	protected ServerTestSupport() {
		try {
			startServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The status code and body of a response. */
	public static class Answer {
		public final int status;
		public final String body;
		public final byte[] bytes;

		Answer(int status, byte[] bytes) {
			this.status = status;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}
	}

	/** Posts the form fields (name, value, name, value ...) as the given login. */
	protected static Answer postAs(String login, String password, String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return send(path, login, password, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	protected static Answer post(String path, String... fields) throws Exception {
		return postAs("admin", "admin", path, fields);
	}

	/** Posts multipart/form-data: the fields as text, the files (field name to file) as uploads. */
	protected static Answer upload(String path, String login, String password, Map<String, Path> files, String... fields) throws Exception {
		String boundary = "----passtrix" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, Path> file : files.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
					+ file.getValue().getFileName() + "\"\r\nContent-Type: " + typeOf(file.getValue()) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(Files.readAllBytes(file.getValue()));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(path, login, password, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** The type a browser sends with a file: the one its name implies, else application/octet-stream. */
	private static String typeOf(Path file) {
		String type = java.net.URLConnection.guessContentTypeFromName(file.getFileName().toString());
		return type == null ? "application/octet-stream" : type;
	}

	private static Answer send(String path, String login, String password, String type, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + Starter.getPort() + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", type);
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		return new Answer(status, in == null ? new byte[0] : in.readAllBytes());
	}

	/** The rows a query answers, each a map of upper-case column name to value. */
	protected static List<Map<String, Object>> query(String sql, Object... values) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection con = PersistenceInitializer.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** Runs an insert, update or delete; an insert answers its generated key, if any. */
	protected static Long execute(String sql, Object... values) throws Exception {
		try (Connection con = PersistenceInitializer.getConnection(); PreparedStatement ps = con.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				Object key = keys.next() ? keys.getObject(1) : null;
				return key instanceof Number ? ((Number) key).longValue() : null;
			}
		}
	}
}
