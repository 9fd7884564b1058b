/* Stand-in for the outside web-client framework's API (no registry serves it). */
package com.adventnet.client.view.web;

import java.io.IOException;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

public class WebViewAPI {
	public static final String ROOT_VIEW = "/PassTrixHome.cc";

	/** Writes {"STATUS":..., "MESSAGE":...} and the map's entries as JSON; the caller forwards nowhere. */
	public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean isSuccess, String message, Map<?, ?> map) throws IOException {
		JSONObject json = new JSONObject();
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				json.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		json.put("STATUS", isSuccess ? "SUCCESS" : "FAILURE");
		json.put("MESSAGE", message == null ? "" : message);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(json.toString());
		response.getWriter().flush();
		return null;
	}

	public static String getRootViewURL(HttpServletRequest request) {
		return ROOT_VIEW;
	}
}
