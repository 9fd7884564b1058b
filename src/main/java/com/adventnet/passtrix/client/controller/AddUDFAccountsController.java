/*
 * Creates a personal account category with user-defined columns. The category is stored first and
 * its id is read back, because both the view name UDFAccDetails_ plus that id and the custom field
 * rows depend on it. The view is cloned from the UDFAccDetails template, and its configuration is
 * then found by name and adjusted for the TAGS and IS_FAVOURITE columns. With no view columns
 * selected, nothing is created and an error message is returned.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.PersonalUtils;
import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddUDFAccountsController extends Action {
	private static Logger logger = Logger.getLogger(AddUDFAccountsController.class.getName());
	public ActionForward execute(final ActionMapping mapping, final ActionForm form, 
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Stays null, so the category is stored without an icon.
		String icon = null;
		final String userName = request.getUserPrincipal().getName();
		final String accName = request.getParameter("ACCNAME");
		boolean isSuccess = true;
		String message = "";
		HashMap udfHash = PersistenceHandler.getCustomFieldHash(request);
		HashMap hash = UserDefinedFields.getViewColumns(request);
		final String[] viewCols = (String[])hash.get("VIEWCOLS");
		final String[] dispCols = (String[])hash.get("DISPCOLS");
		// At least one chosen view column is required before anything is persisted.
		if (viewCols != null && viewCols.length > 0) {
			PersistenceHandler.addUDFAccounts(accName, icon, userName, udfHash);
			final Long accountId = PersistenceHandler.getUDFAccountId(accName, userName);
			final String viewName = "UDFAccDetails_" + accountId;
			UDFColumnConfiguration.createACTableViewFromTemplate("UDFAccDetails", viewName, viewCols, dispCols,
					"com.adventnet.passtrix.client.transformer.UserDefinedFieldsTransformer");
			// Finds the configuration row just created from the template by its view name; its
			// NAME_NO is the key for the following configuration calls.
			DataObject dobj = PersistenceHandler.getObjects("ACColumnConfigurationList", new Criteria(new Column("ACColumnConfigurationList", "NAME"), viewName, QueryConstants.EQUAL));
			final Long confId = (Long)dobj.getFirstValue("ACColumnConfigurationList", "NAME_NO");
			UserDefinedFields.addEmberColumnConfiguration(confId);
			UserDefinedFields.addEmberColumnConfigurationProperties(confId);
			// Passes false for the search and sort settings of the TAGS column and hides the
			// IS_FAVOURITE header, giving it the favourite icon style.
			UserDefinedFields.UpdateACColumnConfigurationSearchAndSort(confId, new String[]{"TAGS"}, "false", "false");
			UserDefinedFields.UpdateACColumnConfigurationCSSAndHeaderInvisible(confId, "IS_FAVOURITE", "favourite_personal_icon", false);
			UserDefinedFields.updateCustomFieldTable("Ptrx_UDFAccCustAtri", request, true, accountId);
			message = I18NUserUtil.getMsg("java.AddUDFAccountsController.Category__accName__has", accName);
			request.setAttribute("ADDUDFACCOUNT", "TRUE");
		}else{
			isSuccess = false;
			message = I18NUserUtil.getMsg("java.AddUDFAccountsController.Aleast_one_column_should_be");

		}
		// Set on both paths: the list view is chosen by whether the default personal categories
		// are disabled.
		request.setAttribute("VIEW_NAME",(PersonalUtils.isPersonalDefaultCategoriesDisabled()) ? "UDFAccountsWithoutDefaultAccounts" : "UDFAccounts");
		return WebViewAPI.sendResponse(request, response, isSuccess, message, null);
	}
}
