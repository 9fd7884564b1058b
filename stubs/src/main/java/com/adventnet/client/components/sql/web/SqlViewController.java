/* Stand-in for the outside web-client framework's SQL list-view controller (no registry serves it): takes the
   view's SQL template, puts getVariableValue in each ${NAME} and getSearchCriteria in ${CRITERIA}, runs
   getSQLString's result and answers the rows as JSON ({"VIEWNAME":..., "rows":[{column: value}...]}). */
package com.adventnet.client.components.sql.web;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class SqlViewController extends DefaultViewController {
	public static final String CRITERIA_SLOT = "${CRITERIA}";
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

	/** A template variable that the view's controller does not know. */
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		throw new IllegalArgumentException("No value for ${" + variableName + "} in view " + viewCtx.getUniqueId());
	}

	/** SEARCH_COLUMN and SEARCH_VALUE (comma-separated pairs) as LIKE conditions joined by AND, else (1 = 1). */
	public String getSearchCriteria(ViewContext viewCtx) {
		Object columns = viewCtx.getStateOrURLStateParameter("SEARCH_COLUMN");
		Object values = viewCtx.getStateOrURLStateParameter("SEARCH_VALUE");
		if (columns == null || values == null) {
			return "(1 = 1)";
		}
		String[] names = columns.toString().split(",");
		String[] texts = values.toString().split(",");
		StringBuilder criteria = new StringBuilder();
		for (int i = 0; i < names.length && i < texts.length; i++) {
			criteria.append(i == 0 ? "" : " AND ").append('"').append(names[i].replace("\"", "\"\"")).append("\" LIKE '%")
					.append(texts[i].replace("'", "''")).append("%'");
		}
		viewCtx.setStateOrURLStateParam("SEARCH_COLUMN", columns);
		viewCtx.setStateOrURLStateParam("SEARCH_VALUE", values);
		return criteria.toString();
	}

	public String getSQLString(ViewContext viewCtx) throws Exception {
		String template = viewCtx.getModel().getSqlTemplate();
		template = template.replace(CRITERIA_SLOT, getSearchCriteria(viewCtx));
		Matcher m = VARIABLE.matcher(template);
		StringBuffer sql = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sql, Matcher.quoteReplacement(String.valueOf(getVariableValue(viewCtx, m.group(1)))));
		}
		return m.appendTail(sql).toString();
	}

	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		JSONArray rows = new JSONArray();
		try (Connection con = PersistenceInitializer.getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(getSQLString(viewCtx))) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.put(md.getColumnLabel(i), value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(new JSONObject().put("VIEWNAME", viewCtx.getUniqueId()).put("rows", rows));
		return null;
	}
}
