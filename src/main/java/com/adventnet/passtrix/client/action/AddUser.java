/*
 * Handles a form submission that creates a local user account. It reads and normalizes the request
 * parameters, checks the connection-user and administrator license limits, and stores the user
 * through PersistenceHandler.addNewUser. It then applies follow-up settings: mobile and add-on
 * access, language, status, super-admin rights and edition-specific ownership. Each outcome writes
 * a user audit entry and replies through WebViewAPI.sendResponse with a success flag and a
 * message. An uploaded certificate, if present, is read into a byte array and also opened as a
 * stream, and both go to addNewUser.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.util.PMPRoleUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PasswordGenerator;
import com.adventnet.passtrix.utils.UserSharingUtil;
import com.adventnet.passtrix.utils.UserUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddUser extends Action
{
   private static Logger log = Logger.getLogger(AddUser.class.getName());
   /**
    * Synchronized on the action instance, so on that instance one request's license check and
    * insert finish before another request begins.
    */
   public synchronized ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) 
                   throws Exception
   {
      // Requires an authenticated request; the principal name is recorded as the acting user in
      // every audit entry below.
      String loginUser = request.getUserPrincipal().getName();
      Long loginUserId =PersistenceHandler.getUserId(request);
      boolean isLoginUserSA = ResourceUtils.isSuperAdmin(loginUserId);
      String ipAddress = ClientUtil.getRemoteHost(request);
      
      // A null or zero count means no connection-type users may be added; the role is checked
      // against this right below.
      Long allowedConnectionUserCount=AMPPMPIntegUtil.getAllowedConnectionUserCount();
      
      boolean isSuccess = true;
      String userName = request.getParameter("user");
      userName = MSPUtil.isValid(userName) ? userName.trim() : userName;
      String emailAddress = request.getParameter("mail");
      emailAddress = MSPUtil.isValid(emailAddress) ?  emailAddress.trim() : emailAddress;
      String ptrx_roleId = request.getParameter("ROLE");
      // ROLE must hold a numeric id: it is parsed here and again later, and parsing throws if it
      // is absent or non-numeric. This rejection is audited before the remaining input is read.
      if((allowedConnectionUserCount==null || allowedConnectionUserCount.equals(0l)) && AMPPMPIntegUtil.isConnectionTypeRole(new Long(ptrx_roleId)))
      {
    	  PersistenceHandler.userAudit(userName, loginUser, ipAddress , AuditConstants.userAdditionFailed);
    	  return WebViewAPI.sendResponse(request,response,false,I18NUserUtil.getMsg("java.AddAPIUser.Need_more_Administrators_Contact_passwordmanagerprosupportmanageenginecom"),null);
      }
      String role = RoleUtil.getUserRoleName(Long.valueOf(Long.parseLong(ptrx_roleId)));
      String policy=request.getParameter("Rule");
      String dept = request.getParameter("dept");
      String password = request.getParameter("password");
      
      String location = request.getParameter("location");
      String lname = request.getParameter("lname");
      lname = MSPUtil.isValid(lname) ?  lname.trim() : lname;
      String fname = request.getParameter("fname");
      fname = MSPUtil.isValid(fname) ? fname.trim() : fname;
      
      String secondaryEmailAddress = request.getParameter("secondarymail");
      
      String lang_code=request.getParameter("lang_code");
      
      String landline_countrycode = request.getParameter("landline_countrycode");
	  // Blank phone fields become null so empty strings are not stored; the same rule is repeated
	  // for each phone field below.
	  if(landline_countrycode != null && landline_countrycode.trim().equals("")){
		    landline_countrycode= null;
      }  
      String landline = request.getParameter("landline");
	  if(landline != null && landline.trim().equals("")){
		    landline= null;
      }   
	  String landline_ext = request.getParameter("landline_ext");
	  if(landline_ext != null && landline_ext.trim().equals("")){
		    landline_ext= null;
        }    
	  String mobile_countrycode = request.getParameter("mobile_countrycode");
	  if(mobile_countrycode != null && mobile_countrycode.trim().equals("")){
		  mobile_countrycode= null;
      }      
	  String mobile = request.getParameter("mobile");
      String phoneFactorUserName = request.getParameter("phonefactorusername");
	  
	  if(mobile != null && mobile.trim().equals("")){
		    mobile= null;
      }        
      String rValue = request.getParameter("rbutton");
      String superAdmin=request.getParameter("superAdmin");
      
       String rsaUserName =  request.getParameter("rsausername");
       String radiusUserName = request.getParameter("radiususername");
       String duoUserName=request.getParameter("duousername");

       String twoFactorStat = request.getParameter("twoFactor");
	  
	  String primaryContact = request.getParameter("primarycontact");
	  
	  
	  String isMobileAccessAllowed = request.getParameter("mobileaccess");
	  boolean isMobileAllowed = false;
	  // Only the exact value "enable" turns access on; a missing or any other value leaves it off.
	  if("enable".equals(isMobileAccessAllowed)){
		  isMobileAllowed = true;
	  }
	  String isAddonAccessAllowed = request.getParameter("addonaccess");
	  boolean isAddonAllowed = false;
	  if("enable".equals(isAddonAccessAllowed)){
		  isAddonAllowed = true;
	  }

      byte[] userCertData = null;
     
      InputStream userCertIs = null;
     
       // Pick up the uploaded user certificate, if any
       if( request.getAttribute( "MULTIPART_FORM_REQUEST" ) != null )
       {
          // The multipart attribute carries every uploaded file; only the field named UserCert is
          // used, and if it appears more than once the last one wins.
          ArrayList<UploadedFileItem> filesList=(ArrayList)request.getAttribute( "MULTIPART_FORM_REQUEST" );
          for(UploadedFileItem uploadedFileItem:filesList)
          {
    	      File uploadedFile=uploadedFileItem.getUploadedFile();
    	      String fieldName=uploadedFileItem.getFieldName();
              if("UserCert".equals(fieldName)) {
                  userCertData = FileUtils.readFileToByteArray(uploadedFile);
                  userCertIs = new FileInputStream(uploadedFile);
              }
          }
       }
       if(userCertIs != null){
    	   // The size guard uses available() on the freshly opened stream, and 1024*1024*16 is
    	   // 16,777,216 bytes. A larger certificate closes the stream, audits a failure and stops
    	   // before the user is created.
    	   byte[] buffer = new byte[userCertIs.available()];
    	   if(buffer.length > (1024*1024*16)){
    	   userCertIs.close();
    	   PersistenceHandler.userAudit( userName, loginUser, ipAddress, AuditConstants.userAdditionFailed,I18NUtil.getMsg("java.AddResourceAction.Resource_addition_failed_16mb")
  		);
    	   return WebViewAPI.sendResponse( request, response, false, I18NUserUtil.getMsg("java.AddResourceAction.Resource_addition_failed_16mb"), null );
       }
       }
      if(primaryContact != null && primaryContact.trim().equals("")){
    	  primaryContact = null;
      }
        // The organization id comes from the thread-local context and is used after creation to
        // look up the new user's id.
        Long orgID = new Long(MSPUtil.getOrgIdFromThreadLocal());	
       int availableAdminCount = MSPUtil.getAvailableAdminCount();
       boolean isTwoFactorEnabled= false;
       boolean isTwoFactorEnabledGlobaly = TwoFactorAuthUtils.isTwoFactorEnabledGlobaly();

       // The two-factor name falls back to the login name and becomes the default for the RSA,
       // RADIUS, PhoneFactor and Duo user names filled in below.
       String twoFactorUser = TwoFactorAuthUtils.getTwoFactorName(userName);
       if( twoFactorUser == null ){
    	   twoFactorUser = userName;
       }
        // Two-factor is enabled for the user only when it is enabled globally and the form sent
        // exactly "enable".
        if(twoFactorStat != null && isTwoFactorEnabledGlobaly){
             if(twoFactorStat.equals( "enable")){
        	     isTwoFactorEnabled= true;
        	  }
            }
               
       int serverPort = request.getServerPort( );
       // With no password field and rbutton "same", the password becomes the user name under a
       // fixed policy. A missing or blank password in any other case gets one generated from the
       // requested policy. For example, rbutton "same" with password "" is not null, so a password
       // is generated instead. rbutton must be present whenever the password field is absent.
       if(password == null && rValue.equals("same")){
    	   password = userName;
    	   policy="_PmP_GeN_Pol";
       }
       else if(password == null || password.trim().equals("")){
    	   password = PasswordGenerator.generatePassword(policy);
       }
       if( rsaUserName == null || rsaUserName.trim().equals("")){
          rsaUserName = twoFactorUser;
       }
       if(radiusUserName == null || radiusUserName.trim().equals("")){
           radiusUserName = twoFactorUser;
        }
       if(phoneFactorUserName == null || phoneFactorUserName.trim().equals("")){
           phoneFactorUserName = twoFactorUser;
        }
       
       if(duoUserName == null || duoUserName.trim().equals("")){
    	   duoUserName = twoFactorUser;
       }
      
      boolean roleCountedForLicense = RoleUtil.isRoleCountedForLicense( role );		  
	  // Proceeds only for a known role that either does not count toward the license or while at
	  // least one administrator slot is free. For example, a counted role with availableAdminCount
	  // 0 is rejected with the need-more-administrators message.
	  if( (role != null) && (!roleCountedForLicense  || availableAdminCount > 0) ){		  
		  
        String message = PersistenceHandler.addNewUser(userName, null, userName, emailAddress, password, policy, role, dept, location, serverPort,
                                   fname, lname, isTwoFactorEnabled, rsaUserName, null, landline_countrycode, landline , landline_ext, mobile_countrycode, mobile, primaryContact, phoneFactorUserName , userCertData , userCertIs, radiusUserName,false, secondaryEmailAddress, duoUserName, new Long(0) );
        // addNewUser returns the literal SUCCESS or an error message, which is sent to the client
        // unchanged on failure.
        if(message.equals("SUCCESS"))
        {
        	// The follow-up settings need the new id, so it is looked up by name within the
        	// current organization after the insert.
        	long userId = MSPUtil.getUserId(userName,orgID);
        	PMPAPIUtil.updateUserMobileAccessStatus(userId,isMobileAllowed);
        	PMPAPIUtil.updateUserAddonAccessStatus(userId, isAddonAllowed);
        	I18NUtil.addLanguageCode(userId, lang_code);
            UserUtils.updateUserStatus(Long.valueOf(userId), true, loginUserId);
        	boolean isSuperAdminEnabled = AutoLogonHelperUtil.isSuperAdminSettingEnabled();
        	// Super-admin rights require three things: the request sends "true", either the
        	// super-admin setting is on or the acting user is already a super admin, and the
        	// chosen role includes the super-admin feature.
        	if(superAdmin != null && superAdmin.equals("true") &&
        			(isSuperAdminEnabled || isLoginUserSA) && PMPRoleUtil.doesRoleContainSuperAdminFeatureGivenPtrxRoleId(Long.parseLong(ptrx_roleId)))
        	{
        		ResourceUtils.addSuperAdmin(userId, true);
        	}
        	// In the RAM-only edition the new user gets global ownership, and non-admin roles also
        	// get any connection types selected in connType.
        	if(FeatureEditionMapper.isRAMOnly()) {
	            UserSharingUtil.performGlobalOwnership(userId);
	            if(!RoleUtil.isRoleAdminType(Long.parseLong(ptrx_roleId))){
		            String[] connectionType = AuthorizationUtil.getParameterValues(request, "connType");
		            if(connectionType!=null && connectionType.length > 0){
			            AMPConnector.ampAccess.addConnectionTypeForUser(connectionType, userId);
		            } 
	            }
        	}
            PersistenceHandler.userAudit( userName, loginUser, ipAddress, AuditConstants.userAdded );
            return WebViewAPI.sendResponse( request, response, isSuccess, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.AddUser.User__userName_has_been", new String[]{userName}), null );
        }
        else
        {
            PersistenceHandler.userAudit( userName, loginUser, ipAddress, AuditConstants.userAdditionFailed );
            return WebViewAPI.sendResponse( request, response, false, message, null );
        }

      }
      else
      {
            // On the license rejection path the certificate stream is closed here before auditing.
            if(userCertIs != null){
            	userCertIs.close();
            }
            PersistenceHandler.userAudit( userName, loginUser, ipAddress, AuditConstants.userAdditionFailed );
          	return WebViewAPI.sendResponse( request, response, false, I18NUserUtil.getMsg("java.AddAPIUser.Need_more_Administrators_Contact_passwordmanagerprosupportmanageenginecom"), null );                                              
      }
   }
}
