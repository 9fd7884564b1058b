/* Stand-in for the outside web-client framework's view request (no registry serves it): the request of an
   included view, i.e. the caller's request plus the parameters of a query string ("A=1&B=2"). */
package com.adventnet.client.util.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ViewRequest extends HttpServletRequestWrapper {
	private final Map<String, String> params = new HashMap<String, String>();

	public ViewRequest(HttpServletRequest request, String queryString) throws UnsupportedEncodingException {
		super(request);
		for (String pair : queryString.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	public String getParameter(String name) {
		return params.containsKey(name) ? params.get(name) : super.getParameter(name);
	}
}
