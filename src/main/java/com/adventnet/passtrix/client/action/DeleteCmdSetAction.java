/*
 * Deletes CLI command sets named by the setId request parameters. Each id becomes a Long, and its
 * set name is added to a space-separated list. CLICommandsUtil.deleteCmdSets does the deletion and
 * returns a JSON object whose status and message go straight into the response. A resource audit
 * entry is written only when that status is true, and any exception is logged and reported as a
 * failure carrying its message.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.CLICommandsUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DeleteCmdSetAction extends Action {

	private static Logger log = Logger.getLogger(DeleteCmdSetAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isSuccess = false;
		String message = "";

		try {		
			String[] setIdString = AuthorizationUtil.getParameterValues(request, "setId");
			Long[] setIds = new Long[setIdString.length];
			StringBuilder cmdSetName = new StringBuilder();
			for(int i=0;i<setIdString.length;i++)
			{
				 // A non-numeric id throws here, before any set is deleted, and ends in the catch
				 // with a false status.
				 setIds[i] = new Long(setIdString[i]);
				 cmdSetName.append(CLICommandsUtil.getSetName(setIds[i])+" ");
			}
			if(setIdString !=null){
				JSONObject json = CLICommandsUtil.deleteCmdSets(setIds);
				// The JSON must carry a boolean "status" and a "message". A missing key makes
				// org.json throw, and the request then fails through the catch.
				isSuccess = json.getBoolean("status");
				message = (String) json.get("message");
				if(isSuccess){
					// The audit uses the logged-in credential's account name, login name and
					// resolved host, with the collected set names as both resource and reason
					// prefix.
					PersistenceHandler.resourceAudit(cmdSetName.toString(), PMPUtils.getAccountName(AuthUtil.getUserCredential().getAccountId()), 
							AuthUtil.getUserCredential().getLoginName(), ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName()), AuditConstants.commandSetDeleted, cmdSetName.toString()+" " 
									+ I18NUtil.getMsg("java.CustomCli.cmdSet.delete", new String[] {"Command Set(s)" }));
				}
			}			
		} catch (Exception e) {
			log.log(Level.INFO, e.getMessage(), e);
			isSuccess = false;
			message = e.getMessage();
		}
		return WebViewAPI.sendResponse(request, response, isSuccess, message, null);		
	}

}
