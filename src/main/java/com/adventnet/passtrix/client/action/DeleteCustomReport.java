/*
 * Deletes custom reports whose ids arrive as CRVIEWID parameters. The ids go to
 * CustomReportUtils.deleteCustomReport together with the login user and the caller's resolved
 * host. The response text is fixed English rather than a localized message.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteCustomReport extends Action{
    private static Logger log = Logger.getLogger(DeleteCustomReport.class.getName());


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String[] ids = AuthorizationUtil.getParameterValues(request, "CRVIEWID");

        // The remote IP address is read first and then passed through getRemoteHost, and the
        // result is what the delete receives as the host.
        String ipAddress = ClientUtil.getRemoteIPAddress(request);
        ipAddress = ClientUtil.getRemoteHost(ipAddress);
        String loginUser = request.getUserPrincipal().getName();

        // An absent or empty id list skips the delete yet still returns the success response.
        if (ids != null && ids.length != 0) {

            try {
                CustomReportUtils.deleteCustomReport(ids, loginUser, ipAddress);
            } catch (Exception e) {
                e.printStackTrace();
                return WebViewAPI.sendResponse(request, response, false, "Custom Report could not be deleted.", null);
            }
        }

        return WebViewAPI.sendResponse(request, response, true, "Custom Report deleted successfully.", null);
    }

}
