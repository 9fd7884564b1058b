/*
 * Enables and disables user logins in one request. Ids in ActiveUsers are enabled, and ids in
 * DisabledUsers are disabled. Each change goes through UserUtils.updateUserStatus, and every
 * status change except the first enabling of a user with no status row is audited with the acting
 * user and client address. An exception stops the remaining ids and returns the error message, but
 * changes made before it are not undone here.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.UserUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class UserStatusAction extends DefaultViewController implements
		WebConstants {
			
	private static Logger logger = Logger.getLogger(UserStatusAction.class
			.getName());
	
	public ActionForward processEvent(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws Exception {
		
		boolean isSuccess = true;
		
		String[] activeUsers = AuthorizationUtil.getParameterValues(request, "ActiveUsers");
		String[] disabledUsers = AuthorizationUtil.getParameterValues(request, "DisabledUsers");
		String loginUser = request.getUserPrincipal().getName();
		Long loggedInUserId = PersistenceHandler.getUserId(request);
		String ipAddress = ClientUtil.getRemoteHost(request);
		// The error text is the default and is replaced only after both passes finish without an
		// exception.
		String message = I18NUserUtil.getMsg("java.ChangeUserStatus.error_occurred");
		
		try{
			String userIdStr = null;
			Long userId = new Long(0);
			// Active users keyed by user id string, used to skip users who are already active.
			HashMap<String, LinkedHashMap> activeUsersMap = UserUtils.getUsersDetails("ACTIVE",false);
			if(activeUsers != null){
				
				int enabledUsersSize = activeUsers.length;
				
				for(int i=0; i<enabledUsersSize; i++){
					userIdStr = activeUsers[i];
					// A non-numeric id makes parseLong throw, which is caught below and ends the
					// whole batch.
					userId = Long.parseLong(userIdStr);
					// A user with no Ptrx_UserStatus row gets one created as enabled, and no audit
					// entry is written for that case.
					if(!UserUtils.isEntryAvailable(userIdStr, "Ptrx_UserStatus", "USERID")){
						//Add the entry
						UserUtils.updateUserStatus(userId, true, loggedInUserId);
						
					}else if(!activeUsersMap.containsKey(userIdStr)){
						// 1 - enabling the user by updating the entry in the table
						// 2 - getting the userName and doing audit
						
						String userName = PMPUtils.getUserName(userId);
						UserUtils.updateUserStatus(userId, true, loggedInUserId);
						// Auditing happens only when an existing, inactive user is actually
						// enabled.
						PersistenceHandler.userAudit(userName, loginUser, ipAddress, AuditConstants.userLoginEnabled);
						
					}
				}
			}
			
			if(disabledUsers != null){
			
				activeUsersMap = UserUtils.getUsersDetails("ACTIVE",true);
				
				int disabledUsersSize = disabledUsers.length;
				
				for(int i=0; i<disabledUsersSize; i++){
					
					userIdStr = disabledUsers[i];
					// Only ids found in the freshly loaded active map are disabled and audited;
					// unknown or already inactive ids are skipped.
					if(activeUsersMap.containsKey(userIdStr)){
						userId = Long.parseLong(userIdStr);
						String userName = PMPUtils.getUserName(userId);
						UserUtils.updateUserStatus(userId, false, loggedInUserId);
						PersistenceHandler.userAudit(userName, loginUser, ipAddress, AuditConstants.userLoginDisabled);
					}
				}
			}
			isSuccess = true;
			message = I18NUserUtil.getMsg("java.ChangeUserStatus.success.message");
		}catch(Exception ex){
			// The trace goes to standard error as well as to the logger.
			ex.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while updating status for the users",
					ex);
			message = I18NUserUtil.getMsg("java.ChangeUserStatus.error_occurred");
			isSuccess = false;
		}
		

		return WebViewAPI.sendResponse(request, response, isSuccess,
				message, null);
	}
}
