/*
 * Handles a request to schedule, change or cancel the encrypted HTML export of one group's
 * passwords, and audits the result. processEvent first checks the export role and whether the user
 * can manage the group. For schedule type Never it deletes the group's existing schedule.
 * Otherwise it replaces that schedule: it removes the old one, builds a schedule context from the
 * request, starts it with task input for the group, stores the passphrase and destination through
 * PMPOfflineUtils, and writes the display name, user mapping and audit records. Schedules are
 * found by the name Export_HTML_Group_ followed by the group id, and deleteSchedule and
 * isScheduleAvailable both depend on that name.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.NestedGroupUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ScheduleContext;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPOfflineUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ExportGroupPasswords extends DefaultViewController implements WebConstants {
	private static Logger log = Logger.getLogger(ExportGroupPasswords.class.getName());

	/**
	 * Every path ends in a sendResponse message. Errors inside the try block are caught, the
	 * group's schedule is deleted, and a date-not-specified message is returned. A missing or
	 * non-numeric GROUPID fails earlier, at new Long(groupId) in the access check, and that
	 * exception goes back to the caller.
	 */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)
    throws Exception 
	{
        if(!request.isUserInRole(Roles.FeatureRole.get("ExportPassword_EncrytedHTML").roleName)) {
    		return WebViewAPI.sendResponse(request, response, true,I18NUserUtil.getMsg("java.role.unauthorized_msg"), null);
        }
		String message = I18NUserUtil.getMsg("java.ScheduleReport.Schedule_added_successfully");
       String groupId = request.getParameter("GROUPID");
       String passPhrase = request.getParameter("PASSPHRASE");
       String destinationDir = request.getParameter("DEST_DIR");
       String fileCount = request.getParameter("FILES_COUNT");
       String user =  request.getUserPrincipal().getName();
       long userId = PersistenceHandler.getUserId(request);
       String ipAddress = ClientUtil.getRemoteHost(request);
		// A denied request is recorded in the user audit and logged at SEVERE before the
		// not-allowed message is returned.
		if (!NestedGroupUtils.isGroupManageable(userId, new Long(groupId))) {
			PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), user, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"));
			log.log(Level.SEVERE, I18NUserUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden") + " : ExportGroupPasswords");
		    return WebViewAPI.sendResponse(request, response, true, I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access"), null);
		}
        ScheduleUtil util = new ScheduleUtil();
        ScheduleContext scheduleContext = null;
        try{

			String startMin = request.getParameter("startTimeM");
			String startHr = request.getParameter("startTimeH");
			String schName = "Group_"+groupId;
			String scheduleType = request.getParameter("scheduleType");
			String onceNow = request.getParameter("once_now");
			String onceLater = request.getParameter("once_later");

			// A one-time run set for later must be in the future. The date and the hour:minute
			// time are turned into millis, and if the current time is equal to or after them, the
			// request is rejected before any existing schedule is touched.
			if( ("Once".equals(scheduleType)) && (onceLater != null) && ("later".equals(onceLater)) ) {
				
				String tdate = request.getParameter("onceStartDate");
				String tTime = startHr+":"+startMin;
				long milliSecs = util.getTimeInMillis(tdate, tTime);
				Calendar tNow = Calendar.getInstance();
				tNow.setTime(new Date());
				Calendar tLater = Calendar.getInstance();
				tLater.setTime(new Date(milliSecs));	
			
				if( tNow.compareTo(tLater) >= 0 ) {
					message = I18NUserUtil.getMsg("java.PasswordRotationController.Specified_schedule_time_is_less");
					return WebViewAPI.sendResponse(request, response, true, message, null);
				}
			}

			// For Never, the instance id, audit display name and user name are looked up before
			// deleteSchedule removes the schedule; a group with no schedule just gets the success
			// message.
			if( "Never".equals(scheduleType) ) {					
				message = I18NUserUtil.getMsg("java.PasswordRotationController.Schedule_updated_successfully");
				if(isScheduleAvailable(Long.parseLong(groupId))) {
					String scheduleName = "Export_HTML_"+schName;
					Long instanceId = ScheduleUtil.getTaskInstanceId(scheduleName);
					String resAuditName = ViewScheduleDetails.getResAuditSchDisplayName(instanceId);
					String userName = PMPUtils.getUserAuditName(userId);					
					deleteSchedule(groupId);
					PersistenceHandler.resourceAudit(resAuditName, I18NUtil.getMsg("java.AddAccountAction.NA"),userName, ipAddress,AuditConstants.scheduleDeleted);				
				}
				return WebViewAPI.sendResponse(request, response, true, message, null);
			}
			// Whether a schedule existed is recorded before deletion, so the audit can report
			// modified instead of created. The old schedule is always deleted before the new one
			// starts under the same name.
			boolean isSchAvailable = isScheduleAvailable(Long.parseLong(groupId));
			deleteSchedule(groupId);
	          
			// once_now equal to now uses the no-argument context. Any other value, or no value at
			// all, builds the context from the request parameters.
			if(onceNow != null) {				
	            if(onceNow.equals("now")) {
	                scheduleContext = util.constructScheduleContext();
	            }else{
	                scheduleContext = util.constructScheduleContext(request);
	            }
	        }else{
	        	scheduleContext = util.constructScheduleContext(request);
	        }
			String scheduleName = "Export_HTML_"+schName;
	        scheduleContext.setScheduleName(scheduleName);
	        scheduleContext.setWorkFlowName("ExportGroupPasswordsWorkFlow");
	        util.setScheduleContext(scheduleContext);

         DataObject taskInput = util.getExportGroupPasswordsTaskInput(new Long(groupId),scheduleContext.getScheduleType());
         util.startSchedule(taskInput);		
		 PMPOfflineUtils.addExportHTMLSchedule(groupId,passPhrase,destinationDir,fileCount);
		 
		// The instance id is looked up by name only after startSchedule has run for that name.
		Long instanceId = ScheduleUtil.getTaskInstanceId(scheduleName);
		AuditUtils.addScheduleUserMapping(instanceId, userId, scheduleName);
		String groupName = PMPUtils.getGroupName(Long.parseLong(groupId));
		// The group named Default Group gets the owner's audit name added, for example "Default
		// Group (owner)".
		if(groupName.equals("Default Group")){
			Long ownerId= PMPUtils.getGroupOwnerID(Long.parseLong(groupId));
			String ownerName=PMPUtils.getUserAuditName(ownerId);
			groupName+=" ("+ownerName+")";
		}	
		ViewScheduleDetails.addScheduleDisplayName(instanceId,"jsp.ViewScheduleDetails.Export_passwords_for", 103 ,true,groupName,true);
		String resAudName = ViewScheduleDetails.getResAuditSchDisplayName(instanceId);
		// Uses the existence flag taken before the old schedule was deleted.
		String operationtype = isSchAvailable ? AuditConstants.scheduleModified : AuditConstants.scheduleCreated;
	    PersistenceHandler.resourceAudit(resAudName, I18NUtil.getMsg("java.AddAccountAction.NA"), user,  ipAddress,  operationtype);
			 
        }catch( Exception ex ) {
			ex.printStackTrace();
			message = I18NUserUtil.getMsg("java.ScheduleReport.Schedule_date_is_not_specified");
			// Any schedule for the group is deleted, so a failure leaves the group with no export
			// schedule, even one that existed before.
			deleteSchedule(groupId);
		}

        return WebViewAPI.sendResponse(request, response, true, message, null);
	}

	/**
	 * Finds the schedule's SCHEDULE_ID from its name, then the INSTANCE_ID in the Task_Input row,
	 * and deletes the schedule by that instance id. Only the first row of each table is read. It
	 * does nothing when no schedule has the name. groupId must be numeric.
	 */
	public void deleteSchedule(String groupId) throws Exception {

        if(isScheduleAvailable(new Long(groupId))) {

           	DataObject dataObj = PersistenceHandler.getObjects("Schedule","SCHEDULE_NAME","Export_HTML_Group_"+groupId);
           	if(dataObj.containsTable("Schedule")){

           		Row row = dataObj.getFirstRow("Schedule");
           		Long schId = (Long) row.get("SCHEDULE_ID");

           		dataObj = PersistenceHandler.getObjects("Task_Input","SCHEDULE_ID",schId);
           		row = dataObj.getFirstRow("Task_Input");
           		Long instanceId = (Long) row.get("INSTANCE_ID");
           		ScheduleUtil sutil = new ScheduleUtil();
           		sutil.deleteSchedule(instanceId.toString());
			}
		}
	}
	/**
	 * Returns true when the Schedule table holds a row with the group's export name. This name
	 * format must match the one that processEvent and deleteSchedule build.
	 */
	public static boolean isScheduleAvailable(Long groupId)throws Exception {
		boolean isScheduleAvailable = false;
		String schName = "Export_HTML_Group_" + groupId;
		DataObject schObj = PersistenceHandler.getObjects("Schedule",
				"SCHEDULE_NAME", schName);
		if (schObj.containsTable("Schedule")) {
			isScheduleAvailable = true;
		}
		return isScheduleAvailable;
	}
}
