/* Stand-in for the outside web-client framework's PDF theme (no registry serves it): lays out an exported view;
   the theme in use is the class that the setting pdf.theme (conf/server.conf) names. */
package com.adventnet.client.view.pdf;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.PersistenceInitializer;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class PDFTheme {
	public static PDFTheme getTheme() throws Exception {
		String name = PersistenceInitializer.getConfigurationValue("pdf.theme");
		return name == null ? new PDFTheme() : (PDFTheme) Class.forName(name).getDeclaredConstructor().newInstance();
	}

	/** Lays out the view in the document; answers an element to add after it, or null. */
	public Object getViewContent(ServletContext sc, ViewContext vc, Object commandView, Document document, PdfWriter writer, String includeview, HttpServletRequest request) throws Exception {
		PDFUtil.includeView(sc, vc, commandView, document, writer, this, includeview, true);
		return null;
	}
}
