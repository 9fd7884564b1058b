/*
 * Saves a user group from a form post. It either renames and redescribes an existing group by id,
 * or creates a new group whose name is not yet taken. Creation also updates the AD sync record for
 * the name and, for an MSP organization in the current thread, replicates the group to the client
 * side.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPReplicator;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.ADSyncDetails;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AddUserGroup extends DefaultViewController implements WebConstants
{
	/**
	 * No view model is prepared; this controller only handles events.
	 */
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
   }
  private static Logger log = Logger.getLogger(AddUserGroup.class.getName());
  public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)throws Exception
  {
  String sysName = request.getParameter("group");
  boolean isSuccess = true;
  String sysDesc = request.getParameter("desc");
  // Counts existing groups with this exact name; a non-zero count blocks creation.
  int rowCount = PersistenceHandler.getRowCount("Ptrx_UserGroup","GROUPNAME", sysName);
  // The edit path applies the new name and description to GROUPID, which must be numeric.
  boolean isEdit = "edit".equals( request.getParameter("operation"));
  if (isEdit)
  {
  String sysId = request.getParameter("GROUPID");
  Long userGroupId = new Long(sysId);
  
  PersistenceHandler.updateUserGroup(sysName,sysDesc,userGroupId);
 return WebViewAPI.sendResponse(request,response,isSuccess,I18NUserUtil.getMsg("java.EditResourceGroup.Group__sysName__has",sysName),null);
  }
 else
 {
   // A missing group parameter produces the No group added failure.
   if (sysName != null)
   {
      if(rowCount == 0)
      {
         Long groupId=PersistenceHandler.addUserGroup(sysName,sysDesc);
          ADSyncDetails.updateUserGroupId(sysName);
         if(MSPUtil.isMSPEnabled && MSPUtil.isMSPOrgInThread()){
			MSPReplicator.getInstance().replicateAddUserGroupsInClient(sysName, sysDesc, null);
		}
      
				// Write the new group id and name as plain text
				response.setHeader("Content-Type","text/plain");
				// The body is the new id, a newline, then the name, for example "5\nOps" for group
				// 5 named Ops.
				PrintWriter writer = response.getWriter();				
				writer.print(groupId);
				writer.print("\n");
				writer.print(sysName);
				writer.close();
	        
        return WebViewAPI.sendResponse(request,response,isSuccess,I18NUserUtil.getMsg("java.AddUserGroup.Group__sysName_has_been",sysName),null);
     }
     else
     {
       return WebViewAPI.sendResponse(request,response,false,I18NUserUtil.getMsg("java.AddUserGroup.Group__sysName_already_exists",sysName),null);
      }
    }
     else
     {
    return WebViewAPI.sendResponse(request,response,false,I18NUserUtil.getMsg("java.AddUserGroup.No_Group_added"),null);
     }
    }
    }
}
