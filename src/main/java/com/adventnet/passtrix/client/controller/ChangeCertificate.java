/*
 * Replaces the certificate file stored for an account with an uploaded file. Every request
 * parameter is first screened by the whitelist and blacklist checks. A flagged value is audited
 * and the request is forwarded to the CSS error page with no change made. Otherwise account_id is
 * resolved to its password and resource IDs. The first file in the MULTIPART_FORM_REQUEST
 * attribute is then passed with the notes to ResourceUtils.changeCertificate. The result goes back
 * through WebViewAPI as success, size error or failure, and the input stream is closed in the
 * finally block.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action that replaces the certificate file stored for an account.
 */
public class ChangeCertificate extends Action {

    private static Logger log = Logger.getLogger(ChangeCertificate.class
            .getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        log.log(Level.INFO, "ChangeCertificate.processEvent()");

        String name = null;
        String message = I18NUserUtil.getMsg("java.CustomImportResourcesAction.FAILURE");
        InputStream is = null;
        try {
            String loginName = request.getUserPrincipal().getName();
            String ipAddress = ClientUtil.getRemoteHost(request);
            Enumeration reqParamNames = request.getParameterNames();
            // Screens the value of every parameter name before any account data is read.
            while (reqParamNames.hasMoreElements()) {
                String reqName = (String) reqParamNames.nextElement();
                if (reqName != null) {
                    String reqVal = request.getParameter(reqName);
                    boolean xssWhiteListError = false;
                    boolean xssBlackListError = false;
                    if (reqVal != null) {
                        xssWhiteListError = ClientUtil.isWhiteListed(reqVal);
                        xssBlackListError = ClientUtil.isBlackListed(reqVal);
                    }
                    // The audit reason has the offending value appended, and the method returns
                    // before account_id is parsed.
                    if (xssWhiteListError || xssBlackListError) {
                        PersistenceHandler
                                .userAudit(
                                        I18NUserUtil
                                                .getMsg("java.CustomImportResourcesAction.Not_Applicable"),
                                        loginName,
                                        ipAddress,
                                        AuditConstants.harmfulContentEntered,
                                        I18NUtil
                                                .getMsg("java.AddAccountAction.PMP_detected_harmful_content_in")
                                                + reqVal);
                        return new ActionForward("/jsp/CSSError.jsp");// No I18N
                    }
                }
            }
            name = request.getParameter("account_id");
            String notes = request.getParameter("notes");
            // new Long throws NumberFormatException when account_id is missing or non-numeric. The
            // catch block then returns the generic failure message.
            Long passwdId = PersistenceHandler.getPasswordId(new Long(name));
            Long resourceId = PMPNotificationUtils.getResourceId(new Long(name));
            // Without this attribute, nothing is changed and control falls through to the
            // root-view forward at the end.
            if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST"); // No I18N
                for (UploadedFileItem uploadedFileItem : filesList) {
                    File f = uploadedFileItem.getUploadedFile();
                    is = new FileInputStream(f);
                    String filename = uploadedFileItem.getFileName();
                    // available() serves as the file size and the array is used only for its
                    // length. The limit is 16 × 1024 × 1024 = 16,777,216 bytes: a file of exactly
                    // that size passes, and one byte more is rejected.
                    byte[] b = new byte[is.available()];
                    if (b.length > 16 * 1024 * 1024) {
                        return WebViewAPI.sendResponse(request, response, false,
                                I18NUserUtil.getMsg("java.AddType.Image_size_should_not_exceed_16mb"), null);
                    }
                    log.log(Level.INFO, "File Name : " + filename);
                    // The stream was just created, so it is never null and this condition always
                    // holds. The loop therefore returns on the first element and ignores any
                    // further files.
                    if ((filename != null) || (is != null)) {
                        log.log(Level.INFO, "Notes : " + notes);
                        // Receives the still-open stream, which the finally block closes after
                        // this call returns.
                        ResourceUtils.changeCertificate(passwdId, new Long(
                                name), resourceId, is, filename, notes,
                                loginName, ipAddress);
                        message = I18NUserUtil
                                .getMsg("java.ChangeCertificate.Certificate_changed_successfully");
                        return WebViewAPI.sendResponse(request, response, true,
                                message, null);
                    }
                }
            }
        } catch (Exception ex) {
            // Parse errors, file errors and storage errors all end here with the same invalid-file
            // message.
            log.log(Level.SEVERE,
                    "Exception while saving image file : {0}", ex.getMessage());
            message = I18NUserUtil
                    .getMsg("java.AddType.Invalid_image_FileError_while_saving");
            return WebViewAPI.sendResponse(request, response, false, message,
                    null);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        // Reached only when the multipart attribute is absent or its list is empty.
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
