/*
 * Supplies values for named variables in an SQL-backed audit view for one resource group.
 * getVariableValue maps AUDITTABLENAME, RECSESSIONTABLENAME, ACCID, KEY and LANGUAGEID to table
 * names, account ids, enterprise info or the user's language, and hands every other name to the
 * parent controller.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPSqlViewController;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ResGrpAuditController extends PMPSqlViewController {

	private static Logger log = Logger.getLogger(ResGrpAuditController.class
			.getName());

	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		HttpServletRequest request = viewCtx.getRequest();
		// RESGRPID is parsed before the variable name is checked, so a missing or non-numeric
		// value throws for every variable, not only ACCID.
		Long resGrpId = Long.parseLong(request.getParameter("RESGRPID"));
		String userName = request.getUserPrincipal().getName();
		Long userId = PersistenceHandler.getUserId(request);
		if(variableName != null && variableName.equals("AUDITTABLENAME")){
			return MSPUtil.getAuditTableName();
		}
		else if(variableName != null && variableName.equals("RECSESSIONTABLENAME")){
			return MSPUtil.getRecordedSessionTableName();
		}
		else if (variableName != null && variableName.equals("ACCID")) {
			String accId = null;
			
			try {
				// Joins the group's account ids into a comma list, e.g. ids 12 and 40 give 12,40;
				// with no accounts, or on any error, -1 is returned instead.
				ArrayList accIdList = PMPNotificationUtils.getResGrpAccountId(resGrpId, userId);
				int accIdSize = accIdList.size();
				if(accIdSize != 0)
				{
					for(int i=0; i<accIdSize; i++)
					{
						Long accountId = (Long)accIdList.get(i);
						if(accId == null)
						{
							accId = accountId.toString();
						}
						else
						{
							accId = accId +","+accountId.toString();
						}
					}
				}
				else
				{
					if(PersistenceHandler.isMSSQL) {
						accId = "-1";
					}
					else {
						accId = "-1";
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "-1";
			}
			return accId;
		}
		else if (variableName != null && variableName.equals("KEY")) {
			return PMPUtils.getEnterpriseInfo();
		}else if(variableName != null && variableName.equals("LANGUAGEID") ){
			return I18NUtil.getLanguageId(userName);
		}
		return super.getVariableValue(viewCtx, variableName);
	}
}
