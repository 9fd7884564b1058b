/* Stand-in for the outside web-client framework's tab model (no registry serves it): the tabs of a tab view
   that the signed-in user may see, in order, each a map of name, title, cssclass, templateName and index. */
package com.adventnet.client.components.tab.web;

import java.util.List;
import java.util.Map;

public class TabModel {
	private final List<Map<String, String>> tabs;
	private final String selectedTab;

	public TabModel(List<Map<String, String>> tabs, String selectedTab) {
		this.tabs = tabs;
		this.selectedTab = selectedTab;
	}

	public List<Map<String, String>> getTabs() {
		return tabs;
	}

	public String getSelectedTab() {
		return selectedTab;
	}
}
