/*
 * Deletes the listeners named by LISTENERID parameters through PMPUtils.deleteListeners, passing
 * the login user and remote host, and answers with a localized success message.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteListenerAction extends Action {

	private static Logger log = Logger.getLogger(DeleteListenerAction.class.getName());


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String[] ids = AuthorizationUtil.getParameterValues(request, "LISTENERID");

        String ipAddress = ClientUtil.getRemoteHost(request);

        String loginUser = request.getUserPrincipal().getName();

        // With no ids nothing is deleted, yet the same success message is still sent.
        if (ids != null && ids.length != 0) {
        	// The selected ids are logged at INFO before deletion.
        	log.log(Level.INFO, "IDS... "+Arrays.asList(ids));
        	PMPUtils.deleteListeners(ids, loginUser, ipAddress);
        }

        // Success is reported unconditionally, and no result from deleteListeners is checked here.
        return WebViewAPI.sendResponse(request, response, true, I18NUserUtil.getMsg("java.DeleteListenerAction.Listeners_deleted_successfully"), null);
    }

}
