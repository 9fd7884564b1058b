/*
 * Draws a custom report into an iText PDF document from the request parameters VIEWNAME,
 * REPORTNAME and SUBMODULENAME. It adds a summary page, then a page headed by the report title and
 * the custom view's stored description. The expiry, compliance and integrity submodules first get
 * a chart view and then the report view itself, both included through PDFUtil. The inventory
 * submodule instead gets, for each resource in the view, a details table and then per-account
 * tables of who may view, modify or manage the account. The table, cell and spacing helpers and
 * the fonts and colours used here are inherited from ReportUtil.
 */
package com.adventnet.passtrix.client.util;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.util.web.ViewRequest;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.pdf.PDFThemeExt;
import com.adventnet.passtrix.client.pdf.PMPPDFTheme;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class CustomPdfUtil extends ReportUtil {

	/**
	 * Packed RGB value 0xFBFBFB, with red, green and blue each at 251, giving a near-white grey.
	 */
	public static Color lightgrey = new Color (16514043); //FBFBFB

	public CustomPdfUtil() {   }


	/**
	 * Everything is written straight into document. SUBMODULENAME must be present, because a
	 * missing parameter throws NullPointerException at the first equals call.
	 */
	public Object getCustomReportPdf(ServletContext sc, ViewContext vc, Object commandView, Document document, PdfWriter writer, PDFTheme theme, String includeview, HttpServletRequest request) throws Exception {
		String viewName = request.getParameter("VIEWNAME");
		String reportName = request.getParameter("REPORTNAME");
		String subModuleName = request.getParameter("SUBMODULENAME");		
		// VIEWNAME is mapped to the custom report view id, and that id's stored description is
		// printed under the title.
		Long crViewId = CustomReportUtils.getCRViewID(viewName);
		String crViewDesc = CustomReportUtils.getCRViewDesc(crViewId);		
		
		// SUMMARY PAGE //
		PMPPDFTheme summaryTheme = new PMPPDFTheme();
		// The summary page comes first, and newPage puts the title table on a page of its own.
		summaryTheme.addSummaryPage(document,reportName);
		// PAGE 1
		document.newPage();
		// Two columns weighted 60 to 40 by setWidths. Every cell spans both, so each cell forms
		// one full-width row.
		Table table = getTable (2,100,0.0f,3.0f,0.0f,Color.WHITE);
		int widths[] = {60,40};
		table.setWidths(widths);
		
		Cell titleCell = getCell (new Phrase(reportName,titleText),Color.WHITE,borderLight,0.0f,0);
		titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		titleCell.setColspan(2);
		table.addCell(titleCell);		
		Cell infoCell 	 = getCell(new Phrase(crViewDesc,contentSmallText),Color.WHITE,borderLight,0.0f,0); //NoI18N
		infoCell.setColspan(2);
		infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(infoCell);

		// The two cells holding a single space add blank rows that set the heading apart from what
		// follows.
		infoCell 	 = getCell(new Phrase(" ",contentSmallText),Color.WHITE,borderLight,0.0f,0); 
		infoCell.setColspan(2);
		infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(infoCell);

		infoCell 	 = getCell(new Phrase(" ",contentSmallText),Color.WHITE,borderLight,0.0f,0); 
		infoCell.setColspan(2);
		infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(infoCell);		
		
		document.add(table);
		String params ="";
		String chartViewName = "";
		ViewContext cvc = null;
		
		// Picks the chart view for the three chart submodules. For any other submodule
		// chartViewName stays empty and is not used.
		if(subModuleName.equals("Password Expiry")) {
			chartViewName ="CustomExpiryChart";
		}
		else if(subModuleName.equals("Password Compliance")){
			chartViewName ="CustomCompilanceChart";
		}
		else if(subModuleName.equals("Password Integrity")){
			chartViewName ="CustomIntegrityChart";
		}
		
		// The chart view gets VIEWNAME=<viewName> as its request parameters, and a page break
		// follows it.
		if(subModuleName.equals("Password Expiry") || subModuleName.equals("Password Compliance") || subModuleName.equals("Password Integrity")){
			params = "VIEWNAME="+viewName;
			//NoI18N
			ViewRequest vr = new ViewRequest(request,params);
			cvc = PDFUtil.getViewCtx(vr,chartViewName);
			PDFUtil.includeView(sc,cvc,commandView,document,writer,theme,includeview, true);
			document.newPage();
			
		}
		// Only Password Inventory takes this branch. The three chart submodules fall to the else
		// below, so their report view follows the chart.
		if (subModuleName.equals("Password Inventory")) {
			table = getTable (2,100,0.0f,3.0f,0.0f,Color.WHITE);
			table.setWidths(widths);
			
			infoCell = getCell (new Phrase(I18NUserUtil.getMsg("jsp.reports.PasswordDistribution.Report_providing_the_list_of"),contentSmallText),Color.WHITE,borderLight,0.0f,0); //No I18N
			infoCell.setColspan(2);
			infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(infoCell);

			infoCell 	 = getCell(new Phrase(" ",contentSmallText),Color.WHITE,borderLight,0.0f,0); //No I18N
			infoCell.setColspan(2);
			infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(infoCell);

			infoCell 	 = getCell(new Phrase(" ",contentSmallText),Color.WHITE,borderLight,0.0f,0); //No I18N
			infoCell.setColspan(2);
			infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(infoCell);
			
			document.add(table);
			
			// One block is drawn per resource id in the custom view. An empty list leaves only the
			// heading table.
			ArrayList resourceId = CustomReportUtils.getCustomReportResourceIds(viewName);
			String val 	= null; 
			for(int i=0, resourceIdSize=resourceId.size(); i<resourceIdSize; i++) {
				// Three columns weighted 40, 10 and 50 hold the label, the colon and the value of
				// each detail row.
				table = getTable (3,100,0.0f,3.0f,0.5f,border);
				int resource[] ={40,10,50};
				table.setWidths(resource);
				ArrayList resourceDetails = PMPUtils.getResourceDetails((Long)resourceId.get(i));
				val =" "+PersistenceHandler.getResourceName((Long)resourceId.get(i));
				// The resource icon is loaded from SERVER_HOME for each resource, scaled to 90
				// percent and shifted down 3 points next to the name.
				Image img = Image.getInstance(PDFThemeExt.SERVER_HOME + "/resource.gif");
				img.scalePercent(90f);//No I18N
				Phrase ph = new Phrase();
				ph.add(new Chunk(img,0,-3));
				ph.add(new Chunk(val));
				titleCell = getCell(ph,titlebg,borderLight,0.5f,1);
				titleCell.setVerticalAlignment (Element.ALIGN_TOP);
				titleCell.setColspan(3);
				table.addCell(titleCell);

				// Each detail row is a label, a colon and a value. Apart from the owner, values
				// come from resourceDetails at fixed positions: 4 for Description, 1 for DNS name,
				// 5 for password policy, 2 for department and 3 for location.
				infoCell = getCell(new Phrase(I18NUserUtil.getMsg("java.ReportUtil.Owner"),contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(":",contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				val = PMPUtils.getResourceOwner(((Long)resourceId.get(i)).longValue());
				infoCell = getCell(new Phrase(val,contentMidText),graphbg,borderLight,0.5f,1);
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(I18NUserUtil.getMsg("java.ReportUtil.Description"),contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(":",contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				val = (String)resourceDetails.get(4);
				infoCell = getCell(new Phrase(val,contentMidText),graphbg,borderLight,0.5f,1);
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(I18NUserUtil.getMsg("java.ReportUtil.DNS_Name"),contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(":",contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				val = (String)resourceDetails.get(1);
				infoCell = getCell(new Phrase(val,contentMidText),graphbg,borderLight,0.5f,1);
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(I18NUserUtil.getMsg("java.ReportUtil.Password_Policy"),contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(":",contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				val = (String)resourceDetails.get(5);
				infoCell = getCell(new Phrase(val,contentMidText),graphbg,borderLight,0.5f,1);
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(I18NUserUtil.getMsg("java.ReportUtil.Department"),contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(":",contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				val = (String)resourceDetails.get(2);
				infoCell = getCell(new Phrase(val,contentMidText),graphbg,borderLight,0.5f,1);
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(I18NUserUtil.getMsg("java.ReportUtil.Location"),contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				infoCell = getCell(new Phrase(":",contentMidText),graphbg,borderLight,0.5f,1);//No I18N
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);

				val = (String)resourceDetails.get(3);
				infoCell = getCell(new Phrase(val,contentMidText),graphbg,borderLight,0.5f,1);
				infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
				table.addCell(infoCell);
				document.add(table);

				// These addSpace calls separate the resource table from its account blocks.
				addSpace (document,100,1,1.0f,0.5f,border);
				addSpace (document,96,1,1.0f,0.0f,border);
				addSpace (document,96,1,1.0f,0.0f,border);

				// Accounts are listed for this resource within the view. Each account's title is
				// the resource name and the account name joined by " - ".
				ArrayList accountId = CustomReportUtils.getCustomReportResAccountIds(viewName,((Long)resourceId.get(i)));
				for(int j=0, accountIdSize=accountId.size(); j<accountIdSize; j++) {
					table = getTable (3,100,0.0f,3.0f,0.5f,border);
					int account[] = {40,10,50};
					table.setWidths(account);

					val =PersistenceHandler.getResourceName((Long)resourceId.get(i));
					val =val+" - "+PMPUtils.getAccountName((Long)accountId.get(j)); 
					infoCell = getCell(new Phrase(val,titleText),titlebg,borderLight,0.5f,1);
					infoCell.setVerticalAlignment (Element.ALIGN_TOP);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					
					document.add(table);
					addSpace (document,96,1,1.0f,0.5f,border);
					
					// Shared users are grouped by access level. An empty hash leaves all three
					// lists at the "no users available" message and their counts at 0.
					java.util.Hashtable sharedUsersHash = PMPReportUtils.getAccountSharedUserIdsWithAccess((Long)accountId.get(j));
					java.util.Hashtable accountSharedUsersHash = PMPReportUtils.getAccessBasedSharedUsersHash(sharedUsersHash);	
					
					String viewUsers = I18NUserUtil.getMsg("java.PMPReportUtils.No_users_available");              
					String viewModifyUsers = I18NUserUtil.getMsg("java.PMPReportUtils.No_users_available");      
					String manageUsers = I18NUserUtil.getMsg("java.PMPReportUtils.No_users_available");         
					int viewUsersSize=0;
					int viewModifyUsersSize=0;
					int manageUsersSize =0;
					int accountSharedUsersHashSize =accountSharedUsersHash.size();	
					// A non-empty hash must hold all six keys, because each Integer size is
					// unboxed with intValue and a missing one throws NullPointerException.
					if(accountSharedUsersHashSize != 0 ) {
						viewUsers =(String)accountSharedUsersHash.get("VIEWUSERS");			
						viewModifyUsers =(String)accountSharedUsersHash.get("VIEWMODIFYUSERS");		
						manageUsers =(String)accountSharedUsersHash.get("MANAGEUSERS");							
						viewUsersSize = ((Integer) accountSharedUsersHash.get("VIEWUSERSSIZE")).intValue();
						viewModifyUsersSize = ((Integer) accountSharedUsersHash.get("VIEWMODIFYUSERSSIZE")).intValue();
						manageUsersSize = ((Integer) accountSharedUsersHash.get("MANAGEUSERSSIZE")).intValue();
					}
					
					// The heading is the localized label followed by the count, so three view-only
					// users give the label followed by 3.
					val =I18NUserUtil.getMsg("java.ReportUtil._Users_with_view_only")+viewUsersSize;
					img = Image.getInstance(PDFThemeExt.SERVER_HOME + "/change_pass_disabled.gif");//No I18N
					img.scalePercent(90f);
					ph = new Phrase();
					ph.add(new Chunk(img,0,-3));
					ph.add(new Chunk(val,contentWarText));
					// These tables pass 85 where the resource and account title tables pass 100.
					// The heading and list tables for the other two access levels do the same.
					table = getTable (3,85,0.0f,3.0f,0.0f,border);
					infoCell = getCell(ph,Color.WHITE,borderLight,0.0f,0);
					infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					document.add(table);
					
					table = getTable (3,85,0.0f,3.0f,0.0f,border);
					infoCell = getCell(new Phrase(viewUsers,contentMidText),Color.WHITE,borderLight,0.0f,0);
					infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);

					infoCell = getCell(new Phrase(" ",contentMidText),Color.WHITE,borderLight,0.0f,0); //No I18N
					infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					document.add(table);
					// Only the view-only block is followed by a gap here. The modify block follows
					// it directly, and the manage block follows the modify block directly.
					addSpace (document,96,1,1.0f,0.0f,border);

					val =I18NUserUtil.getMsg("java.ReportUtil._Users_with_modify_permission")+viewModifyUsersSize;
					img = Image.getInstance(PDFThemeExt.SERVER_HOME + "/change_password.gif");//No I18N
					img.scalePercent(90f);
					ph = new Phrase();
					ph.add(new Chunk(img,0,-3));
					ph.add(new Chunk(val,contentWarText));

					table = getTable (3,85,0.0f,3.0f,0.0f,border);
					infoCell = getCell(ph,Color.WHITE,borderLight,0.0f,0);
					infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					document.add(table);
					
					table = getTable (3,85,0.0f,3.0f,0.0f,border);
					infoCell = getCell(new Phrase(viewModifyUsers,contentMidText),Color.WHITE,borderLight,0.0f,0);
					infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);

					infoCell = getCell(new Phrase(" ",contentMidText),Color.WHITE,borderLight,0.0f,0); //No I18N
					infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					document.add(table);

					val =I18NUserUtil.getMsg("java.ReportUtil._Users_with_manage_permission")+manageUsersSize;
					// The manage heading reuses the icon from the modify heading.
					img = Image.getInstance(PDFThemeExt.SERVER_HOME + "/change_password.gif");//No I18N
					img.scalePercent(90f);
					ph = new Phrase();
					ph.add(new Chunk(img,0,-3));
					ph.add(new Chunk(val,contentWarText));

					table = getTable (3,85,0.0f,3.0f,0.0f,border);
					infoCell = getCell(ph,Color.WHITE,borderLight,0.0f,0);
					infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					document.add(table);
					
					table = getTable (3,85,0.0f,3.0f,0.0f,border);
					infoCell = getCell(new Phrase(manageUsers,contentMidText),Color.WHITE,borderLight,0.0f,0);
					infoCell.setVerticalAlignment (Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					infoCell = getCell(new Phrase(" ",contentMidText),Color.WHITE,borderLight,0.0f,0); // No I18N
					infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					infoCell.setColspan(3);
					table.addCell(infoCell);
					document.add(table);
					// These gaps close each account block.
					addSpace (document,100,1,1.0f,0.5f,border);
					addSpace (document,100,1,1.0f,0.0f,border);		
					addSpace (document,100,1,1.0f,0.0f,border);										
				}				
				// Twelve addSpace calls end each resource block, after all of its accounts.
				addSpace (document,100,1,1.0f,0.0f,border);		
				addSpace (document,100,1,1.0f,0.0f,border);
				addSpace (document,100,1,1.0f,0.0f,border);
				addSpace (document,100,1,1.0f,0.0f,border);		
				addSpace (document,100,1,1.0f,0.0f,border);
				addSpace (document,100,1,1.0f,0.0f,border);
				addSpace (document,100,1,1.0f,0.0f,border);
				addSpace (document,100,1,1.0f,0.0f,border);										
				addSpace (document,100,1,1.0f,0.0f,border);
				addSpace (document,100,1,1.0f,0.0f,border);
				addSpace (document,100,1,1.0f,0.0f,border);										
				addSpace (document,100,1,1.0f,0.0f,border);										
				
			}
		}
		else {
			// An empty parameter string is passed here, unlike the VIEWNAME parameters given to
			// the chart request above.
			ViewRequest vr = new ViewRequest(request,"");
			
			cvc = PDFUtil.getViewCtx(vr,viewName);
			// For the three chart submodules the view named "Xls" plus viewName replaces the one
			// named by VIEWNAME. Any other submodule includes viewName itself.
			if(subModuleName.equals("Password Expiry") || subModuleName.equals("Password Inventory") ||
				subModuleName.equals("Password Integrity") || subModuleName.equals("Password Compliance")) {
				cvc = PDFUtil.getViewCtx(vr,"Xls" + viewName);
			}
			PDFUtil.includeView(sc,cvc,commandView,document,writer,theme,includeview, true);
			// The page break after the included view ends the report body.
			document.newPage();
		}
		// The caller gets only a newline chunk, since the report content has already been added to
		// document.
		return new Chunk("\n");	
	}	
}
