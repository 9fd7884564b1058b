/*
 * Builds the JSON body for replies to client requests and writes it to the servlet response. Each
 * reply carries STATUS and MESSAGE. It can also carry extra entries from a map and one client
 * action from ClientActionResponse, whose value is held per thread. The send methods set the JSON
 * content type and UTF-8, print the string from constructJSONResponse and close the writer, so
 * each response takes a single send call.
 */
package com.adventnet.passtrix.client.util;

import com.adventnet.iam.xss.IAMEncoder;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClientResponseUtil {
	public static final String REFRESH_VIEW_ACTION = "REFRESH_VIEW";
	public static final String EXECUTE_SCRIPT = "EXECUTE_SCRIPT";
	public static final String REFRESH_WINDOW = "REFRESH_WINDOW";
	public static final String LOAD_URL = "LOAD_URL";

	public static final int SUCCESS_STATUS = HttpServletResponse.SC_OK;
	public static final int ERROR_STATUS = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	/**
	 * Value 300 (multiple choices) is the status that marks a partial success.
	 */
	public static final int PARTIAL_SUCCESS_STATUS = HttpServletResponse.SC_MULTIPLE_CHOICES;

	public static final String UTF8 = "UTF-8";

	public static final String JSON_CONTENT_TYPE = "application/json";
	public static final String XML_CONTENT_TYPE = "text/xml";
	public static final String HTML_CONTENT_TYPE = "text/html";
	public static final String PLAIN_CONTENT_TYPE = "text/plain";

	private static final Logger LOGGER = Logger.getLogger(ClientResponseUtil.class.getName());


	/**
	 * Each constant pairs a fixed JSON key with a per-thread value. constructJSONResponse writes
	 * that key only when the calling thread has set a value.
	 */
	public static enum ClientActionResponse {
		RefreshView(REFRESH_VIEW_ACTION),
		LoadUrl(LOAD_URL),
		ExecuteScript(EXECUTE_SCRIPT),
		RefreshWindow(REFRESH_WINDOW);

		String key;
		ThreadLocal<String> value = new ThreadLocal<String>();

		ClientActionResponse(String key) {
			this.key = key;
		}

		/**
		 * The value is kept for the calling thread only, so requests answered at the same time keep
		 * their own; it stays set for that thread's later uses until it is replaced.
		 */
		public ClientActionResponse setAction(String action) {
			this.value.set(action);
			return this;
		}
	}

	/**
	 * Closing the writer ends the body, so nothing more can be written to this response after the
	 * call.
	 */
	public static void  sendJSONResponse(HttpServletResponse response,int status,String message,HashMap otherMap) throws Exception{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print(constructJSONResponse(status, message, otherMap, null));
		pout.close();
	}
	
	public static void  sendJSONResponse(HttpServletResponse response,int status,String message,ClientActionResponse cr) throws Exception{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print(constructJSONResponse(status, message, null, cr));
		pout.close();
	}

	public static void sendJSONResponse(HttpServletResponse response,int status,String message) throws Exception {
		sendJSONResponse(response, status, message, (ClientActionResponse) null);
	}

	public static void sendJSONResponseWithRefreshViewAction(HttpServletResponse response,int status,String message,String viewToRefresh) throws Exception{
		// Only a 200 status attaches the action. Any other status, such as 500, sends the plain
		// reply with no REFRESH_VIEW entry.
		ClientActionResponse cr = ((status == HttpServletResponse.SC_OK) ? ClientActionResponse.RefreshView.setAction(viewToRefresh) : null);
		sendJSONResponse(response, status, message, cr);
	}

	public static void sendJSONResponseWithLoadUrlAction(HttpServletResponse response,int status,String message,String urlToLoad) throws Exception{
		ClientActionResponse cr = ((status == HttpServletResponse.SC_OK) ? ClientActionResponse.LoadUrl.setAction(urlToLoad) : null);
		sendJSONResponse(response, status, message, cr);
	}

	/**
	 * Example: status 200, message "Saved" and RefreshView set to "v1" give
	 * {"STATUS":"200","MESSAGE":"Saved","REFRESH_VIEW":"v1"}, with STATUS always a string. A null
	 * message is dropped, because JSONObject.put with a null value removes the key.
	 */
	public static String constructJSONResponse(int status, String message, HashMap otherMap, ClientActionResponse cr) throws Exception{
		JSONObject obj = new JSONObject();
		obj.put("STATUS", String.valueOf(status));
		obj.put("MESSAGE", message);
		if(otherMap != null){
			for (Iterator it = otherMap.keySet().iterator(); it.hasNext();) {
				String key = it.next().toString();
				Object val = otherMap.get(key);
				// String and Long values end up as strings, so a Long 42 is written as "42", not
				// 42. Other values go in as they are.
				if(val instanceof String){
					val = val.toString();
				}else if(val instanceof Long){
					val = val.toString();
				}
				obj.put(key, val);
			}
		}
		// The action is put after the map entries, so it replaces a map entry that has the same
		// key.
		if(cr != null && cr.value.get() != null){
			obj.put(cr.key, cr.value.get());
		}
		return encodeJSONString(obj);
	}
	
	/**
	 * Builds a one-entry map of the type that the HashMap overload of sendJSONResponse takes.
	 */
	public static HashMap<String, String> getActionMap(String actionkey, String actionValue) {
		HashMap<String, String> toRet = new HashMap<String, String>();
		toRet.put(actionkey, actionValue);
		return toRet;
	}

	public static String encodeJSONString(JSONObject object) {
		return object.toString();
	}
	
	public static String encodeJavaScript(Object data) {
		// Null input returns null, not the text "null" that String.valueOf would give.
		if(data != null) {
			return IAMEncoder.encodeJavaScript(String.valueOf(data));
		}
		return null;
	}
	
}
