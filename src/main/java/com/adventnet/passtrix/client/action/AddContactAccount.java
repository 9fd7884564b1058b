/*
 * Saves a contact record for the logged-in user from the request's name, email, organisation,
 * phone, mobile, address, birth date and tag fields plus custom fields. It then replies with a
 * fixed success message.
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

public class AddContactAccount extends DefaultViewController implements WebConstants {

	public ActionForward processEvent(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws Exception {
		String name = request.getParameter("name");
		// isSuccess is never changed, so the reply reports success whenever addContact returns; an
		// exception from it propagates to the caller.
		boolean isSuccess = true;
		String user= request.getUserPrincipal().getName();
		String email = request.getParameter("email");
		String organisation = request.getParameter("organisation");
		String phone = request.getParameter("phone");
		String mobile = request.getParameter("mobile");
		String address = request.getParameter("address");
		String dateofbirth = request.getParameter("dateofbirth");
		HashMap udfHash = PersistenceHandler.getCustomFieldHash(request);
		String tags = request.getParameter("tags");
		// The arguments go in a different order from the reads: address comes before organisation,
		// and email and birth date come after mobile.
		PersistenceHandler.addContact(user, name, address, organisation, phone, mobile, email, dateofbirth, tags, udfHash);

		return WebViewAPI.sendResponse(request, response, isSuccess,
				I18NUserUtil.getMsg("java.AddContactAccount.Account_has_been_added_successfully"), null);
	}

}
