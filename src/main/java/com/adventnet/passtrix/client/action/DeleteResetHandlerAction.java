/*
 * Deletes the password reset handlers named by PLUGINID parameters through
 * PasswordResetUtil.deleteResetHandler, passing the login user and remote host.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.remote.utils.PasswordResetUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteResetHandlerAction extends Action {

	private static Logger log = Logger.getLogger(DeleteResetHandlerAction.class.getName());


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String[] ids = AuthorizationUtil.getParameterValues(request, "PLUGINID");

        String ipAddress = ClientUtil.getRemoteHost(request);

        String loginUser = request.getUserPrincipal().getName();

        // A null or empty selection skips the delete.
        if (ids != null && ids.length != 0) {
        	PasswordResetUtil.deleteResetHandler(ids, loginUser, ipAddress);
        }

        // The same localized success message is returned whether or not anything was deleted, and
        // no result from deleteResetHandler is read.
        return WebViewAPI.sendResponse(request, response, true, I18NUserUtil.getMsg("java.DeleteResetHandlerAction.ResetHandler_deleted_successfully"), null);
    }

}
