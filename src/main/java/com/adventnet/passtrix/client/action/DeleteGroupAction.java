/*
 * Deletes resource groups given by GROUPID parameters in two passes. The first pass deletes the
 * accounts of each group that has common ids and is not the Default Group, and isDeleted records
 * whether every account deletion worked. The second pass leaves the Default Group out of the id
 * list and deletes the remaining groups. When MSP is enabled with an MSP organisation in the
 * current thread, it also replicates the deletion to clients by group name. One bulk-operation
 * audit entry is written first, and the final message depends on what each pass found.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPReplicator;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteGroupAction extends Action {
	
	private static Logger log = Logger.getLogger(DeleteGroupAction.class.getName());


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String[] ids = AuthorizationUtil.getParameterValues(request, "GROUPID");

        String ipAddress = ClientUtil.getRemoteIPAddress(request);
        ipAddress = ClientUtil.getRemoteHost(ipAddress);
        String loginUser = request.getUserPrincipal().getName();
		String netResult = I18NUserUtil.getMsg("java.DeleteGroupAction.Groups_Deleted_Successfully");
		boolean isSuccess = false;
		boolean isDeleted = true;
        String type = AuditConstants.bulkResourceGroupOperationTriggered;
        String reason = I18NUserUtil.getMsg("java.reason.bulk_resource_groups_deleted");
        // The audit entry is written before any check, so it is recorded even when no ids were
        // sent.
        PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.operation.bulk_operation"), "N/A", loginUser, ipAddress, type, reason, null, null, 1);

        for( int i = 0 ; ids != null && i<ids.length;i++ ){
        	// The accounts of each group but the Default Group are deleted before the group itself.
        	// A group with no common ids counts as a success.
        	String[] commonIds = PersistenceHandler.getcommonIds(ids[i]);
        	if(commonIds.length != 0 && !"Default Group".equals(PMPUtils.getGroupName(new Long(ids[i])))){
        		String[] account_ids = PersistenceHandler.getAccountIds(commonIds);
        		isSuccess = PersistenceHandler.deleteAccounts(account_ids, loginUser, ipAddress);
        	} else {
        		isSuccess = true;
        	}
        	// isDeleted only ever goes from true to false. One failing group makes the whole
        	// response report an error, while later groups are still processed.
        	if(isSuccess == false)
        		isDeleted = false;
        }

        if (ids != null && ids.length != 0) {
            ArrayList<String> idList = new ArrayList<String>();
            int count = ids.length;
			for (int i = 0; i < count; i++) {
            	String groupName = PMPUtils.getGroupName(new Long(ids[i]));
				// The Default Group is recognised by its name, not its id. For example, selecting
				// the Default Group and a group named Sales keeps only the Sales id and switches
				// to the except-Default message.
				if(!(groupName.equals("Default Group")))
					idList.add(ids[i]);
				else
					netResult = I18NUserUtil.getMsg("java.DeleteGroupAction.Groups_deleted_Sucessfully_except_Default");
			}
			// If only the Default Group was selected, the list is empty and the message becomes
			// the not-allowed text. deleteGroup is still called, with the empty list.
			if(idList.isEmpty()){
				netResult = I18NUserUtil.getMsg("java.DeleteGroupAction.Delete_operation_is_not_allowed");
			}
			// Group names are collected before deleteGroup runs, and these names are what the MSP
			// replication passes to clients.
			ArrayList<String> resGrpNameList = MSPUtil.getResGroupNames(idList);
			PersistenceHandler.deleteGroup(idList, ipAddress, loginUser);
			if(MSPUtil.isMSPEnabled && MSPUtil.isMSPOrgInThread()){
				MSPReplicator.getInstance().deleteResourceGroupsInClients(resGrpNameList, loginUser, ipAddress);
			}
		}
		// A failed account deletion overrides any earlier message, including the except-Default
		// and not-allowed texts.
		if(isDeleted == false)
			netResult = I18NUserUtil.getMsg("java.DeleteGroupAction.Error_in_Deleting_Groups");
		return WebViewAPI.sendResponse(request, response, isDeleted, netResult, null);
	}
	
}
