/*
 * Supplies placeholder values and SQL text for resource-group views. getVariableValue turns
 * MSPCRITERIA_ names into an id-range condition on a column looked up in a lazily loaded,
 * class-wide table; it also resolves the user's language and a numeric login id. getSQLString
 * passes the parent's query through, except for SuperGroupView, which is allowed only for super
 * administrators. getSearchCriteria defers to the parent on MSSQL and PostgreSQL and otherwise
 * builds backtick-quoted LIKE conditions.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class ResourceGroupViewController extends PMPEmberFilterSqlViewController {
	/**
	 * Maps each MSPCRITERIA_ placeholder name to the column it filters on. Because it is static,
	 * every instance shares one copy, which is reloaded from MSPUtil whenever it is empty.
	 */
	private   static Hashtable mspCriteriaDetails = new Hashtable();

    @SuppressWarnings("rawtypes")
	public String getVariableValue(ViewContext viewCtx, String variableName) { 
    	HttpServletRequest request = viewCtx.getRequest();
    	
    	Long orgId = new Long(1);
    	
    	if (variableName != null && variableName.startsWith("MSPCRITERIA_")) {
    		
    		if(mspCriteriaDetails == null || mspCriteriaDetails.isEmpty() || mspCriteriaDetails.size() == 0 )
    			mspCriteriaDetails = MSPUtil.getInstance().getMSPCriteriaForQuery();

    		
    		String mspCriteria = "(1 = 1)";

    		// MSP being off, or a name missing from the table, gives the neutral (1 = 1).
    		// Otherwise a column X with range {1000, 1999} gives (X BETWEEN '1000' AND '1999').
    		if ((MSPUtil.isMSPEnabled) && (mspCriteriaDetails.containsKey(variableName) == true)) {
    			
    			String tableColumn = (String)mspCriteriaDetails.get(variableName);
    			
    			orgId =  Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
    			HashMap<Long,Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
    			Long[] idRange = orgIdRangeMap.get(orgId);
    			Long startId = idRange[0];
    			Long endId = idRange[1];
    			mspCriteria="("+tableColumn+" BETWEEN '"+startId+"' AND '"+endId+"')";
    			

    		}
    		return mspCriteria;
    	}else if(variableName != null && variableName.equals("LANGUAGEID")){
        	// A request with no principal passes an empty user name to the language lookup.
        	String userName = "";
    		if (request.getUserPrincipal() != null) { 
    			userName = request.getUserPrincipal().getName(); 
    		}
        	return I18NUtil.getLanguageId(userName);
    	}else if(variableName != null && "LOGINID".equals(variableName))
    	{
    		String loginID = request.getParameter(variableName);
    		// The login id goes into the SQL text, so only a number is taken
    		return loginID == null ? null : String.valueOf(Long.parseLong(loginID));
    	}

    	return super.getVariableValue(viewCtx, variableName);
    }
		       
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		
		String viewName = viewCtx.getModel().getViewName();
		// The user id is read for every view, though only SuperGroupView uses it.
		long userId=AuthUtil.getUserCredential().getUserId();

		String sqlQuery = super.getSQLString(viewCtx);
		if(viewName!= null && viewName.equals("SuperGroupView"))
		{
			boolean isSuperAdmin = false;
			// A false result and any exception from the admin check are both caught and rethrown
			// with the same permission message, so callers see one exception text.
			try {
				 isSuperAdmin = ResourceUtils.isSuperAdmin(userId);
				 if(isSuperAdmin)
				 {
					 return sqlQuery;
				 }
				 else
						{
							throw new Exception("User does not have permission to view this page");
						}
			} catch (Exception e) {
				
				throw new Exception("User does not have permission to view this page");
			}
		}
    	
		else{
			return sqlQuery; 
		}
	}
	 /**
	  * Unlike the parent path, this reads only URL state, not view state, before falling back to
	  * request parameters. Pairs are matched by position with extras dropped, and terms are joined
	  * with " && ".
	  */
	 public String getSearchCriteria(ViewContext viewCtx) {
		 if (PersistenceHandler.isMSSQL || PersistenceHandler.isPGSQL) {
			 return super.getSearchCriteria(viewCtx);
		 } else {
	        String searchColumns = (String) viewCtx.getURLStateParameter("SEARCH_COLUMN");
	        if (searchColumns == null) {
	            searchColumns = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
	        }

	        String searchValues = (String) viewCtx.getURLStateParameter("SEARCH_VALUE");
	        if (searchValues == null) {
	            searchValues = viewCtx.getRequest().getParameter("SEARCH_VALUE");
	        }

	        if ((searchColumns != null) && (searchValues != null)) {
	            String[] columnNames = searchColumns.split(",");
	            String[] columnValues = searchValues.split(",");
	            int colSize = Math.min(columnNames.length, columnValues.length);
	            StringBuilder criteriaString = new StringBuilder();
	            for (int count = 0; count < colSize; count++) {
	                String valueMatch = "%" + columnValues[count] + "%";
	                if (count > 0) {
	                    criteriaString.append(" && ");
	                }
	                valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
	                valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
	                criteriaString.append(" CAST(" + quoteIdentifier(columnNames[count]) + " AS CHAR) ").append(
	                        " LIKE \"").append(valueMatch).append('"');
	            }
	            viewCtx.setStateOrURLStateParam("SEARCH_COLUMN", searchColumns);
	            viewCtx.setStateOrURLStateParam("SEARCH_VALUE", searchValues);
	            viewCtx.setURLStateParameter("SEARCH_COLUMN", searchColumns);
	            viewCtx.setURLStateParameter("SEARCH_VALUE", searchValues);

	            return criteriaString.toString();
	        } else {
	            return "(1 = 1)";
	        }
	    }
	 }

	 /**
	  * Doubles any backtick inside the name, so a`b becomes `a``b`.
	  */
	 private static String quoteIdentifier(String name) {
		 return "`" + name.replace("`", "``") + "`";
	 }
}
