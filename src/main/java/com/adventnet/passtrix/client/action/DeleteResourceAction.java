package com.adventnet.passtrix.client.action;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteResourceAction extends Action {
	
    private static Logger log = Logger.getLogger(DeleteResourceAction.class.getName()); 
    
	/**
	 * A null forward tells Struts not to forward anywhere. No response content is written here.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		return null;

	}

}
