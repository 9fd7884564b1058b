/*
 * Extends the product's PDF theme for custom reports. getViewContent sends the view
 * CustomReportPDF to CustomPdfUtil and passes this theme along with the document and writer. Every
 * other view falls back to the parent theme's rendering. addSummaryPage writes the report's
 * opening lines.
 */
package com.adventnet.passtrix.client.pdf;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.util.CustomPdfUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import java.util.Date;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The product's PDF theme: the view CustomReportPDF exports the custom report that VIEWNAME, REPORTNAME and
 * SUBMODULENAME name.
 */
public class PMPPDFTheme extends PDFThemeExt {

	public Object getViewContent(ServletContext sc, ViewContext vc, Object commandView, Document document, PdfWriter writer, String includeview, HttpServletRequest request) throws Exception {
		// The check is on the view name only, so any other view keeps the framework's rendering
		// unchanged.
		if ("CustomReportPDF".equals(vc.getModel().getViewName())) {
			return new CustomPdfUtil().getCustomReportPdf(sc, vc, commandView, document, writer, this, includeview, request);
		}
		return super.getViewContent(sc, vc, commandView, document, writer, includeview, request);
	}

	/** The first page: the report's name, and who generated it when. */
	public void addSummaryPage(Document document, String reportName) throws DocumentException {
		// Title line: the report name in bold 18-point Helvetica.
		document.add(new Paragraph(reportName, new Font(Font.HELVETICA, 18, Font.BOLD)));
		// Both the signed-in user's login name and the current time are filled into the message
		// key, so the line shows who exported the report and when.
		document.add(new Paragraph(I18NUserUtil.getMsg("java.PMPPDFTheme.Generated_by", AuthUtil.getUserCredential().getLoginName(), new Date()), new Font(Font.HELVETICA, 10)));
	}
}
