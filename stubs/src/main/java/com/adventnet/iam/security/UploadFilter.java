/* Stand-in for the outside upload filter (no registry serves it): turns multipart/form-data into the request
   attribute MULTIPART_FORM_REQUEST (the uploaded files) while the form fields become parameters. */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class UploadFilter implements Filter {
	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String type = request.getContentType();
		ArrayList<File> temporary = new ArrayList<File>();
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
			ArrayList<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
			for (Part part : request.getParts()) {
				if (part.getSubmittedFileName() != null) {
					File file = File.createTempFile("upload", ".tmp");
					temporary.add(file);
					file.delete();
					part.write(file.getName()); // Jetty writes the name under the multipart location, the same temporary directory
					files.add(new UploadedFileItem(part.getName(), part.getSubmittedFileName(), part.getContentType(), file));
				}
			}
			request.setAttribute("MULTIPART_FORM_REQUEST", files);
		}
		try {
			chain.doFilter(req, res);
		} finally {
			for (File file : temporary) {
				file.delete();
			}
		}
	}
}
