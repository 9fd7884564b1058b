package com.adventnet.passtrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * The body of a posted form as a read-only data source, so that javax.mail can read it as a multipart.
 */
public class FormDataSource implements DataSource {

	private final InputStream inputStream;

	private final String contentType;

	public FormDataSource(InputStream inputStream, String contentType) {
		this.inputStream = inputStream;
		this.contentType = contentType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("A posted form cannot be written");
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return "form";
	}
}
