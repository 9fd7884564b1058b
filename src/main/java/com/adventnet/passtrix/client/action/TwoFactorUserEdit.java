/*
 * Regenerates the second-factor user name stored for users from a chosen pattern and letter-case
 * settings. processEvent reads the pattern, case options and scope from the request. It stops with
 * an "operation not allowed" response when no two-factor configuration is returned.
 * updateTwoFactorUserName saves the three settings as configuration, then loads either every user
 * or only the posted USERID values, each with its login row. It writes a new name into the column
 * named by the configuration's COLUMNNAME entry, audits each change and persists the batch in one
 * update. Any exception from that step is logged and turned into a failure response with an error
 * message.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * <p>
 * The Controller class which updates the two factor authentication user names.
 */

public class TwoFactorUserEdit extends DefaultViewController implements
		WebConstants {
	private static Logger logger = Logger.getLogger(TwoFactorUserEdit.class
			.getName());

	/**
	 *
	 * @param viewCtx
	 *            view context object
	 * @param request
	 *            the request object
	 * @param response
	 *            the response object
	 * @throws Exception
	 *             in case of error in processing the event
	 */
	public ActionForward processEvent(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws Exception {
		// The principal's name is the acting user recorded in every audit entry written by
		// updateTwoFactorUserName.
		String loginUser  = request.getUserPrincipal().getName();
		String ipAddress = ClientUtil.getRemoteHost(request);

		// Stays true unless updateTwoFactorUserName throws.
		boolean isSuccess = true;
		//get the two factor authentication details from Database
		Map<String,String> twoFactorAuthDetail = TwoFactorAuthUtils.getTwoFactorAuthDetail();
		// An empty detail map means no two-factor setup is configured, so the response is sent
		// before any request parameter is read or any setting changed.
		if(twoFactorAuthDetail.isEmpty()){
			return WebViewAPI.sendResponse(request, response, false,I18NUserUtil.getMsg("jsp.login.forgotgauthpassword.operation_not_allowed"),null);
		}
		// The success text is prefixed with the configuration's DISPLAYNAME2 value.
		String message = twoFactorAuthDetail.get("DISPLAYNAME2")+" "+I18NUserUtil.getMsg("jsp.admin.users.TwoFactorUserEdit.updated_success");
		// These ids only limit the update when apply_for is not "all"; in the all-users branch
		// they are passed but never read.
		String[] userIds = AuthorizationUtil.getParameterValues(request, "USERID");
		String pattern = request.getParameter("name_pattern");
		// Choosing "own_pattern" replaces the preset with the free-text pattern from the
		// ownpattern field.
		if("own_pattern".equals(pattern)){
			pattern = request.getParameter("ownpattern");
		}
		String allUser = request.getParameter("apply_for");
		String nameCase = request.getParameter("name_case");
		String domainCase = request.getParameter("domain_case");
		try {
			// Comparing from the literal means a missing apply_for falls to the selected-users
			// branch instead of throwing.
			if ("all".equals(allUser)) {
				updateTwoFactorUserName(loginUser, ipAddress, userIds,pattern,nameCase,domainCase, true,twoFactorAuthDetail);
			} else {
				updateTwoFactorUserName(loginUser, ipAddress, userIds,pattern,nameCase,domainCase, false,twoFactorAuthDetail);
			}
		} catch (Exception ex) {
			logger.log(
					Level.SEVERE,
					"Exception while updating two factor user name",
					ex);
			isSuccess = false;
			message = I18NUserUtil.getMsg("java.TwoFactorUserEdit.Error_occured_while_updating");
			
		}
		return WebViewAPI.sendResponse(request, response, isSuccess,
				message, null);
	}
	/**
	 * Method to update two factor user name based on the parameters and 
	 * also audit 
	 * @param loginUser
	 * @param ipAddress
	 * @param userIds
	 * @param pattern
	 * @param nameCase
	 * @param domainCase
	 * @param allUser
	 * @param twoFactorAuthDetail
	 * @throws Exception
	 */
	private static void updateTwoFactorUserName(String loginUser,
			String ipAddress, String[] userIds, String pattern,
			String nameCase, String domainCase, boolean allUser,Map<String,String> twoFactorAuthDetail) throws Exception {
		DataObject obj = null;
		// The target column comes from configuration, so the same code writes whichever column the
		// active two-factor setup names.
		String columnName = twoFactorAuthDetail.get("COLUMNNAME");
		// The audit reason uses the default resource bundle, not the caller's locale, so every
		// audit entry carries the same text.
		String reason = twoFactorAuthDetail.get("DISPLAYNAME3") + " "+I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),
				"jsp.admin.users.TwoFactorUserEdit.modified");
		//update the configuration details in Database
		PMPUtils.updateConfiguration("2FACTOR_USERNAME_PATTERN", pattern);
		// The pattern and both case settings are stored before the user query runs, ahead of any
		// per-user work.
		PMPUtils.updateConfiguration("2FACTOR_NAME_CASE", nameCase);
		PMPUtils.updateConfiguration("2FACTOR_DOMAIN_CASE", domainCase);

		// The all-users query has no criteria and also left-joins AaaUserTwoFactorDetails. The
		// left joins keep users that lack a matching row in the joined tables.
		if (allUser) {
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table(
					"Ptrx_UserDetails"));
			Column userDetailsColumns = new Column("Ptrx_UserDetails", "*");
			Column loginColumns = new Column("AaaLogin", "*");
			Column twoFactorColumns = new Column("AaaUserTwoFactorDetails", "*");
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(userDetailsColumns);
			colList.add(loginColumns);
			colList.add(twoFactorColumns);
			queryImpl.addSelectColumns(colList);
			Join twoFactorJoin = new Join("Ptrx_UserDetails", "AaaUserTwoFactorDetails",
					new String[] { "USERID"
					}, new String[] { "USER_ID"
					}, Join.LEFT_JOIN);
			queryImpl.addJoin(twoFactorJoin);
			
			Join loginJoin = new Join("Ptrx_UserDetails", "AaaLogin",
					new String[] { "USERID"
					}, new String[] { "USER_ID"
					}, Join.LEFT_JOIN);
			queryImpl.addJoin(loginJoin);
			obj = PersistenceHandler.persistence.get(queryImpl);
		} else {
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table(
					"Ptrx_UserDetails"));
			Column userDetailsColumns = new Column("Ptrx_UserDetails", "*");
			Column loginColumns = new Column("AaaLogin", "*");
			ArrayList<Column> colList = new ArrayList<Column>();
			colList.add(userDetailsColumns);
			colList.add(loginColumns);
			queryImpl.addSelectColumns(colList);
			Join loginJoin = new Join("Ptrx_UserDetails", "AaaLogin",
					new String[] { "USERID"
					}, new String[] { "USER_ID"
					}, Join.LEFT_JOIN);
			queryImpl.addJoin(loginJoin);
			// The IN criteria limits the load to the posted user ids, so only those users are
			// renamed and audited.
			Criteria criteria = new Criteria(new Column(
					"Ptrx_UserDetails", "USERID"), userIds,
					QueryConstants.IN);
			queryImpl.setCriteria(criteria);
			obj = PersistenceHandler.persistence.get(queryImpl);
		}

		// If the query matched no user the table is absent, and nothing is updated, audited or
		// persisted.
		if (obj.containsTable("Ptrx_UserDetails")) {
			
			Iterator<Row> it = obj.getRows("Ptrx_UserDetails");

			while (it.hasNext()) {
				Row row = it.next();
				// Looks up the AaaLogin row joined to this user row; its NAME is both the input to
				// the generated name and the subject of the audit entry.
				Row loginRow = obj.getRow("AaaLogin",row);
				String name = (String)loginRow.get("NAME");
				// Builds the new second-factor name from the login name using the saved pattern
				// and the name and domain case options.
				String updatedName = TwoFactorAuthUtils.getTwoFactorName(name,
						pattern, nameCase, domainCase);
				
				// updateRow only marks the change inside the DataObject; nothing reaches the
				// database until the single update after the loop.
				row.set(columnName, updatedName);
				obj.updateRow(row);
				// One audit entry is written per user inside the loop, before the batched write,
				// so audits are recorded even if that final update throws.
				PersistenceHandler.userAudit(
						name, loginUser, ipAddress,
						(AuditConstants.userModified),
						reason);

			}
			PersistenceHandler.update(obj);
	
		}
	}
}
