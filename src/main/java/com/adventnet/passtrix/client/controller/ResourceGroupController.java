/*
 * Builds SQL fragments and full queries for resource listing views. getVariableValue fills
 * template placeholders: organization ID range, group union query, enterprise key, and OS-type or
 * URL filters. getSearchCriteria turns comma-separated search columns and values into a LIKE
 * filter and stores them back into the view state. getSQLString takes the WHERE clause from the
 * parent's SQL and appends it to a query chosen by view name and group ID. Each database flavor
 * (PostgreSQL, MSSQL, other) gets its own identifier quoting and GROUP BY list.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PasswordHandler;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceGroupHandler;
import com.adventnet.passtrix.SQLResourceGroupHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;
import com.adventnet.passtrix.utils.ExpiryViolatedConflictPasswordsResetUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ResourceGroupController extends PMPEmberSqlViewController{

	@Override
	public String getVariableValue(final ViewContext viewCtx,final String variableName){
		// MSPCRITERIA limits rows to the resource ID range of the thread's organization, for
		// example {1000, 1999} gives (PTRX_RID BETWEEN '1000' AND '1999'), with the column
		// double-quoted on PostgreSQL. With MSP off it stays the always-true (1 = 1).
		if(variableName != null && variableName.equals("MSPCRITERIA")) {
			Long orgId = null;
			String mspCriteria = "(1 = 1)"; //by default
			if(MSPUtil.isMSPEnabled){
				orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
				final HashMap<Long, Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
				final Long[] idRange = orgIdRangeMap.get(orgId); // ID range of the organization in the thread
				final Long startId = idRange[0];
				final Long endId = idRange[1];
				mspCriteria = "(" + "PTRX_RID" + " BETWEEN " + "'" + startId + "'" + " AND " + "'" + endId + "'" + ")";
				if(PersistenceHandler.isPGSQL){
					mspCriteria = "(" + "\"PTRX_RID\"" + " BETWEEN " + "'" + startId + "'" + " AND " + "'" + endId + "'" + ")";
				}
			}
			return mspCriteria;
		}else if(variableName != null && variableName.equals("QUERY1")){
			String q = "";
			final HttpServletRequest request = viewCtx.getRequest();
			try{
				q = ResourceGroupHandler.getGroupQuery(request);
				if(q != null && !q.equals("")){
					q = "UNION " + q;
				}
			}
			catch(final Exception ex){
				ex.printStackTrace();
			}
			return q;
		}else if(variableName !=null && variableName.equals("KEY")){
			return PMPUtils.getEnterpriseInfo();
		}else if(variableName !=null && variableName.equals("RDPCRITERIA")){
			// The view's unique ID prefix selects the filter. Views matching neither list get the
			// empty string.
			final String viewName = viewCtx.getUniqueId();
			String q = "";
			if(viewName != null && (viewName.startsWith("AutoLogonPasswords") || viewName.startsWith("WindowsRDP") || viewName.startsWith("LinuxSSH") || viewName.startsWith("SqlPasswords"))){
				try {
					if(PersistenceHandler.isPGSQL){
						// The third argument is true only on PostgreSQL.
						q = AutoLogonHelperUtil.getOSTypeCriteriaForView(viewName, false, true);
					}
					else{
						q = AutoLogonHelperUtil.getOSTypeCriteriaForView(viewName, false, false);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}else if(viewName != null && viewName.startsWith("BookmarkletsLoginView")){  
				if(PersistenceHandler.isMSSQL){
					q = "((PTRX_RURL IS NOT NULL) AND PTRX_RURL != ____ ) AND ";
				}
				else if(PersistenceHandler.isPGSQL){
					q = "((\"PTRX_RURL\" IS NOT NULL) AND \"PTRX_RURL\" != '') AND ";
				}
				else{
					q = "((PTRX_RURL IS NOT NULL) AND PTRX_RURL != \"\") AND ";
				}
			}
			return q;
		}
		return super.getVariableValue(viewCtx, variableName);
		
	}
	
	@Override
	public String getSearchCriteria(final ViewContext vc)
	{
			// A value in the URL state takes precedence over the request parameter of the same
			// name.
			String searchColumns = (String) vc.getURLStateParameter("SEARCH_COLUMN");
			if(searchColumns==null)
			{
				searchColumns = vc.getRequest().getParameter("SEARCH_COLUMN");
			}
			String searchValues = (String)vc.getURLStateParameter("SEARCH_VALUE");
			if(searchValues==null)
			{
				searchValues = vc.getRequest().getParameter("SEARCH_VALUE");
			}
			
			// If either list is missing, no search filter is applied.
			if(searchColumns==null || searchValues==null)
			{
				return "(1 = 1)";
			}
			final String []columnNames = searchColumns.split(",");
			final String []columnValues = searchValues.split(",");
			// Columns and values are paired by position and extras are dropped: "NAME,DESC" with
			// "web" yields only NAME matched against '%web%'.
			final int colSize = Math.min(columnNames.length, columnValues.length);
			final StringBuilder criteriaString = new StringBuilder();
			for(int count=0;count<colSize;count++)
			{
				// Column names go into the SQL unescaped, so only plain identifiers are accepted
				if(!columnNames[count].matches("[A-Za-z0-9_.]+"))
				{
					// A single bad column name discards the whole search and returns the
					// always-true criterion.
					return "(1 = 1)";
				}
				
				// The value is wrapped in % for a substring match, then escaped by both utilities
				// in turn before it is quoted.
				String valueMatch = "%" + columnValues[count] + "%" ;
				if(count > 0)
				{
					// Terms are joined with && on databases other than MSSQL and PostgreSQL, and
					// with AND on those two.
					if(!PersistenceHandler.isMSSQL && !PersistenceHandler.isPGSQL){ criteriaString.append("&&");
					}
					else
					{
						criteriaString.append("AND");
					}
				}
				valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
				valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
                // MSSQL casts the column to CHAR(255), and other non-PostgreSQL databases cast to
                // CHAR with a double-quoted literal. PostgreSQL quotes the identifier and compares
                // it without a cast.
                if (PersistenceHandler.isMSSQL) {
                    criteriaString.append(" CAST(" + columnNames[count] + " AS CHAR(255)) ").append(" LIKE '").append(valueMatch).append('\'');
                }
                else if(PersistenceHandler.isPGSQL)
                {
                        criteriaString.append("\"").append(columnNames[count]).append("\"").append(" LIKE '").append(valueMatch).append('\'');
                }
                else{
                    criteriaString.append(" CAST(" + columnNames[count] + " AS CHAR) ").append(" LIKE \"").append(valueMatch).append('\"');
                }
							}
			// Writing both parameters back into state and URL state keeps the search in effect on
			// later requests for this view.
			vc.setStateOrURLStateParam("SEARCH_COLUMN", searchColumns);
			vc.setStateOrURLStateParam("SEARCH_VALUE", searchValues);
			vc.setURLStateParameter("SEARCH_COLUMN",searchColumns);
			vc.setURLStateParameter("SEARCH_VALUE", searchValues);
			return criteriaString.toString();							
	}
	
	
	@Override
	public String getSQLString(final ViewContext viewCtx) throws Exception {
		final String sqlQuery = super.getSQLString(viewCtx);
		String query = null;
		final HttpServletRequest request = viewCtx.getRequest();
		String view = request.getParameter("VIEW_NAME");
		final String viewName = viewCtx.getModel().getViewName();
		final String groupId = request.getParameter("GROUPID");
		// A missing isManageOwned parameter parses as false.
		final Boolean isManagedOwned = Boolean.parseBoolean(request.getParameter("isManageOwned"));
		final String groupType = request.getParameter("GROUP_TYPE");
		final boolean isDisabledResources = (groupType != null && groupType.equals("disabled resources"));
		// The criteria run from the last WHERE in the parent's SQL to its end, so that SQL must
		// contain WHERE.
		final String searchCriteria = sqlQuery.substring(sqlQuery.lastIndexOf("WHERE"), sqlQuery.length());
		// Resource home view, or the listed views without a group ID, use the computed resource query
		if((view!=null && view.toUpperCase().startsWith("RESOURCEHOMEVIEW")) || (((groupId == null)||(groupId.equals("null"))) && ( viewName.startsWith("AutoLogonPasswords") || viewName.startsWith("GroupPasswords") || viewName.startsWith("ResourceGroupHomeFilter")||viewName.startsWith("SQLAdvancedALSearchResult") || viewName.startsWith("AdvancedSearchResult") || viewName.startsWith("BulkEditSearchResult") || viewName.startsWith("AdvancedALPSearchResult") || viewName.startsWith("WinRDPPwdGrpView"))))
		{
			
			// On MSSQL, each double underscore in the clause becomes a single quote before use.
			if(PersistenceHandler.isMSSQL){
				query = searchCriteria.replaceAll("__", "'");
			}
			else{
				query = searchCriteria;
			}
			// PostgreSQL and MSSQL group by the resource columns plus C1 to C24. Other databases
			// group by PTRX_RID alone.
			if(PersistenceHandler.isPGSQL){
				query = PasswordHandler.getComputedQuery(request, true, isDisabledResources,isManagedOwned) + " " + query + "  GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_ATYPE\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";			
			}else if(PersistenceHandler.isMSSQL){
				query = PasswordHandler.getComputedQuery(request,true,isDisabledResources,isManagedOwned) + " "+query + "  GROUP BY PTRX_RID,PTRX_AID,PTRX_ATYPE,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_DNSN,PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
			}else{
				query = PasswordHandler.getComputedQuery(request,true,isDisabledResources,isManagedOwned) + " "+ query + " GROUP BY PTRX_RID";
			}
			return query;
		}
		// These three views build their query from the shared criteria in a separate utility.
		if("ExpiredPasswords".equals(viewName) || "ViolatedPasswords".equals(viewName) || "ConflictingPasswords".equals(viewName)){
			return ExpiryViolatedConflictPasswordsResetUtil.getQueryForExpiryViolationConflictingPasswords(request,searchCriteria,viewName);	
		}
		else if(((view!=null && view.toUpperCase().startsWith("RESOURCEHOMEVIEW")))|| (groupId == null) || ("null".equals(groupId))){
			
			if(PersistenceHandler.isMSSQL){
				query = searchCriteria.replaceAll("__", "'");
			}
			else{
				query = searchCriteria;
			}
			if(PersistenceHandler.isPGSQL){
				query = PasswordHandler.getComputedQuery(request, true, isDisabledResources,isManagedOwned) + " " + query + "  GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_ATYPE\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";			
			}
			else{
				query = PasswordHandler.getComputedQuery(request,true,isDisabledResources,isManagedOwned) + " "+ query + "  GROUP BY PTRX_RID,PTRX_AID,PTRX_ATYPE,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_DNSN," +
					"PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
			}
			return query;
		}
		//Resources of the selected group
		else{
			// When a group ID is given, the selected group's own query is followed by the parent's
			// WHERE clause.
			query = SQLResourceGroupHandler.getResourceGroupHomeQuery(request) + " " + searchCriteria;
			if(PersistenceHandler.isPGSQL){
				query = query + "  GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_ATYPE\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";							
			}
			else if(PersistenceHandler.isMSSQL){
				query = query + "  GROUP BY PTRX_RID,PTRX_AID,PTRX_ATYPE,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_DNSN," +
				"PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
			}else{
				// Outside PostgreSQL and MSSQL, the group query again groups by PTRX_RID only.
				query = query + " GROUP BY PTRX_RID";
			}
			return query;
		}
		
		
	}

}
