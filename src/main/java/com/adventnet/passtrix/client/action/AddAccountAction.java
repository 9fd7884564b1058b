/*
 * Handles a Struts form submission that adds one or more accounts to the resource named by the
 * SysId request parameter, and answers through WebViewAPI.sendResponse with a success flag and a
 * localized message. It first builds an account-name array whose slot 0 is empty. It then reads
 * per-account request parameters, named as the account plus a suffix, into maps for dependent
 * service and app-pool handling, session recording, the dormant flag, resource groups and
 * command-line options. For non-certificate resources, these maps and the form arrays go to
 * PersistenceHandler.addAccounts, which may be followed by storing an uploaded SSH private key
 * through the PKI integration. Certificate resources instead read an uploaded CERT_FILE and call
 * ResourceUtils.AddCertificateAccount.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MailTemplateConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.SQLPasswordUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.pki.mapping.util.PKIDataIntegrationUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.manageengine.pki.api.impl.AuditAPI;
import com.manageengine.pki.audit.PKIOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddAccountAction extends Action{
    /**
     * Class-wide logger, used only to record the exception caught in execute.
     */
    private static Logger log = Logger.getLogger(AddAccountAction.class.getName());

	/**
	 * Expects an authenticated request, because the principal's name is read first and passed to
	 * every add and audit call.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String userName = request.getUserPrincipal().getName();
		String ipAddress = ClientUtil.getRemoteHost(request);
		boolean isSuccess = false;
		String errMessage = "";
		String sysId = request.getParameter("SysId");
		// SysId must parse as a long; a NumberFormatException here is raised outside the try
		// block, so it propagates instead of becoming a failure response.
		String sysName = PersistenceHandler.getResourceName(Long.parseLong(sysId));		
		String notes[] = AuthorizationUtil.getParameterValues(request,"Notes");
		String pviewStatus[] = AuthorizationUtil.getParameterValues(request,"pviewstatus_r");
		String userAccounts[] = AuthorizationUtil.getParameterValues(request,"UserAccount");
		String sysType = PersistenceHandler.getOSType(new Long(sysId));
		String accountNamesStr = "";
        String[] userLists = null; 
        
        // For these two types, only names made of letters, digits, underscore, dot or hyphen are
        // kept, and the rest are dropped without notice. For example, ["app_user", "bad name"]
        // becomes ["", "app_user"].
        if("PostgreSQL".equals(sysType) || "Oracle DB Server".equals(sysType))
        {
        	for(int i=0 ; i<userAccounts.length ; i++) {
        		if( (userAccounts[i] != null) && Pattern.matches("^[A-Za-z0-9_.-]+$",userAccounts[i]) ) {
        			accountNamesStr+= "&&&"+userAccounts[i];
        		}
        	}
        	// Because of the leading separator, the split gives ["", "a", "b"]. Real names
        	// therefore start at index 1, which the loop below and the userLists[1] lookups rely
        	// on; other types get the same empty slot at index 0.
        	userLists = accountNamesStr.split("&&&"); 
        }
        else
        {
        	// Prepends "" so index 0 is empty, as with the split result: ["a", "b"] becomes ["",
        	// "a", "b"]. A null input stays null, which skips both per-account loops below.
        	userLists = userAccounts == null ? null : java.util.stream.Stream.concat(java.util.stream.Stream.of(""), java.util.Arrays.stream(userAccounts)).toArray(String[]::new);
		}
        
		String password[] = AuthorizationUtil.getParameterValues(request,"Password");
		String accPolicy[] = AuthorizationUtil.getParameterValues(request,"AccountPolicy");
		String defaultDB[] = AuthorizationUtil.getParameterValues(request,"DefaultDatabase");
		String domain[] = AuthorizationUtil.getParameterValues(request,"Domain");
		String oracle_dn[] = AuthorizationUtil.getParameterValues(request,"ldapdn");	
		HashMap udfHash = PersistenceHandler.getCustomFieldArrayHash(request);
		String syncType = ResourceUtils.getSyncType(sysType);
		boolean isPKIEnabledResType = ResourceUtils.isPKIEnabledResType(syncType);
		String cmdSetId[] = AuthorizationUtil.getParameterValues(request,"cmdSetIds");
		// Replaces null command-set ids with "0" in place, so the array keeps one entry per
		// submitted slot.
		int index =0;
		if(cmdSetId != null){
			for(String setId : cmdSetId){
				if(setId == null){
					cmdSetId[index]="0";
				}
				index++;
			}
		}
		// Generic failure text, kept unless the add succeeds or an exception supplies its own
		// message.
		String message = I18NUserUtil.getMsg("java.AddAccountAction.Error_in_adding_account");
		HashMap userAccVsCLOptions = new HashMap(); //this stores the account vs command line options
		String accountType = I18NUserUtil.getMsg("java.AddAccountAction.Accounts");
		// A checked box sends "on"; an absent parameter leaves private-key use disabled.
		String privateKeyEnabled = request.getParameter("privatekey_checkbox");
		boolean isPrivateKeyEnabled = false;
		if("on".equals(privateKeyEnabled)){
			isPrivateKeyEnabled = true;
		}
		try {
			// Picks the noun used in the success message; resource types other than these three
			// keep the default "Accounts" label.
			if(sysType.equals("Key Store"))
				accountType = I18NUserUtil.getMsg("java.AddAccountToGrpResources.Key");
			else if(sysType.equals("License Store"))
				accountType = I18NUserUtil.getMsg("java.AddAccountToGrpResources.License");
			else if(sysType.equals("File Store"))
				accountType = I18NUserUtil.getMsg("java.AddAccountToGrpResources.File");

			// Decides which branch runs below: the certificate upload path or the general
			// addAccounts path.
			boolean isCertificate = ResourceUtils.isCertificateType(sysType);
			
			// Each map is keyed by account name and only gains an entry when that account's
			// parameter was sent, so a missing key means the option was not chosen.
			HashMap accountRestartServiceMap 	= new HashMap();
			HashMap accountRestartAppPoolMap 	= new HashMap();
			HashMap accountResetServiceMap 		= new HashMap();
			HashMap accountResetAppPoolMap 		= new HashMap();
			HashMap accountResetSchTaskMap 		= new HashMap();
			HashMap accountResetIiswebMap 		= new HashMap();
			HashMap recordRDPMap 				= new HashMap();
			HashMap recordCLIMap 				= new HashMap();
			HashMap oldrecordRDPMap 			= new HashMap();
			HashMap oldrecordCLIMap 			= new HashMap();
			HashMap dormantAccount				= new HashMap();
			HashMap localAccountResetMap 		= new HashMap();

			// In the Windows loop every non-null account gets an entry here, even when its group
			// list stays empty.
			HashMap<String, ArrayList<String>> accountResGrpMap = new HashMap<String, ArrayList<String>>();
			// Only Windows and WindowsDomain resources read dependent-service, app-pool,
			// scheduled-task, IIS and resource-group options.
			if (userLists != null && sysType !=null && (sysType.equals("WindowsDomain") || sysType.equals("Windows")))
			{
				int len = userLists.length;
				for(int i=0;i<len;i++)
				{
					ArrayList<String> resGrpList = new ArrayList<String>();
					String userAcc = userLists[i];
					// Parameter names are built from the account name; for example, account "svc"
					// reads "svc_dr_group_check_id" and "svc_resgroup".
					String dr_group_check_id = request.getParameter(userAcc + "_dr_group_check_id");
					
					if (userAcc!=null)
					{
						// list of resource groups for the user account; an account may belong to more than one
						String userAccResGrps[] = AuthorizationUtil.getParameterValues(request,userAcc + "_resgroup");
						// dependent resources restart service options
						String restartService = request.getParameter(userAcc + "_restartService");
						String restartAppPool = request.getParameter(userAcc + "_restartAppPool");

						String resetService = request.getParameter(userAcc + "_resetService");
						String resetAppPool = request.getParameter(userAcc + "_resetAppPool");
						String resetSchTask = request.getParameter(userAcc + "_resetSchTask");
						String resetIiswebconf = request.getParameter(userAcc + "_resetIiswebconf");
						
						String rdpRecord = request.getParameter(userAcc + "_rdpRecord");
						String cliRecord = request.getParameter(userAcc + "_cliRecord");
						
						String oldrdpRecord = request.getParameter(userAcc + "_oldrdpRecord");
						String oldcliRecord = request.getParameter(userAcc + "_oldcliRecord");
						
						String dormantAcc = request.getParameter(userAcc + "_dormantAcc");
						
						// In the Standard editions the dormant-account flag is discarded for these
						// resource types.
						if(FeatureEditionMapper.isStandardEdition() || FeatureEditionMapper.isStandardNGEdition()){
							
							dormantAcc = null;
						}
																										
						// Resource groups are recorded only when the local reset check id is also
						// present for that account.
						if ((dr_group_check_id != null) && (userAccResGrps != null))
						{
							for (String userAccResGroup : userAccResGrps) {
								resGrpList.add(userAccResGroup);
							}
						}

						if (restartService != null) {
							accountRestartServiceMap.put(userAcc, restartService);
						}
						if (restartAppPool != null) {
							accountRestartAppPoolMap.put(userAcc, restartAppPool);
						}
						
						if (resetService != null) {
							accountResetServiceMap.put(userAcc, resetService);
						}
						if (resetAppPool != null) {
							accountResetAppPoolMap.put(userAcc, resetAppPool);
						}
						if (resetSchTask != null) {
							accountResetSchTaskMap.put(userAcc, resetSchTask);
						}
						if (resetIiswebconf != null) {
							accountResetIiswebMap.put(userAcc, resetIiswebconf);
						}
						
						if(rdpRecord != null){
							recordRDPMap.put(userAcc, rdpRecord);
						}
						if(cliRecord != null){
							recordCLIMap.put(userAcc, cliRecord);
						}
						if(oldrdpRecord != null){
							oldrecordRDPMap.put(userAcc, oldrdpRecord);
						}
						if(oldcliRecord != null){
							oldrecordCLIMap.put(userAcc, oldcliRecord);
						}
						if(dormantAcc != null){
							dormantAccount.put(userAcc, dormantAcc);
						}

						if (dr_group_check_id != null) {
							localAccountResetMap.put(userAcc, dr_group_check_id);
						}
						accountResGrpMap.put(userAcc, resGrpList);
					}
				}
			}
			
			// Autologon helper ids are looked up by name, so the loop below also runs for any OS
			// type that offers one of these SSH, Telnet or RDP helpers.
			Long sshHelperId = SQLPasswordUtil.getAutologonHelperId("SSH");
			Long telnetHelperId = SQLPasswordUtil.getAutologonHelperId("Telnet");
			Long legacySSHHelperId = SQLPasswordUtil.getAutologonHelperId("Legacy SSH");
			Long rdpHelperId = SQLPasswordUtil.getAutologonHelperId("Windows Remote Desktop");
			Long rdpConsoleHelperId = SQLPasswordUtil.getAutologonHelperId("RDP Console Session");
			
			List<Long> helperIdForOs = PMPUtils.getHelperIds(PersistenceHandler.getOsId(sysType));
			
			if(userLists!=null &&("linux".equals(syncType) || "windows".equals(syncType) || "windowsdomain".equalsIgnoreCase(syncType) || SQLPasswordUtil.isSqlAutologonSupported(syncType) 
					|| helperIdForOs.contains(sshHelperId) || helperIdForOs.contains(telnetHelperId) || helperIdForOs.contains(legacySSHHelperId) || helperIdForOs.contains(rdpHelperId) || helperIdForOs.contains(rdpConsoleHelperId))){
				int len = userLists.length;
				// Starts at 1, skipping element 0: the empty slot every type's list starts with.
				for(int i=1;i<len;i++) {
					String userAcc = userLists[i];
					// When this check id is present, the account's command-line options are
					// collected into userAccVsCLOptions.
					String rCheck = request.getParameter(userAcc+"_remote_check_id");
					
					// Recording parameters are read again for every supported type; for a Windows
					// account also handled above, put overwrites the same key with the same
					// request value.
					String rdpRecord = request.getParameter(userAcc + "_rdpRecord");
					String cliRecord = request.getParameter(userAcc + "_cliRecord");
					
					String oldrdpRecord = request.getParameter(userAcc + "_oldrdpRecord");
					String oldcliRecord = request.getParameter(userAcc + "_oldcliRecord");
					
					String dormantAcc = request.getParameter(userAcc + "_dormantAcc");
					
					if(rdpRecord != null){
						recordRDPMap.put(userAcc, rdpRecord);
					}
					if(cliRecord != null){
						recordCLIMap.put(userAcc, cliRecord);
					}
					if(oldrdpRecord != null){
						oldrecordRDPMap.put(userAcc, oldrdpRecord);
					}
					if(oldcliRecord != null){
						oldrecordCLIMap.put(userAcc, oldcliRecord);
					}
					if(dormantAcc != null){
						dormantAccount.put(userAcc, dormantAcc);
					}
					
					if(rCheck != null) {
						HashMap clOptions = new HashMap();
						// These names join prefix and account with no separator; for example,
						// "home_dir" plus "svc" gives "home_dirsvc", and the expiry date comes
						// from "d_show" plus the account.
						String home_dir = request.getParameter("home_dir"+userAcc+"");
						String shell_file = request.getParameter("shell_file"+userAcc+"");
						String inactive_days = request.getParameter("inactive_days"+userAcc+"");
						String expire_date = request.getParameter("d_show"+userAcc+"");
						
						// Empty strings are left out, and an inactive_days value of "-1" counts as
						// not set, so the map holds only options that were actually given.
						if(home_dir != null && !home_dir.equals("")) {
							clOptions.put("home_dir",home_dir);
						}
						if(shell_file != null && !shell_file.equals("")) { 
							clOptions.put("shell_file",shell_file);
				    	}
						if(inactive_days != null && !inactive_days.equals("-1"))  {
							clOptions.put("inactive_days",inactive_days);
				    	}
						if(expire_date != null && !expire_date.equals(""))  {
							clOptions.put("expire_date",expire_date);
				    	}
						userAccVsCLOptions.put(userAcc, clOptions);
					}
				}
			}

			if (!isCertificate) {
				// When the returned list is non-empty, element 0 replaces the custom-field values
				// and element 1 holds uploaded file streams keyed by field.
				ArrayList addnlFileContents = UserDefinedFields.addAccountAddnlFileContents(request, udfHash,form);
				HashMap<String, InputStream> accFileHash = new HashMap<String, InputStream>();
				if(!addnlFileContents.isEmpty())
				{
					udfHash = (HashMap) addnlFileContents.get(0);
					accFileHash = (HashMap<String, InputStream>) addnlFileContents.get(1);
				}
				HashMap<Integer,HashMap> customFields = new HashMap<Integer, HashMap>();
				// Command-set ids travel inside customFields under the key Integer.MAX_VALUE,
				// wrapped in a map under "cmdSetId".
				if(cmdSetId != null && cmdSetId.length >0) {
					HashMap<String,String[]> cmdIdSetMap = new HashMap<String,String[]>();
					cmdIdSetMap.put("cmdSetId", cmdSetId);
					customFields.put(Integer.MAX_VALUE,cmdIdSetMap);
				}
				// The result counts as success only when it equals "SUCCESS", ignoring case; any
				// other string leaves the generic failure message in place.
				errMessage = PersistenceHandler.addAccounts(sysId, sysName, pviewStatus, userLists, password,
						accPolicy, notes, defaultDB, domain, userName, ipAddress, udfHash, accountRestartServiceMap,
						localAccountResetMap, accountResGrpMap, userAccVsCLOptions, null,
						oracle_dn, accFileHash, recordRDPMap, oldrecordRDPMap, recordCLIMap, oldrecordCLIMap,
						 accountRestartAppPoolMap , false,accountResetServiceMap,accountResetAppPoolMap,accountResetSchTaskMap,accountResetIiswebMap,customFields,dormantAccount);
				if (errMessage.equalsIgnoreCase("SUCCESS")) {
					isSuccess = true;
				}
																
				// This private-key step runs only after a successful add, for a PKI-enabled sync
				// type whose resource type allows private keys. It applies to userLists[1], the
				// first submitted account name.
				if(isSuccess && isPKIEnabledResType && ResourceUtils.isPrivateKeyEnabledForResType(sysType))
				{
					ResourceUtils.setPrivateKeyEnabledForAccount(PersistenceHandler.getAccountId(new Long(sysId), userLists[1]), isPrivateKeyEnabled);

					String privateKeyPass = request.getParameter("PRIVATEKEYPASS");
					String fileName       = request.getParameter("SSHPRIVKEYFILENAME");
					String forceEnabled   = request.getParameter("private_key_force_association");
					// The key is processed only when both a file name and a passphrase were sent.
					if(!fileName.isEmpty() && !privateKeyPass.isEmpty())
					{
						InputStream pkStream = null;
						 // Uploads arrive as a list of UploadedFileItem under the
						 // MULTIPART_FORM_REQUEST attribute, and only the PRIVATEKEY field is
						 // used.
						 if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
						 {
							 ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
							 for (UploadedFileItem uploadedFileItem : filesList)
							 {
								 File f  = uploadedFileItem.getUploadedFile();
								 String fieldName = uploadedFileItem.getFieldName();
								 if("PRIVATEKEY".equals(fieldName))
								 {
					                 pkStream = new FileInputStream(f);
					                 // The stored key name is the resource name, the account and
					                 // the current time in milliseconds modulo 10000, for example
					                 // "web01_root_4821".
					                 fileName = sysName+"_"+userLists[1]+"_"+System.currentTimeMillis()%10000;
										  HashMap addPriKeyInPkiMap =	PKIDataIntegrationUtil.addSSHPrivateKeyInPki(fileName, pkStream, privateKeyPass, Long.valueOf(sysId), userLists[1]);
										  // The add counts as successful only when the result
										  // map's "msg" equals "Success"; success is then audited
										  // as privateKeyAdded.
										  if(addPriKeyInPkiMap != null && addPriKeyInPkiMap.containsKey("msg") && "Success".equals(addPriKeyInPkiMap.get("msg")))
										  {
											  PersistenceHandler.resourceAudit(sysName, userLists[1], userName, ipAddress, AuditConstants.privateKeyAdded);
										  }
										  else
										  {
											  // On failure with forced association set to "on",
											  // the result's keyId and userIdsList are mapped
											  // instead and the association is audited. Without
											  // forcing, the PKI message is returned as a failure,
											  // even though the account itself was already added.
											  if("on".equals(forceEnabled))
											  {
												  HashMap addPriKeyInPki = PKIDataIntegrationUtil.mapSSHPrivateKeyInPkikey((Long)addPriKeyInPkiMap.get("keyId"),(ArrayList)addPriKeyInPkiMap.get("userIdsList"));
												  if("Success".equals(addPriKeyInPki.get("msg")))
												  {
													  HashMap auditMap = new HashMap();
													  auditMap.put("reason",I18NUserUtil.getMsg("jsp.resources.useraccount.EditUserAccounts.Use_private_key_WithOutlogin_to_this_account"));
													  auditMap.put("userName", userName);
													  auditMap.put("operation", PKIOperations.AuditTypes.ASSOCIATION);
													  AuditAPI.getInstance().populatePKIAudit(auditMap);
												  }
											  }
											  else
											  {
												  return WebViewAPI.sendResponse(request, response, false, (String)addPriKeyInPkiMap.get("msg"), null);
											  }
										  }
								 }
							 }
						 }
					}
				}
				
			} 
			else 
			{
				// In the certificate branch the resource id is looked up by name, passing null as
				// the second argument.
				Long resourceId = PersistenceHandler.getResourceId(sysName, null);
				if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
					 ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
					 // An empty upload list adds a reason to the failure message, and nothing is
					 // added.
					 if(filesList.isEmpty())
					 {
						 message +=" "+"-"+" "+I18NUtil.getMsg("jsp.failed.to.add.file.isEmpty");
					 }
					 else
					 {
						 for (UploadedFileItem uploadedFileItem : filesList)
						 {
							 File f  = uploadedFileItem.getUploadedFile();
							 String fileName = uploadedFileItem.getFileName();
							 String fieldName = uploadedFileItem.getFieldName();
							
							 // Only the CERT_FILE field is used; each such item adds one
							 // certificate account.
							 if("CERT_FILE".equals(fieldName))
							 {
								 InputStream fileContents = new FileInputStream(f);
				                 if(fileContents != null)
				                 {  
				                 	// The size is taken from available(); anything over 16777216
				                 	// bytes (16 MiB) returns a failure before any account is
				                 	// added.
				                 	byte[] b = new byte[fileContents.available()];
				                 	if(b.length > 16777216)
				                 	{
				                 		fileContents.close();
				                 		return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg(
				                 				"java.AddResourceAction.Resource_addition_failed_16mb"), null);
				                 	}
				                 }
				                 // The certificate path takes a single account name from User1 and
				                 // a note from Note1, not the arrays read earlier.
				                 String userList = request.getParameter("User1");
				                 String note = request.getParameter("Note1");		
				                 
				                 // Custom-field defaults are read with the "accountdefaultvalue"
				                 // prefix, then merged with any additional uploaded files in the
				                 // same way as the general branch.
				                 HashMap valueHash = PersistenceHandler.getCustomFieldHash(request,"accountdefaultvalue");
				                 ArrayList addnlFileContents = UserDefinedFields.addAccountAddnlFileContents(request, valueHash,form);
				                 HashMap<String, InputStream> accFileHash = new HashMap<String, InputStream>();
				                 if(!addnlFileContents.isEmpty())
				                 {
				                 	valueHash = (HashMap) addnlFileContents.get(0);
				                 	accFileHash = (HashMap<String, InputStream>) addnlFileContents.get(1);
				                 }
				                 // The certificate stream is closed only after
				                 // AddCertificateAccount returns, and the add is audited as
				                 // accountAdded only on success.
				                 isSuccess = ResourceUtils.AddCertificateAccount(resourceId, userList, fileContents, fileName, note, valueHash, accFileHash);
				                 fileContents.close();
				                 if(isSuccess)
				                 	PersistenceHandler.resourceAudit(sysName, userList, userName, ipAddress, AuditConstants.accountAdded);
							 }
						 }
					 }
				 }
			}
			
			// The success message is assembled from localized pieces, for example "Accounts added
			// to web01 successfully".
			if (isSuccess) {
				message = accountType + " "+I18NUserUtil.getMsg("java.AddAccountAction.added_to")+" " + sysName + " "+I18NUserUtil.getMsg("java.AddAccountAction.successfully");
			}
		} catch (Exception ex) {
            log.log(Level.SEVERE,"Exception while adding account",ex);
			ex.printStackTrace();
			message = ex.getMessage();
			isSuccess = false;
		}
		return WebViewAPI.sendResponse(request, response, isSuccess,
				message, null);	
	}

	/**
	 * Checks each name against the pattern of letters, digits, underscore, hyphen and dot, and
	 * returns false at the first name that fails; a null array counts as valid.
	 */
	private boolean validateInputs(String[] userLists, String notes[],
			String domain[], String message) {
		boolean isValidate = true;
		if (userLists != null) {
			int len = userLists.length;
			for (int i = 0; i < len; i++) {
				if (!ClientUtil.validateInput(
						"[a-zA-Z0-9_\\-\\.]+$", userLists[i])) {
					message = MailTemplateConstants.getI18NMsg("java.AddAccountAction.Error_in_adding_the_user") + userLists[i];
					return false;
				}
			}
		}
		return isValidate;
	}
}
