/*
 * Saves a bank account record for the logged-in user from the request's bank, address, account
 * number, branch, contact, phone and tag fields plus custom fields. It then replies through
 * WebViewAPI.sendResponse with a message that names the bank.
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

public class AddBankAccount extends DefaultViewController implements WebConstants {

	public ActionForward processEvent(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws Exception {
		String bank = request.getParameter("bank");
		// isSuccess is never changed, so the reply reports success whenever addBankAccount
		// returns. An exception from it propagates out of processEvent instead.
		boolean isSuccess = true;
		String address = request.getParameter("address");
		String accountNo = request.getParameter("accountNo");
		String branch  = request.getParameter("branch");
		String bankContact = request.getParameter("contact");
		String phoneNumber = request.getParameter("phone");
		String tags = request.getParameter("tags");
		String user = request.getUserPrincipal().getName();
		HashMap udfHash = PersistenceHandler.getCustomFieldHash(request);
		PersistenceHandler.addBankAccount(user,bank,address,accountNo,branch,bankContact,phoneNumber,tags,udfHash);

		return WebViewAPI.sendResponse(request, response, isSuccess,
				I18NUserUtil.getMsg("java.AddMailAccount.Account_for__service", bank), null);
	}

}
