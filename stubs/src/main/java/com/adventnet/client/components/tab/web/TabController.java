/* Stand-in for the outside web-client framework's tab view controller (no registry serves it): the tabs of
   the view come from the TabConfiguration table, less those whose ROLENAME the user lacks; the selected tab is
   the request's selectedTab or the first. A tab view answers getModelAsJSON. */
package com.adventnet.client.components.tab.web;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class TabController extends DefaultViewController {
	public TabModel getTabModel(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		List<Map<String, String>> tabs = new ArrayList<Map<String, String>>();
		try (Connection con = PersistenceInitializer.getConnection(); PreparedStatement ps = con.prepareStatement(
				"SELECT CHILDVIEWNAME, TITLE, CSSCLASS, TEMPLATENAME, TABINDEX, ROLENAME FROM TabConfiguration WHERE VIEWNAME = ? ORDER BY TABINDEX")) {
			ps.setString(1, viewCtx.getUniqueId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (rs.getString("ROLENAME") == null || request.isUserInRole(rs.getString("ROLENAME"))) {
						Map<String, String> tab = new LinkedHashMap<String, String>();
						tab.put("name", rs.getString("CHILDVIEWNAME"));
						tab.put("title", rs.getString("TITLE"));
						tab.put("cssclass", rs.getString("CSSCLASS"));
						tab.put("templateName", rs.getString("TEMPLATENAME"));
						tab.put("index", rs.getString("TABINDEX"));
						tabs.add(tab);
					}
				}
			}
		}
		String selected = request.getParameter("selectedTab");
		return new TabModel(tabs, selected != null ? selected : tabs.isEmpty() ? null : tabs.get(0).get("name"));
	}

	public void updateViewModel(ViewContext viewCtx) throws Exception {
		viewCtx.setViewModel(getTabModel(viewCtx));
	}

	public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
		return TabDataUtil.getAsJSON(viewCtx);
	}

	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(getModelAsJSON(viewCtx));
		return null;
	}
}
