/*
 * Deletes custom CLI commands chosen by their cmd_id request parameters. Each id is parsed to a
 * Long, and its command name is collected for the audit text. A query on Ptrx_Command_Sequence
 * then looks up sequence rows that refer to any of those commands, and the Ptrx_Commands rows are
 * deleted only if that result lacks the sequence table. After a delete it writes a resource audit
 * entry under the current user's credentials and sets a localized message. Any exception is logged
 * at INFO and its message returned with a false status.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.CLICommandsUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteCmdAction extends Action {

	private static Logger log = Logger.getLogger(DeleteCmdAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// isSuccess stays false until the delete below completes, and the sequence check reads it
		// while it is still false.
		boolean isSuccess = false;
		String message = "";

		try {		
			String[] cmdIdArr = AuthorizationUtil.getParameterValues(request, "cmd_id");
			StringBuilder cmdName = new StringBuilder();
				// With no cmd_id parameters nothing is queried, and the response carries false
				// with an empty message.
				if(cmdIdArr !=null){
				int count = cmdIdArr.length;
				Long[] cmdId = new Long[count];
				for (int i = 0; i < count; i++) {

					// A non-numeric id throws NumberFormatException here, which the catch below
					// turns into a failure, so no command is deleted if any id is bad.
					Long id = Long.parseLong(cmdIdArr[i]);
					cmdId[i] = id;
					// Names are joined with a trailing space. For example, ids 5 and 7 named "ls"
					// and "df" give "ls df ", which serves both as the audited resource name and
					// as the start of the audit reason.
					cmdName.append(CLICommandsUtil.getCmdName(id)+" ");
				}

				SelectQuery query= new SelectQueryImpl(Table.getTable("Ptrx_Command_Sequence"));
				query.addSelectColumn(Column.getColumn("Ptrx_Command_Sequence", "SEQ_ID"));
				// A single IN criteria covers all selected ids, so one command found in a sequence
				// affects the whole batch.
				query.setCriteria(new Criteria(Column.getColumn("Ptrx_Command_Sequence", "CMD_ID"), cmdId, QueryConstants.IN));		
				DataObject dataObject = PersistenceHandler.persistence.get(query);
				boolean doDelete=true;
				// When the result contains the Ptrx_Command_Sequence table, isSuccess is still
				// false at this point. doDelete therefore turns false, none of the commands are
				// deleted, and the response is false with an empty message.
				if(dataObject.containsTable("Ptrx_Command_Sequence")){
					if(isSuccess==false){
						doDelete=false;
					}
				}				
				if(doDelete){
					// One delete removes every selected command by CMD_ID.
					PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_Commands", "CMD_ID"), cmdId, QueryConstants.IN));
					isSuccess = true;
					message= I18NUserUtil.getMsg("java.CustomCli.cmdSet.delete", "Command");
					PersistenceHandler.resourceAudit(cmdName.toString(), PMPUtils.getAccountName(AuthUtil.getUserCredential().getAccountId()), 
							AuthUtil.getUserCredential().getLoginName(), ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName()), AuditConstants.commandDeleted, cmdName.toString()+" " 
									+ I18NUtil.getMsg("java.CustomCli.cmdSet.delete", new String[] {"Command(s)" }));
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
