/* Stand-in for the outside upload filter's file item (no registry serves it): one uploaded file, kept in a
   temporary file. */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
	private final String fieldName;
	private final String fileName;
	private final String contentType;
	private final File uploadedFile;

	public UploadedFileItem(String fieldName, String fileName, String contentType, File uploadedFile) {
		this.fieldName = fieldName;
		this.fileName = fileName;
		this.contentType = contentType;
		this.uploadedFile = uploadedFile;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRequestContentType() {
		return contentType;
	}

	public File getUploadedFile() {
		return uploadedFile;
	}

	/** True when the upload could not be kept: no readable file holds its content. */
	public boolean hasErrors() {
		return uploadedFile == null || !uploadedFile.canRead();
	}
}
