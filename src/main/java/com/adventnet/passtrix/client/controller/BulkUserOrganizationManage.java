/*
 * Grants organization-management privileges to a set of users in one request and optionally emails
 * one administrator about it. processEvent reads the selected user IDs, organization IDs and an
 * optional notify-admin ID from the request. For each user it adds privileges only for
 * organizations the user does not already manage, and writes one audit entry per user. If anything
 * was added and an admin ID was given, it sends that admin an HTML mail. The outcome goes back
 * through WebViewAPI.sendResponse as a success flag and a localized message.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class BulkUserOrganizationManage extends DefaultViewController implements WebConstants{
    private static Logger logger = Logger.getLogger(BulkUserOrganizationManage.class.getName());
        
    public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String eventType) throws Exception {
        
        boolean isSuccess = true;
        String resultMessage = ""; 
        try {         
            Long loginUserId = PersistenceHandler.getUserId(request);
            String loginUser = request.getUserPrincipal().getName();
            String ipAddress = ClientUtil.getRemoteHost(request);

            String[] userIds = AuthorizationUtil.getParameterValues(request, "selectedUserIds");
            String[] orgIds = AuthorizationUtil.getParameterValues(request, "AccOrgs");
            String notifyAdmin = request.getParameter("NotifyAdmin");
           
            // Stays false unless at least one user-organization pair is newly added, so no mail is
            // sent when every requested pair already existed.
            boolean notifyMail = false;
            // If either list is missing or empty, nothing is changed and no mail is sent, yet the
            // response still reports success.
            if (userIds != null && userIds.length > 0 && orgIds != null && orgIds.length > 0) 
            {
                ArrayList<Long> userIdsArray = new ArrayList<Long>();
                // Invalid or non-numeric user IDs are dropped and logged only at FINEST, so
                // ["5","x","7"] becomes [5, 7].
                for(String userId : userIds){
                    if(MSPUtil.isValid(userId)){
                          try{
                              userIdsArray.add(Long.parseLong(userId));
                          }catch(NumberFormatException nfe){
                            logger.log(Level.FINEST, nfe.getMessage());
                          }
                    }
                }
                Long orgId = null;
                Long userId=null;
                int usersCount = userIdsArray.size();
                int orgCount = orgIds.length;
                for (int i = 0; i < usersCount; i++) 
                {
                    // Reset for each user so that user's audit entry names only the organizations
                    // added for them.
                    String addedOrgs="";
                    userId = userIdsArray.get(i);
                    String uName = PMPUtils.getUserName(userId);
                    for ( int j = 0; j < orgCount; j++) 
                    {
                        // A non-numeric organization ID throws here and lands in the outer catch.
                        // Privileges already added for earlier pairs remain, but the response
                        // reports failure.
                        orgId = Long.valueOf(orgIds[j]);
                        if(!OrganizationUtil.isUserManagingOrg(userId, orgId, false)){
                            notifyMail = true;
                        OrganizationUtil.addOrgprivilegesForUser(userId, orgId,loginUserId);
                         String orgName = OrganizationUtil.getInstance().getOrgLoginUrl(orgId);                             
                         // Joins the values with " , ": adding organizations A then B gives "A ,
                         // B".
                         addedOrgs = MSPUtil.isValid(addedOrgs) ? (addedOrgs + " , "+orgName) : orgName;
                        }
                    }
                    // Users who gained nothing get no audit entry.
                    if(MSPUtil.isValid(addedOrgs)){
                        String reason = I18NUtil.getMsg("java.user.organization.Manage_Permission_Added_Reason")+ " "+addedOrgs;
                        PersistenceHandler.userAudit(uName, loginUser, ipAddress, AuditConstants.managePermissionAdded, reason);
                    }
                }
                
            }
            // The mail goes to the single admin ID from NotifyAdmin, and only when at least one
            // privilege was added for any user.
            if (notifyMail && MSPUtil.isValid(notifyAdmin)) {
                Long notifyAdminId = Long.valueOf(notifyAdmin);
                String notifyAdminEmail = PersistenceHandler.getEmail(notifyAdminId);
                String[] toAddress = {notifyAdminEmail};
                String url = PersistenceHandler.getAccessURL();
                String emailMessage = I18NUserUtil.getMsg("java.organization.Bulk_Manage_Request_Raised");                               
                // Prepends the greeting, so the body reads: greeting, <br>, request text, then the
                // access-URL link text.
                emailMessage = I18NUserUtil.getMsg("java.EditUser.Hi_uName",PMPUtils.getUserAuditName(notifyAdminId))+"<br>"+emailMessage;
                emailMessage += " " + I18NUserUtil.getMsg("java.PersistenceHandler.BRBRClick_a_hrefurl_", url,I18NUserUtil.getMsg("java.organization.Manage_Request_Mail_Accept_Reject"));
                if (toAddress != null) {
                    ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.organization.Manage_Request_Raised"), emailMessage, null,"text/html;charset=UTF-8");
                }
            }
            isSuccess = true;
            resultMessage = I18NUserUtil.getMsg("java.users_orgnManage_requestRaised_successfully");
         }catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while changing the mobile access persmission for the users",ex);
            resultMessage = I18NUserUtil.getMsg("java.users_orgnManage_Error_while_request");
            isSuccess = false;
        }
        return WebViewAPI.sendResponse(request, response,isSuccess,resultMessage,null);
    }
}
