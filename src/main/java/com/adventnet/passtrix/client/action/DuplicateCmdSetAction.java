/*
 * Duplicates the CLI command set named by the setId request parameter through
 * CLICommandsUtil.duplicateCmdSet. It answers with a success flag and a message through
 * WebViewAPI.sendResponse.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.utils.CLICommandsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DuplicateCmdSetAction extends Action {

    private static Logger log = Logger.getLogger(DuplicateCmdSetAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isSuccess = false;
        String message = "";

        try {
            String setIdString = request.getParameter("setId");

            // Without setId the response reports failure with an empty message.
            if (setIdString != null) {
                Long setId = Long.parseLong(setIdString);
                JSONObject json = CLICommandsUtil.duplicateCmdSet(setId);
                // The helper's JSON carries a boolean "status" and, on failure, a "message" that
                // is passed straight to the client.
                isSuccess = json.getBoolean("status");
                if (isSuccess) {
                    message = I18NUserUtil.getMsg("java.resourceAudit.cmdSet.replicate");
                }else{
                    message = json.getString("message");
                }
            }
        } catch (Exception e) {
            // A non-numeric setId (NumberFormatException) or any helper error is logged at INFO
            // and reported as failure using the exception's message.
            log.log(Level.INFO, e.getMessage(), e);
            isSuccess = false;
            message = e.getMessage();
        }
        return WebViewAPI.sendResponse(request, response, isSuccess, message, null);

    }

}
