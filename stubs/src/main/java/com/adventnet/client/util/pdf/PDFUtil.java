/* Stand-in for the outside web-client framework's PDF export (no registry serves it): exports a view as a PDF
   through the theme, and includes a view as a table of the rows its SQL answers (each ${NAME} bound as a
   parameter to the request parameter NAME). */
package com.adventnet.client.util.pdf;

import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.client.view.web.ViewServlet;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PDFUtil {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");
	private static final Font TITLE = new Font(Font.HELVETICA, 11, Font.BOLD);
	private static final Font TEXT = new Font(Font.HELVETICA, 8, Font.NORMAL);

	public static ViewContext getViewCtx(HttpServletRequest request, String viewName) throws Exception {
		ViewModel model = ViewServlet.getViewModel(new Persistence(), viewName);
		return model == null ? null : new ViewContext(model, request);
	}

	public static void exportView(ServletContext sc, ViewContext vc, HttpServletResponse response) throws Exception {
		response.setContentType("application/pdf");
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
		document.open();
		Object content = PDFTheme.getTheme().getViewContent(sc, vc, null, document, writer, vc.getModel().getViewName(), vc.getRequest());
		if (content instanceof Element) {
			document.add((Element) content);
		}
		document.close();
	}

	/** Adds the view's rows as a table, under the view's name when withTitle. */
	public static void includeView(ServletContext sc, ViewContext vc, Object commandView, Document document, PdfWriter writer, PDFTheme theme, String includeview, boolean withTitle) throws Exception {
		if (withTitle) {
			document.add(new Paragraph(vc.getModel().getViewName(), TITLE));
		}
		if (vc.getModel().getSqlTemplate() == null) {
			return;
		}
		List<Object> values = new ArrayList<Object>();
		Matcher m = VARIABLE.matcher(vc.getModel().getSqlTemplate());
		StringBuffer sql = new StringBuffer();
		while (m.find()) {
			values.add(vc.getRequest().getParameter(m.group(1)));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		try (Connection con = PersistenceInitializer.getConnection(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				int columns = rs.getMetaData().getColumnCount();
				PdfPTable table = new PdfPTable(columns);
				table.setWidthPercentage(100);
				table.setHeaderRows(1);
				for (int i = 1; i <= columns; i++) {
					table.addCell(new Phrase(rs.getMetaData().getColumnLabel(i), TITLE));
				}
				while (rs.next()) {
					for (int i = 1; i <= columns; i++) {
						table.addCell(new Phrase(rs.getObject(i) == null ? "" : String.valueOf(rs.getObject(i)), TEXT));
					}
				}
				document.add(table);
			}
		}
	}
}
