/*
 * Deletes a user-defined account detail entry for the logged-in user after checking that the
 * user's password storage allows it. Users whose storage type is neither PassKey nor OwnKeyStore
 * must already have an UNPACK attribute in their session. Without it the attempt is audited as
 * forbidden and a failure response is sent. The deletion itself goes to
 * PersistenceHandler.deleteUDFAccDetails with the account id, posted DUMMYID values and user id.
 * Its boolean result picks the response status and message.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UDFAccDetailsDeleteAccount extends Action {

    private static final Logger out = Logger.getLogger(UDFAccDetailsDeleteAccount.class.getName());

    /**
     *
     * @param mapping ActionMapping instance
     * @param form ActionForm instance
     * @param request HttpServletRequest instance
     * @param response HttpServletResponse instance
     * @return an ActionForward instance
     * @throws java.lang.Exception if an error occurs
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	Long userId = PersistenceHandler.getUserId(request);
    	String unpack = PersistenceHandler.getStorageType(userId);
    	// Both named storage types skip the session check entirely; any other type, including
    	// null, requires UNPACK in the session.
    	if(!"PassKey".equals(unpack) && !"OwnKeyStore".equals(unpack)){
    		if(request.getSession().getAttribute("UNPACK") == null){
    			PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), request.getUserPrincipal().getName(), ClientUtil.getRemoteHost(request), AuditConstants.accessForbidden,I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"));
        		return WebViewAPI.sendResponse(request, response, false,I18NUserUtil.getMsg("java.ResourceUserSharedController.User_does_not_have_permission"), null);
    		}
    	}
        String accountId = request.getParameter("UDFACCOUNTID");
        String[] dummyid = AuthorizationUtil.getParameterValues(request,"DUMMYID");
        // A missing or non-numeric UDFACCOUNTID makes new Long throw before any deletion is
        // attempted.
        boolean status = PersistenceHandler.deleteUDFAccDetails(new Long(accountId), dummyid, userId);
        if(status){
            request.setAttribute("message",I18NUserUtil.getMsg("java.UDFAccDetailsDeleteAccount.Sucessfully_deleted"));
        }else{
            request.setAttribute("message",I18NUserUtil.getMsg("java.UDFAccDetailsDeleteAccount.Failed_to_delete_the_details"));
        }
        // On success the response uses a different message key than the one just stored in the
        // request attribute. On failure the stored attribute text is sent.
        return WebViewAPI.sendResponse(request, response, status,status ? I18NUserUtil.getMsg("java.DeleteAccountAction.Accounts_deleted_successfully") : (String) request.getAttribute("message"), null);
    }
}
