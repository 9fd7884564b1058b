/*
 * Deletes the password rules named by RULEID parameters, then reruns password compliance against
 * the default rule. PersistenceHandler.deleteRule returns the text that is sent back. The default
 * rule's name is then looked up in AaaPasswordRule to get the PASSWDRULE_ID passed to
 * ResourceUtils.passComplianceUpdate. Without ids, the request is forwarded to the root view URL.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeletePasswordRule extends Action {

	private static Logger log = Logger.getLogger(DeletePasswordRule.class.getName());

	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String[] ids = AuthorizationUtil.getParameterValues(request, "RULEID");

        String userName = request.getUserPrincipal().getName();
        
        String ipAddress = ClientUtil.getRemoteHost(request);
        
        if (ids != null && ids.length != 0) 
        {
            String msg = PersistenceHandler.deleteRule(ids, userName, ipAddress);
            // The compliance update always uses the default rule, whichever rules were removed.
            String Rule=PersistenceHandler.getDefaultRule();
            DataObject ruleDO=PersistenceHandler.getObjects("AaaPasswordRule", "NAME", Rule);
            Row r3=ruleDO.getRow("AaaPasswordRule");
            // Unboxing to long throws NullPointerException if PASSWDRULE_ID holds null.
            long policyId=(Long)r3.get("PASSWDRULE_ID");
            ResourceUtils.passComplianceUpdate(policyId);
	    return WebViewAPI.sendResponse(request, response, true,msg, null);
        }  
        // An empty or absent selection sends the user back to the root view instead of a response
        // message.
        String rootUrl = WebViewAPI.getRootViewURL(request);
		return new ActionForward(rootUrl);
    }

}
