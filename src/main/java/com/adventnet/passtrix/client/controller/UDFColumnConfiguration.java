/*
 * Builds and serves the list views of personal categories. createACTableViewFromTemplate writes a
 * view row, its column list and one column row per template column, and getColumns later finds
 * those columns again by view name. updateViewModel reads that configuration for the requested
 * view, builds a JSON model of its visible columns and, when the category belongs to the signed-in
 * user, its entries. processPreRendering prints that stored model as the response body, so it
 * relies on updateViewModel having set it on the same ViewContext.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list views of the personal categories: makes a category's view from the template view and, as the
 * controller of those views, answers the signed-in user's entries of the category with the view's columns as JSON.
 */
public class UDFColumnConfiguration extends DefaultViewController {

	/**
	 * Settings copied unchanged from each template column, while visibility, header and
	 * transformer are decided per column.
	 */
	private static final String[] COPIED = {"SEARCHENABLED", "SORTENABLED", "CSSCLASS", "HEADERINVISIBLE"};

	/**
	 * Makes the view viewName from the template view: its configuration and every column of the template;
	 * the columns named in viewCols are shown, with the header dispCols gives (when it gives one) and the transformer.
	 */
	public static void createACTableViewFromTemplate(String templateName, String viewName, String[] viewCols, String[] dispCols, String transformer) throws DataAccessException {
		Row template = PersistenceHandler.getObjects("ViewConfiguration", new Criteria(new Column("ViewConfiguration", "VIEWNAME"), templateName, QueryConstants.EQUAL)).getFirstRow("ViewConfiguration");
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		Row view = new Row("ViewConfiguration");
		view.set("VIEWNAME", viewName);
		// The new view reuses the template's controller, page and SQL template, so it runs the
		// same query and is answered by the same controller.
		for (String column : new String[] {"CONTROLLERCLASS", "PAGE", "SQLTEMPLATE"}) {
			view.set(column, template.get(column));
		}
		dobj.addRow(view);
		Row list = new Row("ACColumnConfigurationList");
		list.set("NAME", viewName);
		dobj.addRow(list);
		// The view and its list are added before the columns are built, because each column row
		// takes the list's NAME_NO from the list row.
		PersistenceHandler.persistence.add(dobj);
		List<String> chosen = Arrays.asList(viewCols);
		DataObject columns = PersistenceHandler.persistence.constructDataObject();
		for (Row templateColumn : getColumns(templateName)) {
			// The position in viewCols also indexes dispCols, and it is -1 when the template
			// column was not chosen.
			int index = chosen.indexOf(templateColumn.get("COLUMNALIAS"));
			Row column = new Row("ACColumnConfiguration");
			column.set("NAME_NO", list.get("NAME_NO"));
			column.set("COLUMNALIAS", templateColumn.get("COLUMNALIAS"));
			column.set("COLUMNINDEX", templateColumn.get("COLUMNINDEX"));
			// When dispCols is given, it needs an entry at every chosen position. For example,
			// with viewCols {"A","B"} and dispCols {"Name"," "}, A is headed "Name" and B keeps
			// the template's DISPLAYNAME because its header is blank.
			boolean hasHeader = index >= 0 && dispCols != null && dispCols[index] != null && !dispCols[index].trim().isEmpty();
			column.set("DISPLAYNAME", hasHeader ? dispCols[index].trim() : templateColumn.get("DISPLAYNAME"));
			// A chosen column is always shown; an unchosen one keeps the template's visibility,
			// and a null VISIBLE counts as hidden.
			column.set("VISIBLE", index >= 0 || Boolean.TRUE.equals(templateColumn.get("VISIBLE")));
			// For chosen columns the given transformer, even a null one, replaces the template's.
			column.set("TRANSFORMER", index >= 0 ? transformer : templateColumn.get("TRANSFORMER"));
			for (String copied : COPIED) {
				column.set(copied, templateColumn.get(copied));
			}
			columns.addRow(column);
		}
		PersistenceHandler.persistence.add(columns);
	}

	/** The columns of the view's column list, in their order. */
	private static List<Row> getColumns(String viewName) throws DataAccessException {
		Long confId = (Long) PersistenceHandler.getObjects("ACColumnConfigurationList", new Criteria(new Column("ACColumnConfigurationList", "NAME"), viewName, QueryConstants.EQUAL))
				.getFirstValue("ACColumnConfigurationList", "NAME_NO");
		return UserDefinedFields.getColumns(confId);
	}

	/** The view UDFAccDetails_<id> shows the entries of the category <id> when it is the signed-in user's. */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		String viewName = viewCtx.getModel().getViewName();
		// The category id is the text after the last underscore, so UDFAccDetails_42 gives "42".
		String categoryId = viewName.substring(viewName.lastIndexOf('_') + 1);
		Long userId = PersistenceHandler.getUserId(viewCtx.getRequest());
		JSONArray columns = new JSONArray();
		JSONArray rows = new JSONArray();
		List<Row> configured = getColumns(viewName);
		for (Row column : configured) {
			// Only visible columns are described in COLUMNS, but each row below carries a value
			// for every configured column.
			if (Boolean.TRUE.equals(column.get("VISIBLE"))) {
				JSONObject json = new JSONObject();
				for (String name : new String[] {"COLUMNALIAS", "DISPLAYNAME", "SEARCHENABLED", "SORTENABLED", "CSSCLASS", "HEADERINVISIBLE"}) {
					// A null value is written as JSONObject.NULL because org.json's put with a
					// null value removes the key instead of storing it.
					json.put(name, column.get(name) == null ? JSONObject.NULL : column.get(name));
				}
				columns.put(json);
			}
		}
		// Entries are added only when the id is numeric and a Ptrx_UDFAccounts row ties that
		// category to the signed-in user; otherwise ROWS stays empty and only the columns are
		// answered.
		if (MSPUtil.isNumeric(categoryId) && !PersistenceHandler.getObjects("Ptrx_UDFAccounts", new Criteria(new Column("Ptrx_UDFAccounts", "UDFACCOUNTID"), Long.valueOf(categoryId), QueryConstants.EQUAL)
				.and(new Column("Ptrx_UDFAccounts", "USERID"), userId, QueryConstants.EQUAL)).isEmpty()) {
			DataObject entries = PersistenceHandler.getObjects("Ptrx_UDFAccDetails", new Criteria(new Column("Ptrx_UDFAccDetails", "UDFACCOUNTID"), Long.valueOf(categoryId), QueryConstants.EQUAL));
			for (Iterator<Row> it = entries.getRows("Ptrx_UDFAccDetails"); it.hasNext();) {
				Row entry = it.next();
				JSONObject json = new JSONObject();
				for (Row column : configured) {
					String alias = (String) column.get("COLUMNALIAS");
					json.put(alias, entry.get(alias) == null ? JSONObject.NULL : entry.get(alias));
				}
				rows.put(json);
			}
		}
		// Model shape: {"VIEWNAME": name, "COLUMNS": [...], "ROWS": [...]}.
		viewCtx.setViewModel(new JSONObject().put("VIEWNAME", viewName).put("COLUMNS", columns).put("ROWS", rows));
	}

	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		response.setContentType("application/json;charset=UTF-8");
		// Prints the JSON model that updateViewModel stored on the same context.
		response.getWriter().print(viewCtx.getViewModel());
		return null;
	}
}
