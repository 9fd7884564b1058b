/*
 * Edits an existing API user from a form post and answers every outcome through
 * WebViewAPI.sendResponse. Any request value flagged by the whitelist or blacklist check stops the
 * request, and so do a forbidden target role or a missing license slot. Otherwise any uploaded
 * public key and certificate are read and the user is saved through PMPAPIUtils.editCLIUser. Only
 * when that save succeeds are the REST API token, super admin scope and role updated and audited.
 * Streams opened on uploaded files are closed in the finally block, even on early returns.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditAPIUser extends Action
{
	
	private static Logger log = Logger.getLogger(EditAPIUser.class.getName());  
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
			// The principal name is the actor recorded in every audit entry below.
			String loginUser = request.getUserPrincipal().getName();
			Long loginUserId = PersistenceHandler.getUserId(request);
			// A super admin editor may change the target's super admin scope even when the global
			// super admin setting is off.
			boolean isLoginUserSA = ResourceUtils.isSuperAdmin(loginUserId);
			String ipAddress = ClientUtil.getRemoteHost(request);
			// USER_ID is parsed outside the try block, so a missing or non-numeric value
			// propagates to the caller instead of producing an error response.
			Long userId = new Long(request.getParameter("USER_ID"));
			String userName=PMPUtils.getUserName(userId);
			HashMap restApiDetail=PMPAPIUtil.getInstance().getRestAPIDetailsForUser(userId);
			// hostName stays empty when the user has no REST API detail; the catch block compares
			// exception messages against it.
			String hostName = "";
			InputStream pkDataIns = null;
			InputStream xmlrpcCertIns = null;
			if(restApiDetail!=null && restApiDetail.size()!=0){
				hostName=(String)restApiDetail.get("DNSNAME");
			}
			try{
				// Each parameter value is checked; the first flagged value is audited with that
				// value and ends the request before anything is written.
				Enumeration reqParamNames = request.getParameterNames();
				while(reqParamNames.hasMoreElements()){
					String reqName = (String)reqParamNames.nextElement();
					if(reqName != null){
						String reqVal = request.getParameter(reqName);
						boolean xssWhiteListError = false;
						boolean xssBlackListError = false;
						if(reqVal!=null)
						{
							xssWhiteListError = ClientUtil.isWhiteListed(reqVal);
							xssBlackListError = ClientUtil.isBlackListed(reqVal);
						}
						if(xssWhiteListError || xssBlackListError)
						{	
							PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),loginUser,ipAddress, AuditConstants.harmfulContentEntered,I18NUtil.getMsg("java.AddAccountAction.PMP_detected_harmful_content_in")+reqVal);
							return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.PMPAPIUtils.PMP_detected_harmful_content_in"),null);
						}
					}
				}
				
				boolean isSuccess = true;
				
				// Only the presence of OWNERNAMEOPTION matters, not its value.
				String ownerNameOption = request.getParameter("OWNERNAMEOPTION");
				boolean isOwnerNameEnabled = false;
				if(ownerNameOption!=null)
				{
					isOwnerNameEnabled=true;	
				}
				
				// A non-numeric ROLE reaches the catch block and yields the generic edit error.
				long newRole_Ptrx_RoleId = Long.parseLong(request.getParameter("ROLE"));
				RoleUtil.getMappedAAARoleId(newRole_Ptrx_RoleId);
				String newRole = RoleUtil.getUserRoleName(newRole_Ptrx_RoleId);
				// Index 0 of the value array is the role name used for the license check and the
				// role change; index 1 is the display name used in the audit text.
				Map.Entry<Long, String[]> oldRoleData = PMPUserUtil.getUserRoleProperties(userId);
				String oldRole = oldRoleData.getValue()[0];
				String oldRoleDisplayName = oldRoleData.getValue()[1];

				String dept = request.getParameter("DEPT");
				String location = request.getParameter("LOCATION");
				String superAdmin = request.getParameter("superAdmin");
				String fname = request.getParameter("full_name");
				String email = request.getParameter("email_id");
				String apiStatusval=request.getParameter("restapi");			
				// Both refused roles are rejected before any change is made.
				if("Password Auditor".equals(newRole))
				{
					return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("jjava.AddAPIUser.API_User_addtion_failed_Auditor_Role"),null);
				}
				
				if("Connection User".equals(newRole))
				{
					return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("jjava.AddAPIUser.API_User_addtion_failed_connection_user_Role"),null);
				}
				// The previous REST API state decides later whether a token is created on enabling
				// or deleted on disabling.
				boolean prevApiStatus = false;
				if(restApiDetail!=null && restApiDetail.size()!=0){
					prevApiStatus = (boolean)restApiDetail.get("ISRESTAPIENABLED");
				}
				boolean apiStatus=false;
				String apiKey =null;
				Long expiryTime = null;
				// Only the exact value "enable" turns the API on; any other value leaves it off.
				if(apiStatusval.equals("enable")){
					apiStatus=true;
				}
				if(apiStatus){
					apiKey = request.getParameter("userApiKey");
					
					String apiExpiryVal = request.getParameter("apiKeyExpiry");
					// An expiry of -1 means the key never expires; otherwise keyExpDate in
					// yyyy-MM-dd becomes epoch milliseconds at midnight of that day in the JVM's
					// default time zone.
					expiryTime = -1L;
					if(!apiExpiryVal.equals("NeverExpires")){
						String date = request.getParameter("keyExpDate");
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						Date stDate=dateFormat.parse(date);
						expiryTime = stDate.getTime();
					}
				}
				
				int availableAdminCount = MSPUtil.getAvailableAdminCount();
				boolean oldRoleCountedForLicense = RoleUtil.isRoleCountedForLicense(oldRole);
				boolean roleCountedForLicense = RoleUtil.isRoleCountedForLicenseGivenPtrxRoleId(newRole_Ptrx_RoleId);
				// The edit is blocked only when the user moves from a role not counted for the
				// license to a counted one while no admin slot is free; a user already in a
				// counted role can keep it.
				if (roleCountedForLicense && (!oldRoleCountedForLicense) && availableAdminCount <= 0){
					return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.AddAPIUser.Need_more_Administrators_Contact_passwordmanagerprosupportmanageenginecom"),null);
				}

				byte[] pkData = null;
				byte[] xmlrpcCert = null;
				ArrayList<UploadedFileItem> filesList;
				// The uploaded items are listed under this attribute; only the PUBLIC_KEY and
				// XMLRPC_CERT fields are used, and without uploads both byte arrays stay null when
				// passed to editCLIUser.
				if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
					filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
					for(UploadedFileItem uploadedFileItem : filesList){
						File f = uploadedFileItem.getUploadedFile();
						String fieldName = uploadedFileItem.getFieldName();
						if( "PUBLIC_KEY".equals(fieldName)){
							pkDataIns = new FileInputStream(f);//public key
							pkData = FileUtils.readFileToByteArray(f);
		     
							if(pkDataIns != null){	
								byte b[] = new byte[pkDataIns.available()];
								// The limit is 16*1024*1024 = 16777216 bytes.
								if(b.length > 16*1024*1024){	// more than 16mb
									return WebViewAPI.sendResponse(request, response, false,I18NUserUtil.getMsg("java.AddResourceAction.Resource_addition_failed_16mb"),null);
								}
							}
						}
						if( "XMLRPC_CERT".equals(fieldName)){
							xmlrpcCertIns = new FileInputStream(f);//cert
							xmlrpcCert = FileUtils.readFileToByteArray(f); 
							
							if(xmlrpcCertIns != null){	
								byte b[] = new byte[xmlrpcCertIns.available()];
								if(b.length > 16*1024*1024){	// more than 16mb
									return WebViewAPI.sendResponse(request, response, false,I18NUserUtil.getMsg("java.AddResourceAction.Resource_addition_failed_16mb"),null);
								}
							}
						}
					}
				}
				// If this save reports false, no token, scope or role change is made and the
				// generic error is returned.
				boolean status = PMPAPIUtils.editCLIUser(userId.longValue(),hostName,fname,pkData,xmlrpcCert,dept,location,apiStatus,email,isOwnerNameEnabled);
				if(status)
				{
					if(apiStatus){
						String encryptedAuthToken = null;
						// A blank or missing key gives no token.
						if(apiKey!= null && !apiKey.trim().equals("")){
							encryptedAuthToken = PMPAPIUtil.getAPIEncryptedAuthToken(apiKey, "SHA-512");
						}
						// A token is stored when a new key was given, or when the API is being
						// newly enabled, even with a null token; re-enabling with a blank key
						// leaves the existing token as it is.
						if(encryptedAuthToken != null || (apiStatus && !prevApiStatus))
						{
							PMPAPIUtil.getInstance().addRestApiAuthToken( encryptedAuthToken, userId, expiryTime, "pmpapi");
						}
					
					}else if(!apiStatus && prevApiStatus){
						PMPAPIUtil.getInstance().deleteAPIAuthKey(userId);
					}
					boolean isSuperAdmin = ResourceUtils.isSuperAdmin(userId.longValue());
					boolean isSuperAdminEnabled = AutoLogonHelperUtil.isSuperAdminSettingEnabled();
					// Scope is granted when superAdmin is "true" and either the setting is enabled
					// or the editor is a super admin; if only the permission holds, scope is
					// revoked; if neither holds, scope is left unchanged.
					if(superAdmin != null && superAdmin.equals("true") && (isSuperAdminEnabled || isLoginUserSA)){
						// Promoting a user clears their request-release, dual-approval and
						// access-control rows; a user who is already super admin keeps them and
						// gets no audit entry.
						if (!isSuperAdmin){	// audit only when a normal user's scope is being changed to superadmin

							PersistenceHandler.userAudit(userName,loginUser,ipAddress, AuditConstants.accessScopeChanged,I18NUtil.getMsg("java.EditUser.Super_admin_scope_has_been_given"));
							Criteria cr = new Criteria(new Column("Ptrx_RequestRelease","USER_ID"),userId,QueryConstants.EQUAL);
							PersistenceHandler.delete(cr);
							cr = new Criteria(new Column("Ptrx_DualApproval","USER_ID"),userId,QueryConstants.EQUAL);
							PersistenceHandler.delete(cr);
							cr = new Criteria(new Column("Ptrx_AccessControlUsers","USER_ID"),userId,QueryConstants.EQUAL);
							PersistenceHandler.delete(cr);
						}
						ResourceUtils.addSuperAdmin(userId,true);
					} else if (isSuperAdminEnabled || isLoginUserSA) {
						
						if(isSuperAdmin) {	// audit only when super admin scope is being revoked from superadmin to normal user.
							PersistenceHandler.userAudit(userName,loginUser,ipAddress, AuditConstants.accessScopeChanged,I18NUtil.getMsg("java.EditUser.Super_admin_scope_has_been_revoked"));
						}
							
						ResourceUtils.addSuperAdmin(userId,false);
					}
					// The return value picks between an audit entry naming the old and new role
					// and a plain modification entry.
					boolean isRoleChanged = PMPAPIUtils.editUserRole(userId, oldRole, newRole);
					if(isRoleChanged){
						PersistenceHandler.userAudit(userName,loginUser,ipAddress, AuditConstants.userModified,I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),"java.PersistenceHandler.Role_changed_from_oldRole_to",new String[]{oldRoleDisplayName, RoleUtil.getUserRoleDisplayName(newRole_Ptrx_RoleId)}));
					}else{
						PersistenceHandler.userAudit(userName,loginUser,ipAddress, AuditConstants.userModified);
					}
					// isSuccess is never set false, so this is always a success response.
					return WebViewAPI.sendResponse(request, response, isSuccess, I18NUserUtil.getMsg("java.EditAPIUser.API_User__userName_has",userName),null);
				}
				return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.EditAPIUser.Error_occurred_while_editing_the"),null);
				
			}catch(Exception e){
				e.printStackTrace();
				// An exception whose message equals the stored host name is reported as an unknown
				// host, with the name appended.
				if(hostName.equals(e.getMessage())){
					return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.ImportResourcesAction.Unknown_host_name")+e.getMessage(),null);
				}
				return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.EditAPIUser.Error_occurred_while_editing_the"),null);
			}finally{
				if(pkDataIns != null){
					pkDataIns.close();
				}
				if(xmlrpcCertIns != null){
					xmlrpcCertIns.close();
				}
			}
	}
}
