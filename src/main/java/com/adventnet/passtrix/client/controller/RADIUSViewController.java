/*
 * Loads and saves the RADIUS server settings shown on a configuration view. processPreRendering
 * copies the first row of Ptrx_AAARadiusConfig into request attributes for the page, putting the
 * placeholder not_to_display in place of the secret. processEvent writes the submitted form back
 * into that row. Depending on the rbutton1 choice, it either drops the Ptrx_RadiusConfig row or
 * fills it with a server, resource and account name. The placeholder links the two methods: when
 * the form sends it back unchanged, the stored encrypted secret is kept. The outcome goes back
 * through WebViewAPI with a message key that removeSuccessWithFailure switches from Success to
 * Failure.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class RADIUSViewController extends DefaultViewController implements WebConstants{
	
	private static Logger logger = Logger.getLogger(RADIUSViewController.class.getName());
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
			String viewUrl) throws Exception {
		  // Fetches the whole table with no criteria, but only its first row is read, both here
		  // and in processEvent.
		  DataObject dobj = PersistenceHandler.persistence.get("Ptrx_AAARadiusConfig",(Criteria)null);
		  String serverName = "";
		  String serverPort = "";
		  String serverProtocol = "";
		  String serverSecret = "";
		  String retries = "";
		  // With no stored row, every attribute stays an empty string and the page shows blank
		  // fields.
		  if(dobj.containsTable("Ptrx_AAARadiusConfig"))
		  {
			  Row radiusRow = dobj.getFirstRow("Ptrx_AAARadiusConfig");
			  serverName = (String)radiusRow.get("SERVER_NAME");
			  serverPort = radiusRow.get("SERVER_PORT").toString();
			  serverProtocol = (String)radiusRow.get("SERVER_PROTOCOL");
			  // The stored secret is never sent to the page, and processEvent reads this same text
			  // coming back as leave the secret unchanged.
			  serverSecret = "not_to_display";
			  retries = radiusRow.get("RETRIES").toString();
		  }
		  request.setAttribute("SERVER_NAME", serverName);
		  request.setAttribute("SERVER_PORT", serverPort);
		  request.setAttribute("SERVER_PROTOCOL", serverProtocol);
		  request.setAttribute("SERVER_SECRET", serverSecret);
		  request.setAttribute("RETRIES", retries);
		return viewUrl;
	}
	
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request,
			HttpServletResponse response, String eventType) throws Exception {

	   String msgKey=  "java.radius.ConfigurationSuccess";
	   boolean isSuccessMsg = true;
	   try{
	   DataObject ptrxRadObj = PersistenceHandler.persistence.get("Ptrx_RadiusConfig",(Criteria)null);
	   boolean isPtrxRadExists = ptrxRadObj.containsTable("Ptrx_RadiusConfig");
	   
	   DataObject dobj = PersistenceHandler.persistence.get("Ptrx_AAARadiusConfig",(Criteria)null);
	   boolean isExists = dobj.containsTable("Ptrx_AAARadiusConfig");
	   // An existing row is edited in place; otherwise a new row is built, and it is added rather
	   // than updated at the end.
	   Row radiusRow =  isExists ? dobj.getFirstRow("Ptrx_AAARadiusConfig"): new Row("Ptrx_AAARadiusConfig");
	   String serverName = request.getParameter("SERVER_NAME");
	   serverName = MSPUtil.isValid(serverName) ? serverName.trim() : "";
	   radiusRow.set("SERVER_NAME", serverName);
	   // A missing or non-numeric port or retry count throws here, and the catch below turns that
	   // into the failure message before anything is written.
	   radiusRow.set("SERVER_PORT", new Integer(request.getParameter("SERVER_PORT")));
	   radiusRow.set("SERVER_PROTOCOL", request.getParameter("SERVER_PROTOCOL"));
	   radiusRow.set("RETRIES", Integer.valueOf(request.getParameter("RETRIES")));
	   
	   String secret = request.getParameter("SERVER_SECRET");
	   // A missing rbutton1 throws here and ends in the failure message; any other value skips
	   // both branches but still saves the AAA row.
	   if(request.getParameter("rbutton1").equals("radiussecret"))
	   {
		   if( isPtrxRadExists ) {
		   	// Choosing a plain secret removes the Ptrx_RadiusConfig entry, and this delete is
		   	// committed before the AAA row is saved, so it stays even if that later save fails.
		   	ptrxRadObj.deleteRow(ptrxRadObj.getFirstRow("Ptrx_RadiusConfig"));
		   	PersistenceHandler.persistence.update(ptrxRadObj);
		   }
		   if(!secret.equals("not_to_display")){
               radiusRow.set("SERVER_SECRET", PMPAPI.getInstance().getPMPED().encryptPassword(secret));
           }
	   }
	   else if(request.getParameter("rbutton1").equals("pmpaccount"))
	   {
		   Row ptrxRadiusRow = isPtrxRadExists ? ptrxRadObj.getFirstRow("Ptrx_RadiusConfig"): new Row("Ptrx_RadiusConfig");
		   ptrxRadiusRow.set("RADIUSSERVER", serverName);
		   ptrxRadiusRow.set("RESOURCEID", request.getParameter("SysName"));
		   ptrxRadiusRow.set("ACCOUNTID", request.getParameter("accName"));
		   if(!isExists){ //a new configuration row still needs a secret value
		       if(secret != null && !secret.trim().equals("") && !secret.equals("not_to_display")){
	               radiusRow.set("SERVER_SECRET", PMPAPI.getInstance().getPMPED().encryptPassword(secret));
		       }
		       else{
	               radiusRow.set("SERVER_SECRET", PMPAPI.getInstance().getPMPED().encryptPassword("not_to_display"));
		       }
		   }
		   if(isPtrxRadExists) {
			   ptrxRadObj.updateRow(ptrxRadiusRow);
			   PersistenceHandler.persistence.update(ptrxRadObj);
		   }
		   else {
			   ptrxRadObj = PersistenceHandler.persistence.constructDataObject();
			   ptrxRadObj.addRow(ptrxRadiusRow);
			   PersistenceHandler.persistence.add(ptrxRadObj);
		   }
	   }
		   if( isExists ) {
           	dobj.updateRow(radiusRow);
           	PersistenceHandler.persistence.update(dobj);
		   }
		   else {
			   dobj = PersistenceHandler.persistence.constructDataObject();
			   dobj.addRow(radiusRow);
			   PersistenceHandler.persistence.add(dobj);
		   }
	   }
	   catch(Exception e)
	   {
		   logger.log(Level.SEVERE,"Exception while updating RADIUS server info ",e);
		   msgKey = removeSuccessWithFailure(msgKey);
		   isSuccessMsg = false;
	   }
	   return WebViewAPI.sendResponse(request, response, isSuccessMsg, msgKey, null);
   }
   
   /**
    * Replaces the last seven characters with Failure, e.g. java.radius.ConfigurationSuccess
    * becomes java.radius.ConfigurationFailure; it does not check that the key ends in Success, and
    * a key shorter than seven characters throws.
    */
   public static String removeSuccessWithFailure( String msgKey )
   {
	   int length = msgKey.length();
	   int successLength = "Success".length();
	   msgKey = msgKey.substring(0,length - successLength )+"Failure";
	   return msgKey;
   }

}
