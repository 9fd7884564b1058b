/* Stand-in for the outside web-client framework's tab data helper (no registry serves it): the view's tab
   model as JSON, {"selectedTab":..., "tabs":[{name, title, cssclass, templateName, index, active}...]}, each
   title read from the message bundle when it is one of its keys. */
package com.adventnet.client.components.tab.web;

import com.adventnet.client.view.web.ViewContext;
import java.util.Map;
import java.util.ResourceBundle;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabDataUtil {
	public static JSONObject getAsJSON(ViewContext viewCtx) {
		TabModel model = (TabModel) viewCtx.getViewModel();
		ResourceBundle bundle = ResourceBundle.getBundle("messages");
		JSONArray tabs = new JSONArray();
		for (Map<String, String> tab : model.getTabs()) {
			JSONObject json = new JSONObject(tab);
			String title = tab.get("title");
			json.put("title", title != null && bundle.containsKey(title) ? bundle.getString(title) : title);
			json.put("active", tab.get("name").equals(model.getSelectedTab()) ? "active" : "");
			tabs.put(json);
		}
		return new JSONObject().put("selectedTab", model.getSelectedTab() == null ? JSONObject.NULL : model.getSelectedTab()).put("tabs", tabs);
	}
}
