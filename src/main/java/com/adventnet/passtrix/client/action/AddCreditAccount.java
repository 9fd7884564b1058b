/*
 * Saves a credit card record for the logged-in user from the request's card name, number, PIN,
 * type, phone and tag fields plus custom fields. It then replies with the same fixed success
 * message that the contact action uses.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AddCreditAccount extends DefaultViewController implements WebConstants {

	public ActionForward processEvent(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws Exception {
		// The card name is read from the "name" parameter.
		String card = request.getParameter("name");
		// isSuccess is never changed, so the reply reports success whenever addCredit returns; an
		// exception from it propagates to the caller.
		boolean isSuccess = true;
		String cardNo = request.getParameter("cardNo");
		String pinCode = request.getParameter("pinCode");
		String type = request.getParameter("type");
		String pNo = request.getParameter("phoneNumber");
		String user = request.getUserPrincipal().getName();
		HashMap udfHash = PersistenceHandler.getCustomFieldHash(request);
		String tags = request.getParameter("tags");
		// The arguments go in the order user, card, type, PIN, card number, phone, which differs
		// from the order in which the fields are read.
		PersistenceHandler.addCredit(user, card, type, pinCode,cardNo,pNo,tags,udfHash);
		return WebViewAPI.sendResponse(request, response, isSuccess,
					I18NUserUtil.getMsg("java.AddContactAccount.Account_has_been_added_successfully"), null);
	}
	
}
