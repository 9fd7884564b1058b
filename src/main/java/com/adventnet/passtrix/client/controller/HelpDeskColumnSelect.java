/*
 * Saves which columns of one help-desk application are enabled, and switches that application's
 * column filter on or off. processEvent turns the comma-separated column ids from the request into
 * a list. It sets IS_ENABLED true on the app's Ptrx_HelpDeskAppColumns rows whose ids are in that
 * list and false on all the app's other rows. It then compares the filter state read before the
 * change with the requested state, enables or disables the filter, and writes one audit entry. The
 * outcome returns as a success flag plus a localized message, and any exception becomes the error
 * message.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class HelpDeskColumnSelect extends DefaultViewController implements WebConstants 
{
	private static Logger logger = Logger.getLogger(HelpDeskColumnSelect.class.getName());

	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String eventType) throws Exception 
	{
		String message  	   			= "";
		boolean isSuccess 	   			= true;

		try 
		{
			String appName 							=	request.getParameter("appName");
			Long appId         						=	HelpDeskUtil.getHelpDeskAppId(appName);
			// Read before anything is written, so the comparison further down sees the state as it
			// was before this request.
			boolean isHelpDeskColumnFilterOld		=	HelpDeskUtil.isHelpDeskColumnFilterEnabled(appName);
			String loginUser   						=	request.getUserPrincipal().getName();
			String ipAddress   						=	ClientUtil.getRemoteHost(request);
			String selectedColumnIds 				=	request.getParameter("selectedColumnIds"); //No I18N
			String isSelected    					=	request.getParameter("isSelectiveColumns"); //No I18N

			boolean isHelpDeskColumnFilterNew = false;
			// Only the value "true", after trimming, turns the filter on; a missing parameter or
			// any other value means off.
			if(isSelected !=null && isSelected.trim().equals("true"))
			{
				isHelpDeskColumnFilterNew = true;
			}

			ArrayList<Long> selectedColumnIdList = new ArrayList<Long>();
			String columnid = "";
			// A missing selectedColumnIds makes the tokenizer constructor throw a
			// NullPointerException, so the request ends in the catch block as a failure.
			StringTokenizer stoken = new StringTokenizer(selectedColumnIds, ",");
			while (stoken.hasMoreTokens()) 
			{
				columnid = stoken.nextToken();
				// Each token that passes MSPUtil.isValid is parsed with Long.valueOf; a token that
				// is not a number throws NumberFormatException, which the catch block turns into
				// the error message.
				if (MSPUtil.isValid(columnid)) 
				{
					selectedColumnIdList.add(Long.valueOf(columnid));
				}
			}
			Long[] columnIdArray = selectedColumnIdList.toArray(new Long[0]);

			Criteria crit 	 	  =   new Criteria(new Column("Ptrx_HelpDeskAppColumns", "APP_ID"), appId, QueryConstants.EQUAL); //No I18N
			// IN and NOT_IN over the same id array, both restricted to the same APP_ID, split the
			// app's rows into two disjoint sets, so each row of the app gets an explicit
			// IS_ENABLED value below.
			Criteria columnIdCri  =   crit.and(new Criteria(new Column("Ptrx_HelpDeskAppColumns", "APPCOLUMN_ID"), columnIdArray, QueryConstants.IN)); //No I18N
			Criteria otherColumnCri = crit.and(new Criteria(new Column("Ptrx_HelpDeskAppColumns", "APPCOLUMN_ID"), columnIdArray, QueryConstants.NOT_IN)); //No I18N

			DataObject columnDo  = PersistenceHandler.getObjects("Ptrx_HelpDeskAppColumns", columnIdCri); //No I18N
			if (columnDo != null && columnDo.containsTable("Ptrx_HelpDeskAppColumns")) //No I18N
			{
				Iterator<Row> columnRowItr = columnDo.getRows("Ptrx_HelpDeskAppColumns"); //No I18N
				while (columnRowItr.hasNext()) 
				{
					Row row = columnRowItr.next();
					row.set("IS_ENABLED", true); //No I18N
					columnDo.updateRow(row);
				}
				PersistenceHandler.update(columnDo);
			}

			DataObject otherColumnDo  = PersistenceHandler.getObjects("Ptrx_HelpDeskAppColumns", otherColumnCri); //No I18N
			if (otherColumnDo != null && otherColumnDo.containsTable("Ptrx_HelpDeskAppColumns")) //No I18N
			{
				Iterator<Row> columnRowItr = otherColumnDo.getRows("Ptrx_HelpDeskAppColumns"); //No I18N
				while (columnRowItr.hasNext()) 
				{
					Row row = columnRowItr.next();
					row.set("IS_ENABLED", false); //No I18N
					otherColumnDo.updateRow(row);
				}
				PersistenceHandler.update(otherColumnDo);
			}

			message    =  I18NUtil.getMsg("java.SelectiveHelpDeskColumn.updated_successfully"); //No I18N  
			String reason = "";
			// Off to on enables the filter and on to off disables it; both other cases, on to on
			// and off to off, are audited as a modification.
			if((!isHelpDeskColumnFilterOld) && (isHelpDeskColumnFilterNew) )
			{
			   reason = "java.HelpDeskUtil.Reason.ColumnFilter_enabled"; //No I18N  
			   HelpDeskUtil.enableColumnFilter(appName);
			}
			else if((isHelpDeskColumnFilterOld) && (!isHelpDeskColumnFilterNew) )
			{
				HelpDeskUtil.disableColumnFilter(appName);
			    reason = "java.HelpDeskUtil.Reason.ColumnFilter_disabled"; //No I18N  
			}
			else
			{
				 reason = "java.HelpDeskUtil.Reason.ColumnFilter_modified"; //No I18N  
			}
			
			// Each branch above assigns a non-empty key, so the audit entry is written whenever no
			// earlier step threw.
			if (MSPUtil.isValid(reason)) {
				     PersistenceHandler.userAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser, ipAddress, AuditConstants.helpdeskSettings,
					I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), reason, new String[]{HelpDeskUtil.getAppDisplayName(appName)}));			
			}
		} 
		catch (Exception ex) 
		{
			logger.log(Level.SEVERE, "Exception while saving selective helpdesk columns", ex);
			// The success message set earlier is replaced, so the caller sees only the failure
			// text.
			message = I18NUtil.getMsg("java.SelectiveHelpDeskColumn.Error_while_saving");//No I18N
			isSuccess = false;
		}

		return WebViewAPI.sendResponse(request, response,isSuccess, message, null);
	}
}
