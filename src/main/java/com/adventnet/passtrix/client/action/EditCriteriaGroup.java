/*
 * Saves edits to a criteria-based resource group. The existing criteria and match logic are read
 * first so the audit entry can show the old and new conditions side by side. The numbered
 * condition, operator and value parameters are collected into three parallel lists. The group's
 * current members are then deleted, the group row is updated, and the new criteria are stored so
 * membership can be recalculated. Finally it records the audit entry, updates the help desk
 * retrieval flag, and replicates the edit to MSP clients when an organization is bound to the
 * thread.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPReplicator;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.NestedGroupUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class EditCriteriaGroup extends DefaultViewController implements WebConstants 
{
	private static Logger log = Logger.getLogger(EditCriteriaGroup.class.getName());
	public ActionForward processEvent (ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception
	{
		// GROUPID is parsed into a Long at each use, so a non-numeric value throws before any
		// change is made.
		String sysName = request.getParameter("group");
		String sysId = request.getParameter("GROUPID");
		
		//audit reason
		ArrayList<String> oldTableName 			= (ArrayList)PersistenceHandler.getCriteriaTableName(new Long(sysId));
		ArrayList<String> oldCriteria  			= (ArrayList)PersistenceHandler.getGroupCriteria(new Long(sysId));
		ArrayList<String> oldCriteriaValue 		= (ArrayList)PersistenceHandler.getCriteriaValue(new Long(sysId));
		String oldLogic 						= PersistenceHandler.getCriteriaLogic(new Long(sysId));
		ArrayList<String> oldValues             = new ArrayList<String>();
		String oldValueString 					= new String();
		String newValueString 					= new String();
		// Group id 1 is refused and logged as unauthorized access.
		if(sysId.equals("1")){
			AuthorizationUtil.unauthorizedAccessAudit(request);
			return WebViewAPI.sendResponse(request, response, false,AuditConstants.accessForbidden,null);
		}
	      	String noHelpDeskRetrievalParam = request.getParameter("NoHelpDeskRetrieval");
	        boolean noHelpDeskRetrieval = false;
	      	// Only the checkbox value "on" disables help desk retrieval.
	      	if(noHelpDeskRetrievalParam!=null && noHelpDeskRetrievalParam.equals("on")){
	      		noHelpDeskRetrieval =true;
	      	}	      	

		boolean isSuccess               = true;
		String userName                 = request.getUserPrincipal().getName();
		Long userId                     = PersistenceHandler.getUserId(request);
		String sysDesc                  = request.getParameter("desc");
		String policy                   = request.getParameter("RuleCriteria");
		String resGrpOldName            = "";
		String ipAddress 				= ClientUtil.getRemoteHost(request);
		
		// len gives how many numbered criteria rows to read, from 1 up to len.
		Long criteriaCount              = new Long (request.getParameter("len"));
		// Match logic is "and" unless andor is exactly "or".
		String logic = "and";
		String andOr = request.getParameter("andor");
		if(andOr != null && andOr.equals("or")){
	        logic = "or";
	     }
	      
		ArrayList tableName     = new ArrayList();
		ArrayList criteria     = new ArrayList();
		ArrayList criteriaValue = new ArrayList();

		// Parent is required; a top-level group (parent 0) keeps level 0, otherwise the level
		// comes from the parent.
		long parent = new Long(request.getParameter("Parent")).longValue();
		long level = 0;
		if(parent!=0)
		level = NestedGroupUtils.getParentLevel(parent);
		String newCriteriaString = null;
		ArrayList<String> newValues = new ArrayList<String>();
		for (int i=1; i<=criteriaCount.intValue();i++)
		{
			String condition = request.getParameter("condition_"+i);
			String operatorStr =  request.getParameter("operator_"+i);
			String value = request.getParameter("valuefield_"+i);
			operatorStr = PMPUtils.isValidOperatorValue(operatorStr);
			// Rows with no value or no condition, or with CHOOSE in any case, are skipped, so the
			// three lists stay aligned index by index.
			if ( (condition != null && !"CHOOSE".equals(condition.toUpperCase()) && value != null ))
			{
				tableName.add(condition);
				criteria.add(operatorStr);
				// For COLUMN_LONG conditions a non-numeric value is stored as an empty string.
				if((condition.startsWith("Ptrx_Resource@COLUMN_LONG"))||(condition.startsWith("Ptrx_Account@COLUMN_LONG")))
				{
					if(!MSPUtil.isNumeric(value)){
						value="";
					}
				}
				criteriaValue.add(value);
				// The audit text keeps only the part after '@'; condition "T@C" with operator "op"
				// and value "v" becomes "C op v".
				newCriteriaString = condition.substring(condition.indexOf("@")+1, condition.length())+" "+operatorStr +" "+ value;
				newValues.add(newCriteriaString);
			}
		}
		
		// The old lists are read as parallel lists of equal length and formatted the same way as
		// the new rows.
		for(int index=0 ; index<oldTableName.size() ; index++){
			String columnName = oldTableName.get(index);
			columnName = columnName.substring(columnName.indexOf("@")+1,columnName.length());
			String oldCriteriaString = columnName +" "+ oldCriteria.get(index) + " "+oldCriteriaValue.get(index);
			oldValues.add(oldCriteriaString);
		}
		
		// Any stored logic other than "and" (ignoring case) is reported as match-any.
		if("and".equalsIgnoreCase(oldLogic))
		{
			oldValueString = I18NUtil.getMsg("java.criteria_group.match_all")+ " "+oldValues.toString();
		}
		else
		{
			oldValueString = I18NUtil.getMsg("java.criteria_group.match_any")+ " "+oldValues.toString();
		}
		
		if("and".equalsIgnoreCase(logic))
		{
			newValueString = I18NUtil.getMsg("java.criteria_group.match_all")+ " "+newValues.toString();
		}
		else
		{
			newValueString = I18NUtil.getMsg("java.criteria_group.match_any")+ " "+newValues.toString();
		}
		String auditReason = I18NUtil.getMsg("java.criteria_group.criteria_changed_from_to",new String[]{oldValueString, newValueString});
		
		
		//Deleting earlier members if any. Then member list will be recalculated.
		PersistenceHandler.deleteCriteriaGroupMembers(sysId);
		// The old name is read before updateGroup overwrites it, so replication receives the name
		// the clients still hold.
		resGrpOldName = PMPUtils.getGroupName(new Long(sysId));
		PersistenceHandler.updateGroup(sysName,sysDesc,policy,new Long(sysId),parent,level);
		PersistenceHandler.addGroupByCriteria(new Long(sysId),tableName,criteria,criteriaValue,logic);

		PersistenceHandler.resourceAudit(sysName+I18NUserUtil.getMsg("java.AddGroupByCriteria._Group_Name"),I18NUtil.getMsg("java.AddAccountAction.NA"),userName,ipAddress,AuditConstants.resourceGroupModified,auditReason);
		// Replication below runs only when MSP is enabled and an organization is bound to the
		// current thread.
		HelpDeskUtil.updateResGroupHelpDeskDisable(new Long(sysId), noHelpDeskRetrieval, false, false, userName, ipAddress);
		//MSP
		if(MSPUtil.isMSPEnabled)
		  if(MSPUtil.isMSPOrgInThread())
			MSPReplicator.getInstance().editResourceGroupInClients(new Long(sysId),resGrpOldName, sysName, sysDesc, policy, userId, parent, level, true, tableName, criteria, criteriaValue, logic);
	// isSuccess is never changed, so this always reports success.
	return WebViewAPI.sendResponse(request, response, isSuccess,I18NUserUtil.getMsg("java.EditResourceGroup.Group__sysName__has",sysName),null);
	}
}
