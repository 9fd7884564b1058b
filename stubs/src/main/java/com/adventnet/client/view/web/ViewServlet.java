/* Stand-in for the outside web-client framework's servlet (no registry serves it): answers *.ve with the
   view controller's processEvent, and *.cc / *.ec with updateViewModel and processPreRendering, then the page
   it returns, and *.pdf with the view exported as a PDF. The ViewConfiguration table maps each view name to its controller, page and SQL. */
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;

public class ViewServlet extends HttpServlet {
	private final Persistence persistence = new Persistence();

	public static ViewModel getViewModel(Persistence persistence, String viewName) throws Exception {
		DataObject dobj = persistence.get("ViewConfiguration", new Criteria(new Column("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("ViewConfiguration");
		return row == null ? null : new ViewModel(viewName, (String) row.get("CONTROLLERCLASS"), (String) row.get("PAGE"), (String) row.get("SQLTEMPLATE"));
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath();
		String viewName = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
		try {
			ViewModel model = getViewModel(persistence, viewName);
			if (model == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view " + viewName);
				return;
			}
			DefaultViewController controller = model.getControllerClass() == null ? new DefaultViewController()
					: (DefaultViewController) Class.forName(model.getControllerClass()).getDeclaredConstructor().newInstance();
			ViewContext viewCtx = new ViewContext(model, request);
			request.setAttribute("VIEW_CONTEXT", viewCtx);
			String page;
			if (path.endsWith(".pdf")) {
				com.adventnet.client.util.pdf.PDFUtil.exportView(getServletContext(), viewCtx, response);
				page = null;
			} else if (path.endsWith(".ve")) {
				ActionForward forward = controller.processEvent(viewCtx, request, response, request.getParameter("EVENT_TYPE"));
				page = forward == null ? null : forward.getPath();
			} else {
				controller.updateViewModel(viewCtx);
				page = controller.processPreRendering(viewCtx, request, response, model.getPage());
			}
			if (page != null && !response.isCommitted()) {
				request.getRequestDispatcher(page).forward(request, response);
			}
		} catch (ServletException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
