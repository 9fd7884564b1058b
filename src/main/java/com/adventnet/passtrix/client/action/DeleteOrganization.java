/*
 * Turns each selected organization into a delete-organization approval request instead of deleting
 * it directly. The ORGANIZATIONID values are converted by
 * PMPUtils.getValidLongArrayFromStringArray. One DeleteOrganizationRequest is created per id,
 * tagged with the login user's id. The reply carries the MSP_Organization_cannot_deleted message
 * with a true flag.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.workflow.approval.RequestType;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteOrganization extends Action
{
	private final Logger out = Logger.getLogger(DeleteOrganization.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String loginUser = request.getUserPrincipal().getName();
		String ipAddress = ClientUtil.getRemoteHost(request);
		String[] organizationIdStrings = AuthorizationUtil.getParameterValues(request, "ORGANIZATIONID");
		Long[] organizationId = PMPUtils.getValidLongArrayFromStringArray(organizationIdStrings);
		// Requests are created one at a time, outside the try. An exception from createRequest
		// keeps the earlier requests and escapes execute.
		for(Long orgId : organizationId){
			new RequestType.DeleteOrganizationRequest(orgId, PersistenceHandler.getUserId(loginUser)).createRequest();
		}
		String orgNames = "";
		String message = "";
		// Only building or sending the reply can reach the catch below.
		try{
			message = I18NUserUtil.getMsg("java.GeneralTransformer.MSP_Organization_cannot_deleted");
			return WebViewAPI.sendResponse(request, response, true, message, null);
		}catch(Exception e){
			// On that path the message is the failure audit constant, and the audit gets an empty
			// organization-name string and N/A.
			message = AuditConstants.deleteOrganizationFailed;
			PersistenceHandler.organizationAudit(orgNames, loginUser, ipAddress, message, "N/A");
			e.printStackTrace();
			return WebViewAPI.sendResponse(request, response, false, message, null);
		}
	}
}
