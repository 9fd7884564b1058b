/*
 * Prepares a VNC session to a resource for the logged-in user and forwards to the VNC page, or to
 * the error page when a check fails. The resource must have a DNS name and a stored VNC password,
 * checked in that order. Only the account id -2 is accepted; any other value is audited as
 * unauthorized access. On success it collects an audit id, the request ids, the organization agent
 * key, the MSP admin flag and a new unique connect key into a map. That map is stored in the
 * session under VNCMap for the JSP to read. Every failure sets isNotSQL and an ERROR message
 * before forwarding to /SqlPasswordsError.cc.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.RecordingAutoLogonUtil;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class VNCAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map respMap = new HashMap();
        // Marks the response as not cacheable.
        response.setHeader("Cache-Control", "no-cache");
        String resourceId = request.getParameter("resourceId");
        String accountId = request.getParameter("accountId");
        String userName = AuthUtil.getUserCredential().getLoginName();
        Long userId = PersistenceHandler.getUserId(userName);
        // new Long(resourceId) throws for a missing or non-numeric resourceId, before any of the
        // checks below run.
        String dnsName = ResourceUtils.getDNSName(new Long(resourceId));
        String vncPassword = PMPUtils.getVNCPassword(resourceId);
        Long auditId;
        // Both null and empty DNS names fail; the password is checked only after this passes.
        if (dnsName == null || dnsName.equals("")) {
            Logger.getLogger(VNCAction.class.getName()).log(Level.SEVERE, "VNCAction.java -> DNS Name empty");
            request.setAttribute("isNotSQL", true);
            request.setAttribute("ERROR", I18NUserUtil.getMsg("jsp.vnc_connection_failed.dns_empty"));
            // The last argument false makes this a forward rather than a redirect, so the isNotSQL
            // and ERROR request attributes reach the error page.
            return new ActionForward("SqlEmulator", "/SqlPasswordsError.cc", false);
        }
        if (vncPassword == null || vncPassword.equals("")) {
            Logger.getLogger(VNCAction.class.getName()).log(Level.SEVERE, "VNCAction.java -> No vnc password supplied");
            request.setAttribute("isNotSQL", true);
            request.setAttribute("ERROR", I18NUserUtil.getMsg("jsp.vnc_connection_failed.password_empty"));
            return new ActionForward("SqlEmulator", "/SqlPasswordsError.cc", false);
        }

        // String comparison from the literal rejects a null accountId along with every value other
        // than -2.
        if ("-2".equals(accountId)) {

            try {
                // If obtaining the audit id, or any of the following map or session steps, throws,
                // the catch sends the "try again later" error instead of the VNC page.
                auditId = RecordingAutoLogonUtil.getAuditIdVnc(request, userId, userName, dnsName);
                respMap.put("auditId", auditId);
                // The ids are stored as the raw request strings, not parsed numbers.
                respMap.put("accountId", request.getParameter("accountId"));
                respMap.put("resourceId", request.getParameter("resourceId"));
                respMap.put("orgId", OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal()));
                respMap.put("isMSPAdmin", PMPThreadLocal.getIsMSPAdmin());
                respMap.put("PMPRDPIDENTIFIER", SessionTracker.generateUniqueRDPConnectKey());
                // Each successful request replaces any VNCMap already in the session.
                request.getSession().setAttribute("VNCMap", respMap);
                return new ActionForward("VNC", "/jsp/admin/vnc.jsp", false);
            } catch (Exception ex) {
                Logger.getLogger(VNCAction.class.getName()).log(Level.SEVERE, null, ex);
                request.setAttribute("isNotSQL", true);
                request.setAttribute("ERROR", I18NUserUtil.getMsg("jsp.vnc_connection_failed.try_again_later"));
                return new ActionForward("SqlEmulator", "/SqlPasswordsError.cc", false);
            }

        } else {
            // The rejected attempt is audited as unauthorized access before the error page is
            // shown.
            AuthorizationUtil.unauthorizedAccessAudit(request);
            Logger.getLogger(VNCAction.class.getName()).log(Level.SEVERE, "VNCAction.java -> accountid is not -2");
            request.setAttribute("isNotSQL", true);
            request.setAttribute("ERROR", I18NUserUtil.getMsg("jsp.vnc_connection_failed.account_unauthorised_access"));
            return new ActionForward("SqlEmulator", "/SqlPasswordsError.cc", false);
        }
    }
}
