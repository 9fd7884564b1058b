/*
 * Updates which user groups one user belongs to. It passes the user's current groups, the newly
 * selected groups and the caller's address to PMPUtils.associateUserGroup.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AssociateMultipleUserGroup extends DefaultViewController implements WebConstants {
   private static Logger logger = Logger.getLogger(AssociateMultipleUserGroup.class.getName());
   public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)throws Exception {
		
	   // Starts as failure with the generic error message, so both a false result and an exception
	   // return that message.
	   boolean isSuccess = false;
 		    String ipAddress= ClientUtil.getRemoteHost(request);
 		    String message = I18NUserUtil.getMsg("java.AssociateMultipleUserGroup.Error_in_user_groups");
 		    try{
 		        // userId must be numeric; a parse failure falls into the catch block and reports
 		        // the error.
 		        long userId = Long.parseLong(request.getParameter("userId"));
 		        // The audit name is resolved first but used only in the success message.
 		        String userName = PMPUtils.getUserAuditName(userId);
 		        String[] oldGroups = AuthorizationUtil.getParameterValues(request,"currentGroups");
 				String[] newGroups = AuthorizationUtil.getParameterValues(request, "otherGroups");
 				isSuccess = PMPUtils.associateUserGroup(userId, oldGroups, newGroups, ipAddress);
 				if(isSuccess){
 					message = I18NUserUtil.getMsg("java.AssociateMultipleUserGroup.User_is_assigned_to_the_selected_groups_successfully", userName);
 				}
 		    }catch(Exception e){
 		    	isSuccess = false;
 		    	message = I18NUserUtil.getMsg("java.AssociateMultipleUserGroup.Error_in_user_groups");
 		    	e.printStackTrace();
 		    	logger.log(Level.SEVERE,"Exception while assigning roles",e);
 		    }
 			return WebViewAPI.sendResponse(request,response,isSuccess,message,null);
	}
}
