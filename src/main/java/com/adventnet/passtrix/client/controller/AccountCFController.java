/*
 * Rebuilds the account custom fields from a submitted form and reports the outcome to the client.
 * processEvent calls addAccAdditionalFields and treats any message other than the failure message
 * as success. On success in an MSP organization it copies the configuration to client
 * organizations before sending the response.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPReplicator;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.passtrix.reports.CustomReportUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AccountCFController extends DefaultViewController implements
		WebConstants {
	private static Logger log = Logger.getLogger(AccountCFController.class
			.getName());

	public ActionForward processEvent(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws Exception {
		String message = addAccAdditionalFields(request);
		// Success is told apart only by comparing text, so the failure message must stay distinct
		// from the success message.
		boolean isSuccess = !message.equals(I18NUserUtil.getMsg("java.AccountCFController.AddAccAdditionalFields_Failure_Message"));
		// Replication runs only after a successful local update, with MSP enabled and an MSP
		// organization set on the current thread.
		if(isSuccess && MSPUtil.isMSPEnabled && MSPUtil.isMSPOrgInThread()) {
			MSPReplicator.getInstance().configureAccAdditionalFieldsInClientOrgs(request);
		}
		return WebViewAPI.sendResponse(request, response, isSuccess, message, null);
	}
	
	/**
	 * Called from {@link #processEvent(ViewContext, HttpServletRequest, HttpServletResponse, String)} to
	 * update the account additional fields and the views that show them.
	 */
	public static String addAccAdditionalFields(HttpServletRequest request) throws Exception{
		try{
			// Old label maps and view columns are cleared before the custom field table is
			// rewritten from the request and new columns are added to every view.
			UserDefinedFields.deleteLabelMapsAdditionalAccountFileFields();
			UserDefinedFields.updateCustomFieldTable("Ptrx_AccountCustomAttribute", request, false, true);
			UserDefinedFields.deleteAccountUDFColumnsFromAllViews();
			UserDefinedFields.addNewAccountUDFColumnsForAllViews(request);
			
			// Access-control table columns are removed from three password group views, each name
			// resolved through MSPUtil.getViewName.
			String groupPasswordsView =  MSPUtil.getViewName("GroupPasswords");
			String passwordGroupView =  MSPUtil.getViewName("PasswordGroupView");
			String passwordGroupKeyView =  MSPUtil.getViewName("PasswordGroupViewKey");
			deleteACTableColumns(groupPasswordsView);
			deleteACTableColumns(passwordGroupView);
			deleteACTableColumns(passwordGroupKeyView);
			
			// Custom reports get the account fields, file-type fields are disabled, and the cache
			// is cleared last.
			CustomReportUtils.addAccCustomFieldForCR();
			UserDefinedFields.disableAccAddnlFileFields();
			PMPUtils.clearCacheRepository();
			return I18NUserUtil.getMsg("java.UserDefinedFields.Custom_Fields_for_viewType_has",I18NUserUtil.getMsg(".index.User_Accounts"));
		}catch(Exception ex) {
			log.log(Level.SEVERE, " Exception occured while adding Resource Additional Fields.", ex );
		}
		return I18NUserUtil.getMsg("java.AccountCFController.AddAccAdditionalFields_Failure_Message");
	}

	/**
	 * Removes the columns from the named view, then from each personalized view that
	 * getPersViewList returns for it.
	 */
	private static void deleteACTableColumns(String viewName) throws Exception{
			UserDefinedFields.deleteACTableColumns(viewName);
			ArrayList list = UserDefinedFields.getPersViewList(viewName);
			int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
				String persViewName = (String) list.get(i);
				UserDefinedFields.deleteACTableColumns(persViewName);
		}
	}
}
