/* Stand-in for the outside web-client framework's view controller (no registry serves it): an event
   (*.ve) goes to processEvent, a view (*.cc, *.ec) to updateViewModel then processPreRendering. */
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;

public class DefaultViewController {
	public void updateViewModel(ViewContext viewCtx) throws Exception {
	}

	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		return viewUrl;
	}

	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
		return null;
	}
}
