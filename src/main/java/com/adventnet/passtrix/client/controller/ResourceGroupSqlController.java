/*
 * Builds the SQL text for resource and group list views. getVariableValue fills named template
 * placeholders with an organization id range, an extra UNION query, enterprise info, or OS-type
 * and URL filters, and hands any other name to the parent. getSearchCriteria turns comma-separated
 * SEARCH_COLUMN and SEARCH_VALUE pairs into LIKE conditions in the active database's dialect.
 * getSQLString keeps only the tail of the parent's query from its last WHERE, puts it after a base
 * query chosen by view name, group id and user parameters, then appends a GROUP BY. The
 * PersistenceHandler flags pick identifier quoting and operators throughout.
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
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ResourceGroupSqlController extends PMPSqlViewController {
	
    /**
     * Each branch matches one placeholder name exactly and returns its own text. A null name, or
     * any name not listed here, falls through to the parent at the end.
     */
    @SuppressWarnings("rawtypes")
	public String getVariableValue(ViewContext viewCtx, String variableName) { 	
    	if (variableName != null && variableName.equals("MSPCRITERIA")) {
    		Long orgId=null;
    		
    		// (1 = 1) is a neutral condition, so the template stays valid when MSP is off.
    		String mspCriteria = "(1 = 1)";
    		
    		if (MSPUtil.isMSPEnabled) {
    			// The organization id comes from thread-local state. Its map entry holds {start,
    			// end} of resource ids, so {1000, 1999} yields PTRX_RID BETWEEN '1000' AND '1999'.
    			// An id with no entry makes idRange null, and the next line throws
    			// NullPointerException.
    			orgId =  Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
    			HashMap<Long,Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
    			Long[] idRange = orgIdRangeMap.get(orgId);
    			Long startId = idRange[0];
    			Long endId = idRange[1];
    			
    			mspCriteria="(PTRX_RID BETWEEN '"+startId+"' AND '"+endId+"')";
    			// This replaces the unquoted form, because PostgreSQL needs the column in double
    			// quotes.
    			if (PersistenceHandler.isPGSQL) {
    				mspCriteria="(\"PTRX_RID\" BETWEEN '"+startId+"' AND '"+endId+"')";
    			}
    			
    		}
    		return mspCriteria;
    	}
    	else if (variableName != null && variableName.equals("QUERY1")) {
    		String q = "";
    		HttpServletRequest request = viewCtx.getRequest();
    		// If getGroupQuery throws, the stack trace is printed and the initial empty string is
    		// returned. A null result is returned as null. Only non-empty text gets the UNION
    		// prefix, so it can follow another SELECT in the template.
    		try {
				q = ResourceGroupHandler.getGroupQuery(request);
				if (q != null && !q.equals("")) {
					q = "UNION "+ q;
				}
    		}
    		catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		return q;
    	}
    	else if(variableName != null && variableName.equals("KEY")) {
    		return PMPUtils.getEnterpriseInfo();
    	}
    	else if (variableName != null && variableName.equals("RDPCRITERIA")) {
    		
    		// The view's unique id picks the filter by prefix. A null id, or any other view, gets
    		// the empty string, so no condition is added.
    		String viewName = viewCtx.getUniqueId();
    		String q = "";
    		
    		if (viewName != null && (viewName.startsWith("AutoLogonPasswords") ||  viewName.startsWith("WindowsRDP") || viewName.startsWith("LinuxSSH") || viewName.startsWith("SqlPasswords"))) {
    			
    			try {
    				// The third argument is true only on PostgreSQL. An exception here leaves q
    				// empty.
    				if (PersistenceHandler.isPGSQL) {
    					q = AutoLogonHelperUtil.getOSTypeCriteriaForView(viewName, false, true);
    				}
    				else {
    					q = AutoLogonHelperUtil.getOSTypeCriteriaForView(viewName, false, false);
    				}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		else if (viewName != null && viewName.startsWith("BookmarkletsLoginView")) {
       			// The PostgreSQL and default forms keep rows whose PTRX_RURL is non-null and not
       			// empty. Every form ends with AND, so the template must follow it with another
       			// condition.
       			if (PersistenceHandler.isMSSQL) {
       				q = "((PTRX_RURL IS NOT NULL) AND PTRX_RURL != ____ ) AND ";
				}
    			else if(PersistenceHandler.isPGSQL) {
    				q = "((\"PTRX_RURL\" IS NOT NULL) AND \"PTRX_RURL\" != '') AND ";	
    			}
    			else	
    				q = "((PTRX_RURL IS NOT NULL) AND PTRX_RURL != \"\") AND ";
    			}
    		
    		return q;
    	}
    	return super.getVariableValue(viewCtx, variableName);
    }
		       
    /**
     * Parameters are read from view or URL state first and from raw request parameters second.
     * Once built, both are written back to state and URL state.
     */
    public String getSearchCriteria(ViewContext viewCtx) {
        String searchColumns = (String) viewCtx.getStateOrURLStateParameter("SEARCH_COLUMN");
        String searchValues = (String) viewCtx.getStateOrURLStateParameter("SEARCH_VALUE");
        if (searchColumns == null) {
            searchColumns = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
        }
        if (searchValues == null) {
            searchValues = viewCtx.getRequest().getParameter("SEARCH_VALUE");
        }

        if ((searchColumns != null) && (searchValues != null)) {
            String[] columnNames = searchColumns.split(",");
            String[] columnValues = searchValues.split(",");
            // Pairs are matched by position, and extras on the longer side are dropped. Columns
            // A,B,C with values x,y use only A and B.
            int colSize = Math.min(columnNames.length, columnValues.length);
            StringBuilder criteriaString = new StringBuilder();
            for (int count = 0; count < colSize; count++) {
                // Each value is wrapped in % wildcards and then passed through both escaping
                // steps, in that order.
                String valueMatch = "%" + columnValues[count] + "%";
                if (count > 0) {
                      // The joiner has no spaces of its own. The MSSQL and default terms begin
                      // with " CAST(", and the PostgreSQL term begins with the opening double
                      // quote of its identifier.
                      if(PersistenceHandler.isMSSQL || PersistenceHandler.isPGSQL)
                      {
                    	  criteriaString.append("AND");
                      }
                      else
                      {
                   	  criteriaString.append("&&");
                      }
                }
                valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
                valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
                // Each dialect quotes the column with its own delimiters. MSSQL and the default
                // branch cast the column to CHAR before LIKE. The default branch encloses the
                // pattern in double quotes, the others in single quotes.
                if(PersistenceHandler.isMSSQL)
                {
                    criteriaString.append(" CAST(" + quoteIdentifier(columnNames[count], '[', ']') + " AS CHAR) ").append(
                    " LIKE '").append(valueMatch).append('\'');
                }                
                else if(PersistenceHandler.isPGSQL)
                {
                	criteriaString.append(quoteIdentifier(columnNames[count], '"', '"')).append(
                    " LIKE '").append(valueMatch).append('\'');
                }
                else
                {
                criteriaString.append(" CAST(" + quoteIdentifier(columnNames[count], '`', '`') + " AS CHAR) ").append(
                " LIKE \"").append(valueMatch).append('"');
                }
            }
            viewCtx.setStateOrURLStateParam("SEARCH_COLUMN", searchColumns);
            viewCtx.setStateOrURLStateParam("SEARCH_VALUE", searchValues);
            viewCtx.setURLStateParameter("SEARCH_COLUMN", searchColumns);
            viewCtx.setURLStateParameter("SEARCH_VALUE", searchValues);

            return criteriaString.toString();
        } else {
            // When either parameter is absent from both sources, the neutral (1 = 1) is returned
            // and state is not touched.
            return "(1 = 1)";
        }
    }
    
    /**
     * Wraps the name in the delimiters and doubles every closing delimiter inside it, so a]b with
     * '[' and ']' becomes [a]]b].
     */
    private static String quoteIdentifier(String name, char open, char close) {
        String closeStr = String.valueOf(close);
        return open + name.replace(closeStr, closeStr + closeStr) + close;
    }

    /**
     * The parent's query is used only for its tail, from the last occurrence of WHERE onward; the
     * head is replaced by one of three base queries. A parent query with no WHERE makes
     * lastIndexOf return -1, and substring throws StringIndexOutOfBoundsException.
     */
    public String getSQLString(ViewContext viewCtx) throws Exception{
    	
    	String sqlQuery = super.getSQLString(viewCtx);
    	HttpServletRequest request = viewCtx.getRequest();
    	String view = request.getParameter("VIEW_NAME");
    	String viewName = viewCtx.getModel().getViewName();
    	
    	String groupId = request.getParameter("GROUPID");
    	// Boolean.parseBoolean gives false for a missing parameter or any text other than "true"
    	// in any case.
    	boolean isManagedOwned = Boolean.parseBoolean(request.getParameter("isManagedOwned"));
    	String searchCriteria = sqlQuery.substring( sqlQuery.lastIndexOf("WHERE") , sqlQuery.length());    	
    	
    	// Matches any RESOURCEHOMEVIEW request, checked case-insensitively. It also matches a
    	// request from one of the listed view-name prefixes when GROUPID is missing or is the
    	// literal text "null".
    	if((view != null && view.toUpperCase().startsWith("RESOURCEHOMEVIEW")) || ((groupId == null || groupId.equals("null")) && (viewName.startsWith("AutoLogonPasswords") || viewName.startsWith("GroupPasswords") || viewName.startsWith("ResourceGroupHomeFilter") || viewName.startsWith("SQLAdvancedALSearchResult") || (viewName.startsWith("AdvancedSearchResult")) || (viewName.startsWith("BulkEditSearchResult")) || viewName.startsWith("AdvancedALPSearchResult") || viewName.startsWith("WinRDPPwdGrpView")))) {
    		
    		// The double-underscore replacement on MSSQL runs in this branch and the third one,
    		// but not in the user-shared branch.
    		if(PersistenceHandler.isMSSQL)
        		searchCriteria = searchCriteria.replaceAll("__","'");
    		sqlQuery = PasswordHandler.getComputedQuery(request, true, false, isManagedOwned) + " " +  searchCriteria ; 
    		// This branch requires a non-null PTRX_AID. PostgreSQL and MSSQL group by the full
    		// column list, while the default dialect groups by PTRX_RID alone.
    		if(PersistenceHandler.isPGSQL){
    			sqlQuery = sqlQuery+" AND \"PTRX_AID\" IS NOT NULL "+" GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_ATYPE\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";    		
    	}
    		else if(PersistenceHandler.isMSSQL){
        		sqlQuery = sqlQuery+" AND PTRX_AID IS NOT NULL"+" GROUP BY PTRX_RID,PTRX_AID,PTRX_ATYPE,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_DNSN,PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
        	}
        	else {
        		sqlQuery = sqlQuery +" AND PTRX_AID IS NOT NULL"+" GROUP BY PTRX_RID";
        	}
    		return sqlQuery;
    	}
    	
    	else if (((view != null && view.toUpperCase().startsWith("RESOURCEHOMEVIEW"))) || ((groupId == null) || "null".equals(groupId))) {
    		if (viewName.startsWith("UserResourceShared") || viewName.startsWith("UserConnectionShared")) {
    			
        		// new Long throws NumberFormatException when USERID is missing or not numeric.
        		String userIdStr = request.getParameter("USERID");
        		
        		Long userIdLong =new Long(userIdStr);
        		sqlQuery = PasswordHandler.getComputedQuery(userIdLong, true, false,isManagedOwned,null) +" "+ searchCriteria;
            	// Here MSSQL and the default dialect share the full GROUP BY list; only PostgreSQL
            	// quotes the columns.
            	if(PersistenceHandler.isPGSQL){
            		sqlQuery=sqlQuery+" AND \"PTRX_AID\" IS NOT NULL"+" GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_ATYPE\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";
            	}	
            	else
            	sqlQuery = sqlQuery +" AND PTRX_AID IS NOT NULL " +" GROUP BY PTRX_RID,PTRX_AID,PTRX_ATYPE,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_DNSN,PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
    			return sqlQuery;
    		}
    		else {
        		if(PersistenceHandler.isMSSQL)
            		searchCriteria = searchCriteria.replaceAll("__","'");
    			// Unlike the other two branches, this one adds no PTRX_AID condition.
    			sqlQuery = PasswordHandler.getComputedQuery(request, true, false, isManagedOwned) + " " + searchCriteria;
    			if(PersistenceHandler.isPGSQL){
    				sqlQuery=sqlQuery+ " "+" GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_ATYPE\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";
    			}	
    			else {
    				sqlQuery=sqlQuery+ " "+" GROUP BY PTRX_RID,PTRX_AID,PTRX_ATYPE,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_DNSN,PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
            	}	
    			return sqlQuery;
    		}
    	}
    	// A request with a real group id reaches this point and uses the resource-group home
    	// query.
    	sqlQuery = SQLResourceGroupHandler.getResourceGroupHomeQuery(request) +" " + searchCriteria;
		if(PersistenceHandler.isPGSQL){
			sqlQuery=sqlQuery+" "+" GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_ATYPE\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";
		}
		else if(PersistenceHandler.isMSSQL)
		{
			sqlQuery=sqlQuery+" "+" GROUP BY PTRX_RID,PTRX_AID,PTRX_ATYPE,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_DNSN,PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
		}
		else
			sqlQuery=sqlQuery+" GROUP BY PTRX_RID";
    	return sqlQuery;
  	}     
}
