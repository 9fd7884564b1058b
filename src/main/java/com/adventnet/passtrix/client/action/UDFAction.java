/*
 * When the request's ACTION_TYPE is DELETE, deletes a user-defined account and its generated web
 * view, then forwards to the root view URL in every case. The account row is fetched by both its
 * id and the current user's id, so only the requester's own account matches. The view named
 * UDFAccDetails_ followed by the account id is removed only when that account matched. The
 * configuration cache is cleared afterwards.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UDFAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String actionType = request.getParameter("ACTION_TYPE");
        // Any other or missing action type goes straight to the root view forward.
        if("DELETE".equals(actionType)){
            String accountId = request.getParameter("UDFACCOUNTID");
            Long userId = PersistenceHandler.getUserId(request);
            // to delete the details from Ptrx_UDFAccounts
            Column col = new Column("Ptrx_UDFAccounts", "UDFACCOUNTID");
            Long accountIdLong = new Long(accountId);
            Criteria crit = new Criteria(col, accountIdLong, QueryConstants.EQUAL);
            // Adding the user id to the criteria means another user's account id yields an empty
            // result and nothing is deleted.
            crit = crit.and(new Column("Ptrx_UDFAccounts", "USERID"), userId, QueryConstants.EQUAL);
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_UDFAccounts", crit);
            boolean isOwnAccount = dataObj.containsTable("Ptrx_UDFAccounts");
            if (isOwnAccount) {
                dataObj.deleteRows("Ptrx_UDFAccounts", (Criteria) null);
            }
            // The update runs even when no row was matched; the DataObject then carries no
            // deletions.
            PersistenceHandler.persistence.update(dataObj);

            //to delete the corresponding web view
            String viewName = "UDFAccDetails_" + accountId;
            Column viewNameColumn = new Column("ViewConfiguration", "VIEWNAME");
            Criteria viewCriteria = new Criteria(viewNameColumn, viewName, QueryConstants.EQUAL);
            DataObject dObj = PersistenceHandler.getObjects("ViewConfiguration", viewCriteria);
            // The ownership result from the account query also guards the view deletion, so a view
            // is only removed together with the requester's own account.
            if (isOwnAccount && dObj.containsTable("ViewConfiguration")) {
                dObj.deleteRows("ViewConfiguration", (Criteria) null);
            }
            PersistenceHandler.persistence.update(dObj);
            // Clears cached repository data after both deletions.
            PMPUtils.clearCacheRepository();
        }
        String rootUrl = WebViewAPI.getRootViewURL(request);
        return new ActionForward(rootUrl);
    }
}
