/*
 * Handles a bulk delete of custom reports from a view. It reads the report view ids from the
 * CRVIEWID request parameters and turns away any caller without the QueryReport feature role.
 * Otherwise it hands the ids and the caller's host to CustomReportUtils.bulkDeleteReports. The
 * boolean result of that call picks a localized success or failure message, which
 * WebViewAPI.sendResponse writes back with the matching status.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DeleteBulkReports  extends DefaultViewController implements WebConstants {

    private static Logger log = Logger.getLogger(DeleteBulkReports.class.getName());

    /**
     * This method will process the event that are gone to the target view
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

        boolean isSuccess = true;
        String[] crViewIds = AuthorizationUtil.getParameterValues(request, "CRVIEWID");
        String loginUserName = request.getUserPrincipal().getName();
        String viewName = viewCtx.getModel().getViewName();
        String ipAddress = ClientUtil.getRemoteHost(request);
        String message = "";
        // The role check runs before anything is deleted. A caller without the QueryReport role
        // leaves an access-forbidden user audit entry and a severe log line naming the view, and
        // gets a failure response while the reports stay untouched.
        if(!request.isUserInRole(Roles.FeatureRole.get("QueryReport").roleName)){
            PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUserName, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"));
            log.log(Level.SEVERE, "Access to the view " + viewName + " has been forbidden");
            return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access"), null);
        }
        // The ids go to the bulk delete without further checks here. The returned flag alone
        // decides the outcome: false gives the localized failure message with status false, and
        // true falls through to the success message.
        isSuccess = CustomReportUtils.bulkDeleteReports(crViewIds, ipAddress);

        if(!isSuccess){ 
            message = I18NUserUtil.getMsg("java.DeleteBulkReports.Failed");
            return WebViewAPI.sendResponse(request, response, false, message, null);         
        }
        message = I18NUserUtil.getMsg("java.DeleteBulkReports.success");
        return WebViewAPI.sendResponse(request, response, true, message, null);

    }
}
