/*
 * Builds the SQL fragments for the access-control report views on top of the plain SQL view
 * controller. Template variables resolve to the enterprise info, an organization id-range filter,
 * or the parent's value. Search parameters become a database-specific LIKE condition. getSQLString
 * narrows the parent query to a RESOURCEID set chosen by view name and by the GROUPID or USERID
 * parameter. The static criteria map is shared across instances and threads and loaded lazily.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class AccessControlReportControllerSql extends PMPSqlViewController {

	/**
	 * Holds the column used for each MSPCRITERIA_ variable. It is empty until the first such
	 * lookup loads it from MSPUtil, and it is reloaded whenever found empty.
	 */
	private static Hashtable<String,String> mspCriteriaDetails = new Hashtable<String, String>();
	
    /**
     * Three cases: "KEY" returns the enterprise info, names starting with MSPCRITERIA_ return an
     * organization filter, and everything else goes to the parent.
     */
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        if( variableName != null && (variableName.equals("KEY")) ) {
            return PMPUtils.getEnterpriseInfo();
        }
        if (variableName != null && variableName.startsWith("MSPCRITERIA_")) {
			if (mspCriteriaDetails == null || mspCriteriaDetails.isEmpty() || mspCriteriaDetails.size() == 0) {
				mspCriteriaDetails = MSPUtil.getInstance().getMSPCriteriaForQuery();
			}
			String mspCriteria = "(1 = 1)";
			// Only with MSP on and a known name is the filter narrowed to the current thread's
			// organization id range. A range of 1000 to 1999 on column T.ID yields "(T.ID BETWEEN
			// '1000' AND '1999')". Otherwise "(1 = 1)" leaves all rows in. The range map must
			// contain the thread's org id, because the array is indexed directly.
			if (MSPUtil.isMSPEnabled && mspCriteriaDetails.containsKey(variableName)) {
                // To show current org records alone in mspmode
				String tableColumn = mspCriteriaDetails.get(variableName);
				Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
				
				HashMap<Long, Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
				Long[] idRange =  orgIdRangeMap.get(orgId);
				Long startId = idRange[0];
				Long endId = idRange[1];
				mspCriteria = "("+tableColumn+" BETWEEN '" + startId + "' AND '" + endId + "')";
			}
			return mspCriteria;
		}
        return super.getVariableValue( viewCtx , variableName );
    }
    
    /**
     * Column and value lists are looked up in state or URL state, then in the request. If either
     * is missing, or a column name fails the pattern, "(1 = 1)" is returned.
     */
    public String getSearchCriteria(ViewContext viewCtx) {
        String searchColumns = (String)viewCtx.getStateOrURLStateParameter("SEARCH_COLUMN");
        if( searchColumns == null){
            searchColumns = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
        }
        String searchValues  = (String)viewCtx.getStateOrURLStateParameter("SEARCH_VALUE");
        if( searchValues == null){
            searchValues = viewCtx.getRequest().getParameter("SEARCH_VALUE");
        }
        if( (searchColumns == null ) || (searchValues == null) ){
            return "(1 = 1)";
        }
        String[] columnNames = searchColumns.split(",");
        String[] columnValues = searchValues.split( "," );
        // Only plain column names may be placed into the generated SQL
        for (String columnName : columnNames) {
            if (!columnName.trim().matches("[\\w.]+")) {
                return "(1 = 1)";
            }
        }
        // Pairs are taken up to the shorter list. For example, columns "NAME,OS" with values
        // "web,linux" give two conditions, NAME with "%web%" and OS with "%linux%", before
        // escaping.
        int colSize = Math.min(columnNames.length, columnValues.length);
        StringBuilder criteriaString = new StringBuilder();
        for( int count = 0; count < colSize; count++ ) {
            String valueMatch = "%" +  columnValues[count] + "%";
            // Every condition after the first is preceded by AND on SQL Server and PostgreSQL, or
            // by && on other databases.
            if( count >0){
                if( PersistenceHandler.isMSSQL || PersistenceHandler.isPGSQL  ){
                    criteriaString.append("AND");
                }
                else{
                criteriaString.append( "&&" );
                }
            }
            valueMatch =  ClientUtil.escapeSpecialCharacters(valueMatch);
            valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
            // Per database: SQL Server casts to CHAR with a single-quoted pattern, PostgreSQL uses
            // the bare column, and the rest cast with a double-quoted pattern.
            if( PersistenceHandler.isMSSQL ){
            criteriaString.append( " CAST("+columnNames[count]+" AS CHAR) " ).append(" LIKE '").append(valueMatch).append('\'');
            }
            else if( PersistenceHandler.isPGSQL){
                criteriaString.append( " "+columnNames[count]+" " ).append(" LIKE '").append(valueMatch).append('\'');
            }
            else {
            criteriaString.append( " CAST("+columnNames[count]+" AS CHAR) " ).append(" LIKE \"").append(valueMatch).append('"');
        }
        }
        // Stores the unsplit lists back into state and URL state so the view context still holds
        // the search.
        viewCtx.setStateOrURLStateParam("SEARCH_COLUMN",searchColumns);
        viewCtx.setStateOrURLStateParam("SEARCH_VALUE",searchValues);
        viewCtx.setURLStateParameter("SEARCH_COLUMN",searchColumns);
        viewCtx.setURLStateParameter("SEARCH_VALUE",searchValues);
        return criteriaString.toString();
    }
 
    /**
     * Takes the parent's SQL and, for the group access-control views or the user shared-resource
     * views, appends a RESOURCEID filter. Any other view gets the parent SQL as it is.
     */
    public String getSQLString( ViewContext viewCtx) throws Exception {
        String sqlQuery = super.getSQLString(viewCtx);
        HttpServletRequest request = viewCtx.getRequest();
        long userId = PersistenceHandler.getUserId(request);
        String viewName = viewCtx.getModel().getViewName();
        String groupId = request.getParameter("GROUPID");
        // No GROUPID, or an empty one, selects group 0. Non-numeric input causes a
        // NumberFormatException from Long.valueOf.
        if(groupId==null || "".equals(groupId)) {
            groupId = "0";
        }
        if( viewName != null && ("XlsResGrpAccessControlList".equals(viewName)||"ResGrpAccessControlEnabledList".equals(viewName)||"XlsResGrpAccessControlAdmins".equals(viewName)||"XlsResGrpAccessControlExcludedUsers".equals(viewName)) ) {
            // Group resource ids plus the accessible criteria-group ids form the list. Group 0
            // discards that list and uses all access-control-enabled resources instead.
            ArrayList criGroupResIdList = PMPNotificationUtils.getCriGrpAccIds(userId,Long.valueOf(groupId),true);
            ArrayList resIdList = PMPNotificationUtils.getResIdsOfGroups(Long.valueOf(groupId));
            resIdList.addAll(criGroupResIdList);
            if(groupId.equals("0")){
                resIdList = AccessControlUtils.getAccessControlEnabledResources();
            } 
            // A HashSet round trip drops repeated ids, and the list then follows the set's
            // iteration order.
            HashSet<Long> resIdHash = new HashSet<Long>(resIdList);
            resIdList.clear();
            resIdList.addAll(resIdHash);
            int size = resIdList.size();
            // With no ids the query gets RESOURCEID IS NULL, leaving only rows without a resource
            // id.
            if(size == 0){
                sqlQuery = sqlQuery + "AND RESOURCEID IS NULL";
            }
            else {
                StringBuilder criteria = new StringBuilder();
                // Wraps the ids in parentheses with commas between: one id 4 gives "(4)", and ids
                // [4, 6] give "(4,6)".
                for( int i = 0; i < size; i++){
                    if((size) == 1){
                        criteria = criteria.append("("+resIdList.get(i)+")");
                    } else if(i==0){
                        criteria=criteria.append("("+resIdList.get(i) +",");
                    } else if(i==(size-1)){
                        criteria=criteria.append(resIdList.get(i)+")");
                    } else {
                        criteria=criteria.append(resIdList.get(i)+",");
                    }
                }
                sqlQuery = sqlQuery+" and RESOURCEID IN " +criteria.toString();
            }
        } else if(viewName != null && ("UserAccControlResShared".equals(viewName) || "XlsUserAccControlResShared".equals(viewName) )){
            // The USERID parameter must be a number; absent or non-numeric input throws
            // NumberFormatException.
            String userID = request.getParameter("USERID");
            ArrayList resIds = PMPNotificationUtils.getSharedResourceIds(Long.valueOf(userID));
            boolean isSuperAdmin = ResourceUtils.isSuperAdmin(Long.valueOf(userID));
            ArrayList excludedResIds = AccessControlUtils.getAccessControlExcludedResources(Long.valueOf(userID));
            ArrayList ownedResIds = AccessControlUtils.getOwnedResources(Long.valueOf(userID));
            // Owned resources are taken out of the shared list. A super admin, or no shared ids
            // left, gets the RESOURCEID IS NULL filter.
            resIds.removeAll(ownedResIds);
            int size = resIds.size();
            if(size == 0 || isSuperAdmin){
                sqlQuery = sqlQuery+ "AND RESOURCEID IS NULL";
            }else {
                StringBuilder criteria = new StringBuilder();
                int k=0;
                // Excluded ids are left out and the others are comma-joined. When all are excluded
                // the list holds "0", so shared ids [2] with 2 excluded give "IN (0)".
                for(int i=0; i<size ; i++){
                    Long resId = (Long)resIds.get(i);
                    if(!excludedResIds.contains(resId)){
                        if(k!=0){ 
                            criteria = criteria.append(",");
                        }
                        criteria = criteria.append(resId);
                        k++;
                    } if(criteria.length()==0){
                        criteria = criteria.append("0");
                    }
                }
                sqlQuery = sqlQuery+" and RESOURCEID IN ("+criteria.toString()+")";
            }
        }
        return sqlQuery;
    }
    
}
