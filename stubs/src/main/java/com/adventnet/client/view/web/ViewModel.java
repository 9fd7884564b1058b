/* Stand-in for the outside web-client framework's view model (no registry serves it). */
package com.adventnet.client.view.web;

public class ViewModel {
	private final String viewName;
	private final String controllerClass;
	private final String page;
	private final String sqlTemplate;

	public ViewModel(String viewName, String controllerClass, String page, String sqlTemplate) {
		this.viewName = viewName;
		this.controllerClass = controllerClass;
		this.page = page;
		this.sqlTemplate = sqlTemplate;
	}

	public String getViewName() {
		return viewName;
	}

	public String getControllerClass() {
		return controllerClass;
	}

	public String getPage() {
		return page;
	}

	public String getSqlTemplate() {
		return sqlTemplate;
	}
}
