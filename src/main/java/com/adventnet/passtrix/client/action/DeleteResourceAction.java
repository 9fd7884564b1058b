/*
 * Removes resources by first deleting all their accounts in one call and then each Ptrx_Resource
 * row. Each resource that is actually removed is audited. The account delete gates the rest: if it
 * fails, no resource row is touched and the reply carries the error message.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteResourceAction extends Action {
	
    private static Logger log = Logger.getLogger(DeleteResourceAction.class.getName()); 
    
	/**
	 * Deletes the resources named by RESOURCEID with their accounts, audits each, and answers through
	 * WebViewAPI.sendResponse, so the null forward tells Struts not to forward anywhere.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		String[] ids = AuthorizationUtil.getParameterValues(request, "RESOURCEID");
		// The remote IP is read and then resolved to a host string for the audits.
		String ipAddress = ClientUtil.getRemoteHost(ClientUtil.getRemoteIPAddress(request));
		String loginUser = request.getUserPrincipal().getName();
		if (ids == null || ids.length == 0) {
			return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.DeleteResourceAction.No_resource_selected"), null);
		}
		// getAccountIds maps every selected resource to its account ids at once, so the accounts
		// of all resources go before any resource row.
		boolean isSuccess = PersistenceHandler.deleteAccounts(PersistenceHandler.getAccountIds(ids), loginUser, ipAddress);
		// isSuccess is fixed by the account delete, so the loop handles either every id or none.
		// For ids [3, 7] with a failed account delete, neither resource is deleted.
		for (int i = 0; isSuccess && i < ids.length; i++) {
			// trim allows whitespace around an id, while a non-numeric value throws
			// NumberFormatException out of execute.
			Long resourceId = Long.valueOf(ids[i].trim());
			// The name is fetched before the row is deleted so the audit can name it.
			String resourceName = PersistenceHandler.getResourceName(resourceId);
			// An audit entry is written only when the delete removed at least one row.
			if (PersistenceHandler.delete(new Criteria(new Column("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL)) > 0) {
				PersistenceHandler.resourceAudit(resourceName, "N/A", loginUser, ipAddress, AuditConstants.resourceDeleted);
			}
		}
		return WebViewAPI.sendResponse(request, response, isSuccess, I18NUserUtil.getMsg(isSuccess ? "java.DeleteResourceAction.Resources_Deleted_Successfully"
				: "java.DeleteResourceAction.Error_in_Deleting_Resources"), null);

	}

}
