/*
 * Handles a branding form that saves uploaded logo images under the images directory, stores
 * login-page, legal and policy banner text, and sets the default login skin. Uploaded files arrive
 * as a list in the MULTIPART_FORM_REQUEST request attribute. Each file is checked for upload
 * errors, image type and size before it is written, and each saved web or mobile logo gets an
 * audit entry. Banner and login text then go to PMPUtils together with their enabled flags. The
 * result is sent back through WebViewAPI as a success flag and a localised message, and any
 * exception ends in the generic logo error message.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class Rebrand extends DefaultViewController implements WebConstants	 {
	
	
	private static Logger logger = Logger.getLogger(Rebrand.class.getName());
	
	public ActionForward  processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse
            response, String eventType) throws Exception {
		
		FileOutputStream fos = null;
        FileInputStream imageFileContent = null;
        String message= I18NUserUtil.getMsg("java.Rebrand.Successfully_updated_the_changes");

        boolean isSuccess=true;

		try {
            // These are the base names for the two logos; with MSP on, the org id is appended,
            // e.g. org 7 gives ps_logo_7 and app_logo_7.png, so each organisation has its own
            // files.
            String filename ="ps_logo";
            String mobileFileName = "app_logo.png";
            if(MSPUtil.isMSPEnabled)
            {
                String orgId = MSPUtil.getOrgIdFromThreadLocal();
                filename = filename +"_"+ orgId;
                mobileFileName = "app_logo_"+orgId+".png";
            }
            boolean isErrorImg = false;
            String contentType = null;
            boolean isPMPLogoUpdated = false;
            boolean isMobileLogoUpdated = false;

            //to get the file content from multipart request
            if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null){
            	ArrayList<UploadedFileItem> filesList= (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
            	for(UploadedFileItem uploadedFileItem : filesList){
            		File f = uploadedFileItem.getUploadedFile();
            		String fieldName = uploadedFileItem.getFieldName();
    				// Only one input stream is open at a time: the previous file's stream is
    				// closed before the next one is opened, and the last one is closed in finally.
    				if(imageFileContent != null)
    				{
    				imageFileContent.close();
    				}
    				imageFileContent = new FileInputStream(f);
    				contentType = uploadedFileItem.getRequestContentType();
    				isErrorImg = uploadedFileItem.hasErrors();
    				if(imageFileContent!= null && imageFileContent.available() >0)
    				{
    					if(!isErrorImg){
    						// The extension comes from the MIME type, e.g. image/jpeg gives jpeg;
    						// only png, jpeg, gif and bmp pass the check below, and a rejected
    						// file is skipped while the loop goes on with the rest.
    						String format= contentType.replaceAll("image/", "");
    						format = format.toLowerCase();
    						if(!contentType.equalsIgnoreCase("image/png") && !contentType.equalsIgnoreCase("image/jpeg") && !contentType.equalsIgnoreCase("image/gif") && !contentType.equalsIgnoreCase("image/bmp")){
    							System.out.println("Invalid image file format");
    							message= I18NUserUtil.getMsg("java.Rebrand.Invalid_logo_FileError_while_saving");
    							isSuccess=false;
    							continue;
    						}
    						// The web logo gets its base name plus the extension, e.g.
    						// ps_logo.jpeg, while the mobile logo always uses its fixed .png name
    						// whatever type was uploaded.
    						if(fieldName.equalsIgnoreCase("logoimage")) {
                                filename = filename.concat(".").concat(format);
                            }else if(fieldName.equalsIgnoreCase("mobilelogoimage")) {
                                filename = mobileFileName;
                            }
    						// On a freshly opened file stream, available() gives the file's size
    						// here, so the whole file is read into one buffer.
    						byte[] b = new byte[imageFileContent.available()];
    						imageFileContent.read(b);
    						// A file must be under 51200 bytes; a larger one sets the size message
    						// and is not written.
    						if(b.length<51200) {
    							if(b.length!=0){
    								File file = new File(MSPConstants.IMAGES_DIR+filename);
    								fos = new FileOutputStream(file);
    								fos.write(b);
    								fos.close();
    								if(fieldName.equalsIgnoreCase("logoimage")) {
                                        // Only the web logo's name is recorded through MSPUtil.
                                        MSPUtil.setLogoFileName(filename);
                                    }
    							}
    							message= I18NUserUtil.getMsg("java.Rebrand.Successfully_updated_the_changes");
    							if(fieldName.equalsIgnoreCase("logoimage")) {
                                    isPMPLogoUpdated = true;
                                }if(fieldName.equalsIgnoreCase("mobilelogoimage")) {
                                    isMobileLogoUpdated = true;
                                }
    							// message and isSuccess are overwritten for each file, so the
    							// response reflects the last file handled even if an earlier one
    							// failed.
    							isSuccess=true;
    						} else {
    							message = I18NUserUtil.getMsg("java.AddType.Image_size_should_not_exceed");
    							isSuccess=false;
    							continue;
    						}
    					} else {
    						System.out.println("Invalid image file format");
    						message= I18NUserUtil.getMsg("java.Rebrand.Invalid_logo_FileError_while_saving");
    						isSuccess=false;
    					}
    				}
            	}
			}
            // The audit details are gathered once and reused for the logo entries and the banner
            // entry below.
            Long userId = PersistenceHandler.getUserId(request);
            String user = PMPUtils.getUserAuditName(userId);
            String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
            String loginUser = AuthUtil.getUserCredential().getLoginName();
            if(isPMPLogoUpdated){
                PersistenceHandler.userAudit(user, loginUser, ipAddress,AuditConstants.rebrand, I18NUtil.getMsg("java.PMPUtils.PMP_Logo_Changed"));
            }
            if(isMobileLogoUpdated) {
                PersistenceHandler.userAudit(user,loginUser,ipAddress, AuditConstants.rebrand, I18NUtil.getMsg("java.PMPUtils.Mobile_Logo_Changed"));
            }
			String bannerLink = request.getParameter("BANNER_LINK");
			String bannerButton = request.getParameter("BANNER_BUTTON");
			String legalContent = request.getParameter("LEGAL_BANNER");
			// A missing LEGAL_BANNER or POLICY_BANNER parameter makes getBytes throw, which ends
			// in the generic error message after any logos have already been written.
			ByteArrayInputStream legalBannerStream = new ByteArrayInputStream(legalContent.getBytes("UTF-8"));
			String policyBannerLink = request.getParameter("POLICY_BANNER_LINK");
			String policyContent = request.getParameter("POLICY_BANNER");
			ByteArrayInputStream policyBannerStream = new ByteArrayInputStream(policyContent.getBytes("UTF-8"));
			String loginContent = request.getParameter("LOGIN_CONTENT");
			String isLegalBannerChecked = request.getParameter("IS_LEGALBANNER");
			String isPolicyBannerChecked = request.getParameter("IS_POLICYBANNER");
			boolean isLegalBannerEnabled = false;
			boolean isPolicyBannerEnabled = false;
			// A checkbox counts as ticked whenever its parameter is present, whatever its value.
			if(isLegalBannerChecked != null )
			{
				isLegalBannerEnabled = true;
			}
			if(isPolicyBannerChecked != null)
			{
				isPolicyBannerEnabled = true;
			}
			String defaultSkin = request.getParameter("loginColor");

            String loginMessage = PMPUtils.getLoginPageMessage();

            if(loginMessage == null)
            {
             loginMessage = ProductUtil.getLoginPageContent();
            }
            //removing the html markup of the stored message
            if(loginMessage != null ){
                loginMessage = loginMessage.replace("<br>", "");
                loginMessage = loginMessage.replace("<a href=\"\">getting started guide</a>", "");
                loginMessage = loginMessage.replace("<ul>", "");
                loginMessage = loginMessage.replace("</ul>", "");
                loginMessage = loginMessage.replace("<li>", "");
                loginMessage = loginMessage.replace("</li>", "");
            }
            // When the submitted text matches the stripped stored text, the product default
            // content from ProductUtil, with its markup, is saved in place of the plain submitted
            // text.
            if(loginMessage.equals(loginContent))
            {
             loginContent = ProductUtil.getLoginPageContent();
            }
            ByteArrayInputStream loginContentStream = new ByteArrayInputStream(loginContent.getBytes("UTF-8"));
            // available() on a byte-array stream is never negative, so this branch runs on every
            // request that gets this far, saving the banners and writing a login-text audit entry.
            if(isLegalBannerEnabled || (loginContentStream != null && loginContentStream.available() >= 0) || isPolicyBannerEnabled  )
			{
	            PMPUtils.updateLegalBannerMessage(bannerLink, policyBannerLink, bannerButton, legalBannerStream, loginContentStream, policyBannerStream, isLegalBannerEnabled, isPolicyBannerEnabled);
	            PersistenceHandler.userAudit(user, loginUser, ipAddress,AuditConstants.rebrand, I18NUtil.getMsg("java.PMPUtils.Login_Text_Changed"));
			}
			// The skin changes only when a non-empty loginColor is sent, and it is passed along
			// with the user id and org id.
			if( defaultSkin != null && !defaultSkin.isEmpty())
			{
				String orgIdStr = MSPUtil.getOrgIdFromThreadLocal();
				PMPUtils.setDefaultSkin(userId,orgIdStr,defaultSkin);
			}
		}catch(Exception ex) {
			logger.log(Level.SEVERE,"Exception while saving the logo file",ex);
			message= I18NUserUtil.getMsg("java.Rebrand.Invalid_logo_FileError_while_saving");
			isSuccess=false;
		} finally {
			// Closes whatever streams are still open, including after a skipped or failed file.
			if(imageFileContent != null)
			{
			imageFileContent.close();
			}
			if(fos!=null)
	        {
	            fos.close();
	        }
	        
		}
		return WebViewAPI.sendResponse(request, response, isSuccess, message, null);
	}
}
