/*
 * Saves the resource custom field settings posted in a request and rebuilds the views that show
 * those fields. processEvent calls addResAdditionalFields, which runs the update steps in a fixed
 * order and returns a localized message. Success is judged by comparing that message with the
 * failure message. Only on success, with MSP enabled and an MSP organization in the thread, is the
 * change replicated to client organizations. deleteACTableColumns applies the column cleanup to a
 * view and to each of its personalized views.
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

public class ResourceCFController extends DefaultViewController implements WebConstants{
	private static Logger log = Logger.getLogger(ResourceCFController.class.getName());

	@Override
	public ActionForward processEvent(final ViewContext viewCtx, final HttpServletRequest request, final HttpServletResponse response, final String eventType) throws Exception {
		final String message = addResAdditionalFields(request);
		// Success is known only by text: any message other than the failure message counts as
		// success.
		final boolean isSuccess = !message.equals(I18NUserUtil.getMsg("java.ResourceCFController.AddResAdditionalFields_Failure_Message"));
		if(isSuccess && MSPUtil.isMSPEnabled && MSPUtil.isMSPOrgInThread()) {
			MSPReplicator.getInstance().configureResAdditionalFieldsInClientOrgs(request);
		}
		return WebViewAPI.sendResponse(request, response, isSuccess, message, null);
	}
	
	public static String addResAdditionalFields(HttpServletRequest request) throws Exception{
		try {
		
	
			// The order matters: old label maps and view columns are removed before the custom
			// field table is updated and the new columns are added.
			UserDefinedFields.deleteLabelMapsAdditionalResourceFileFields();
			//Update the UDF tables
			UserDefinedFields.updateCustomFieldTable("Ptrx_ResCustAtri", request, false, true);
	
			String criteriaResourceViewName = MSPUtil.getViewName("CriteriaResourceFilter");
			String groupPasswordsViewName = MSPUtil.getViewName("GroupPasswords");
			
			//delete the previous custom field columns from all views
	   		UserDefinedFields.deleteResourceUDFColumnsFromAllViews();
	   		
	   		//Add the new custom fields, after that updation
	   		UserDefinedFields.addNewResourceUDFColumnsForAllViews(request);
	   		
	   		//Delete AC table columns for CriteriaResourceFilter and GroupPasswords and their personalized views
	   		deleteACTableColumns(criteriaResourceViewName);
			// Both base views are cleaned the same way, each with its personalized copies.
			deleteACTableColumns(groupPasswordsViewName);
	   		
	   		CustomReportUtils.addResCustomFieldForCR();
	   		UserDefinedFields.disableResAddnlFileFields();
	   		// The cache is cleared last, so cached data reflects all the changes above.
	   		PMPUtils.clearCacheRepository();
	
			return I18NUserUtil.getMsg("java.UserDefinedFields.Custom_Fields_for_viewType_has", I18NUserUtil.getMsg(".index.Resources"));
		}catch (final Exception ex) {
			log.log(Level.SEVERE, " Exception occured while adding Resource Additional Fields.",ex);
			return I18NUserUtil.getMsg("java.ResourceCFController.AddResAdditionalFields_Failure_Message");
		}
		
	}

	/**
	 * Clears columns for the named view first, then for each personalized view listed for it.
	 */
	private static void deleteACTableColumns(final String viewName)
			throws Exception {
		UserDefinedFields.deleteACTableColumns(viewName);
		ArrayList list = UserDefinedFields.getPersViewList(viewName);
		for(int i=0;i<list.size();i++){
			final String persViewName = (String) list.get(i);
			UserDefinedFields.deleteACTableColumns(persViewName);
		}
	}
}
