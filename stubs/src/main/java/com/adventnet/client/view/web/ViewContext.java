/* Stand-in for the outside web-client framework's view context (no registry serves it): the view being
   answered, its request and its state parameters (kept in the session per view). */
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext {
	private final ViewModel model;
	private final HttpServletRequest request;
	private final Map<String, Object> urlState = new HashMap<String, Object>();
	private Object viewModel;

	public ViewContext(ViewModel model, HttpServletRequest request) {
		this.model = model;
		this.request = request;
	}

	public ViewModel getModel() {
		return model;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getUniqueId() {
		return model.getViewName();
	}

	public Object getViewModel() {
		return viewModel;
	}

	public void setViewModel(Object viewModel) {
		this.viewModel = viewModel;
	}

	public Object getURLStateParameter(String name) {
		Object value = urlState.get(name);
		return value != null ? value : request.getParameter(name);
	}

	public void setURLStateParameter(String name, Object value) {
		urlState.put(name, value);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> sessionState() {
		HttpSession session = request.getSession(true);
		String key = "VIEW_STATE_" + model.getViewName();
		Map<String, Object> state = (Map<String, Object>) session.getAttribute(key);
		if (state == null) {
			state = new HashMap<String, Object>();
			session.setAttribute(key, state);
		}
		return state;
	}

	public Object getStateOrURLStateParameter(String name) {
		Object value = getURLStateParameter(name);
		return value != null ? value : sessionState().get(name);
	}

	public void setStateOrURLStateParam(String name, Object value) {
		setURLStateParameter(name, value);
		sessionState().put(name, value);
	}
}
