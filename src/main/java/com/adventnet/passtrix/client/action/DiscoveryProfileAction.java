/*
 * Creates a discovery profile of one of four kinds (profileType "2" SNMP, "3" VMware, "4" Linux,
 * "5" AWS) from a submitted form. Each branch first inserts the base profile through
 * DiscoveryUtils.addDiscoveryProfile, then reads its id back by name and type, checks the
 * type-specific credential fields and stores them against that id. When the credential step is
 * skipped or fails, the base record is deleted so that no profile is left without credentials.
 * Most outcomes are audited as added or failed and then answered through WebViewAPI.sendResponse.
 * The early Linux and AWS returns respond without an audit entry.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DiscoveryProfileAction extends DefaultViewController implements WebConstants {
    
  
    /**
     * PROF_NAME and profileType must be present, and the request must carry a user principal.
     * Otherwise the trim calls or getName throw NullPointerException before anything is stored.
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

         // Stays 0 when profileType matches no branch, or when the base insert fails for types 2
         // and 3. The cleanup at the end then calls deleteDiscoveryProfile(0).
         Long profileId = 0l;
         String profile = request.getParameter("PROF_NAME");
         profile = profile.trim();
         String profileDesc = request.getParameter("PROF_DESC");       
         String profileType = request.getParameter("profileType");
         profileType = profileType.trim();
         String user = request.getUserPrincipal().getName();
         String ipAddress = ClientUtil.getRemoteHost(request);
         boolean isSuccess = false;
         boolean isDiscoverySuccess = false;

         if (profileType.equals("2")) {
            isDiscoverySuccess = DiscoveryUtils.addDiscoveryProfile(profile, profileDesc, 2L);
            if (isDiscoverySuccess) {
                profileId = DiscoveryUtils.getDiscoveryId(profile, 2L);
                String snmpVersion = request.getParameter("snmp_version");
                String snmpPort = request.getParameter("snmp_port");// no i18n
                String read = request.getParameter("snmp_readcommunity");// no i18n
                String write = request.getParameter("snmp_writecommunity");// no i18n
                String snmpUserName = request.getParameter("snmp_username");// no i18n
                String context = request.getParameter("snmp_contextname");// no i18n
                String authProtocol = request.getParameter("snmp_authprotocol");// no i18n
                String authPassword = request.getParameter("snmp_authpassword"); // NO i18N
                String privProtocol = request.getParameter("snmp_privprotocol");// no i18n
                String privPassword = request.getParameter("snmp_privpassword");// no i18n      
                String authResourceId = request.getParameter("SNMP_PR_AUTHPASSWORD_SysName");   // NO i18N
                String authAccountId = request.getParameter("SNMP_PR_AUTHPASSWORD_accName");   // NO i18N
                String privResourceId = request.getParameter("SNMP_PR_PRIVPASSWORD_SysName");   // NO i18N
                String privAccountId = request.getParameter("SNMP_PR_PRIVPASSWORD_accName");   // NO i18N

                // Versions 1 and 2 need only a read community. Version 3 needs a user name and an
                // auth protocol that is neither empty nor "-", plus either an auth password or
                // both the auth resource and account ids. Every version needs a port. For example,
                // version "2" with a read community and port "161" passes. A null snmp_version
                // throws here. A failed check leaves isSuccess false, so the base profile is
                // deleted below.
                if(
                    (((snmpVersion.equals("1") || snmpVersion.equals("2")) && (read != null && !read.equals(""))) ||
                    (snmpVersion.equals("3") && (snmpUserName != null && !snmpUserName.equals("") && authProtocol != null && !authProtocol.equals("") && !authProtocol.equals("-") && ((authPassword != null && !authPassword.equals("")) || (authResourceId != null && !authResourceId.equals("") && authAccountId != null && !authAccountId.equals("")) ) )))&&
                    (snmpPort != null && !snmpPort.equals(""))
                  ){
                    isSuccess = DiscoveryUtils.addSNMPProfile(profileId, user, ipAddress, snmpVersion, snmpPort, read, write, snmpUserName, context, authProtocol, authPassword, privProtocol, privPassword,authResourceId, authAccountId, privResourceId, privAccountId);
               }
            } 
         } else if (profileType.equals("3")) {
            isDiscoverySuccess = DiscoveryUtils.addDiscoveryProfile(profile, profileDesc, 3L);
            if (isDiscoverySuccess) {
                profileId = DiscoveryUtils.getDiscoveryId(profile, 3L);
                String vmwarePort = request.getParameter("vmware_port");
                String vmUserName = request.getParameter("VM_USER_NAME");
                String vmPassword = request.getParameter("VM_PASSWD");
                String resourceId = request.getParameter("vm_SysName");  // NO i18N
                String accountId = request.getParameter("vm_accName");  // NO i18N
                // VMware needs a port and a user name, plus either a password or both a resource
                // id and an account id. Otherwise isSuccess stays false and the final cleanup
                // removes the base profile.
                if (vmwarePort != null && !vmwarePort.equals("") && vmUserName != null && !vmUserName.equals("") && ((vmPassword != null && !vmPassword.equals(""))||(resourceId != null && !resourceId.equals("") && accountId != null && !accountId.equals("")))) {
                    isSuccess = DiscoveryUtils.addVmwareProfile(profileId, user, ipAddress, vmwarePort, vmUserName, vmPassword, resourceId, accountId);
                }
            }
         } else if ("4".equals(profileType)) {
            HashMap linuxProfileData = new HashMap();
            boolean checkAuthFlagUsr;
            boolean checkAuthFlagRoot;
            isDiscoverySuccess = DiscoveryUtils.addDiscoveryProfile(profile, profileDesc, 4L);
            // Nothing was created, so the code responds at once without deleting anything and
            // without an audit entry.
            if (!isDiscoverySuccess) {
                return WebViewAPI.sendResponse(request, response, isSuccess && isDiscoverySuccess, I18NUserUtil.getMsg("java.client.action.DiscoveryProfileAction.Discovery_profile_failed"), null);
            }
            profileId = DiscoveryUtils.getDiscoveryId(profile, 4L);
            String linuxSshPort = request.getParameter("linux_port");
            // A missing or blank port falls back to 22. A non-numeric value makes Long.parseLong
            // below throw NumberFormatException.
            if (linuxSshPort == null || "".equals(linuxSshPort)) { //NO I18N
                linuxSshPort = "22";
            }
            String choice = request.getParameter("linux_user_rbutton1");
            // Placeholders put the id keys and the "user" elevation type in the map even when no
            // later step overwrites them.
            linuxProfileData.put("profileId", profileId);  //NO I18N NO I18N
            linuxProfileData.put("linuxUserResourceId", 0L); //NO I18N NO I18N
            linuxProfileData.put("linuxUserAccountId", 0L); //NO I18N NO I18N
            linuxProfileData.put("linuxRootResourceId", 0L); //NO I18N NO I18N
            linuxProfileData.put("linuxRootAccountId", 0L); //NO I18N NO I18N
            linuxProfileData.put("linuxElevationType", "user"); //NO I18N NO I18N
            linuxProfileData.put("profileId", DiscoveryUtils.getDiscoveryId(profile, 4L)); //NO I18N
            linuxProfileData.put("linuxSshPort", Long.parseLong(linuxSshPort)); //NO I18N
            linuxProfileData.put("linuxUserName", request.getParameter("LINUX_USER_NAME")); //NO I18N
            linuxProfileData.put("linuxUserPrompt", request.getParameter("linux_user_prompt")); //NO I18N
            linuxProfileData.put("userAuthType", choice); //NO I18N
            checkAuthFlagUsr = false;
            // A null linux_user_rbutton1 makes this switch throw NullPointerException. An
            // unrecognised value matches no case and leaves checkAuthFlagUsr false, so the profile
            // is deleted at the final check.
            switch (choice) {
                case "linuxuserpasswd":
                    linuxProfileData.put("linuxUserPassword", request.getParameter("LINUX_USER_PASSWD")); //NO I18N
                    checkAuthFlagUsr = true;
                    break;
                case "pmpaccount":
                    // Both ids must be numeric. A missing or non-numeric value throws after the
                    // base profile has already been inserted.
                    linuxProfileData.put("linuxUserResourceId", Long.parseLong(request.getParameter("linux_user_SysName")));
                    linuxProfileData.put("linuxUserAccountId", Long.parseLong(request.getParameter("linux_user_accName")));
                    checkAuthFlagUsr = true;
                    break;
                case "linuxuserpki":
                    // Reads the uploaded PRIVATEKEY part from the multipart list kept as a request
                    // attribute. A null result deletes the base profile and returns the
                    // resource-addition failure message.
                    byte[] keyFile = DiscoveryUtils.convertKeyFiletoBinaryArray((ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST"), "PRIVATEKEY");
                    if (keyFile != null) {
                        linuxProfileData.put("linuxprivatekeyFileName", request.getParameter("SSHPRIVKEYFILENAME")); //No i18n
                        linuxProfileData.put("linuxprivatekeyPass", request.getParameter("PRIVATEKEYPASS")); //No i18n
                        linuxProfileData.put("linuxprivatekeyFile", keyFile); //No i18n
                        checkAuthFlagUsr = true;
                    } else {
                        checkAuthFlagUsr = false;
                        DiscoveryUtils.deleteDiscoveryProfile(profileId);
                        return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.AddResourceAction.Resource_addition_failed_16mb"), null);
                    }
                    break;
            }
            choice = request.getParameter("accountDiscoveryCheck");
            linuxProfileData.put("accountDiscoveryCheck", choice); //No i18n
            // Without account discovery no root credentials are needed, so the root check counts
            // as passed.
            checkAuthFlagRoot = true;
            // Once discovery is enabled, the root check passes only for "su" with a password or
            // account choice, or for "sudo". Any other elevation type leaves it false, and the
            // profile is deleted.
            if (choice != null && "enable".equals(choice)) {
                checkAuthFlagRoot = false;
                choice = request.getParameter("elevationType");
                linuxProfileData.put("linuxElevationType", choice); //No i18n
                if (choice != null && "su".equals(choice)) { //NO I18N
                    choice = request.getParameter("linux_root_rbutton1");
                    linuxProfileData.put("linuxRootName", request.getParameter("LINUX_ROOT_NAME")); //NO I18N
                    linuxProfileData.put("linuxRootPrompt", request.getParameter("linux_root_prompt")); //NO I18N
                    linuxProfileData.put("linuxRootAuthType", choice); //No i18n
                    if ("linuxrootpasswd".equals(choice)) {
                        linuxProfileData.put("linuxRootPassword", request.getParameter("LINUX_ROOT_PASSWD")); //NO I18N
                        checkAuthFlagRoot = true;
                    } else if ("pmpaccount".equals(choice)) { //NO I18N
                        // Unlike the user ids above, the root resource and account ids are stored
                        // as the raw request strings.
                        linuxProfileData.put("linuxRootResourceId", request.getParameter("linux_root_SysName")); //NO I18N
                        linuxProfileData.put("linuxRootAccountId", request.getParameter("linux_root_accName"));
                        checkAuthFlagRoot = true;
                    } else {
                        checkAuthFlagRoot = false;
                    }
                } else if (choice != null && "sudo".equals(choice)) { //NO I18N
                    checkAuthFlagRoot = true;
                }
            }
            // The Linux details are stored only when both the user and the root credential checks
            // passed. Otherwise the base profile is removed and failure is returned without an
            // audit entry.
            if (checkAuthFlagUsr == true && checkAuthFlagRoot == true) {
                isSuccess = DiscoveryUtils.addLinuxProfile(linuxProfileData);
            } else {
                DiscoveryUtils.deleteDiscoveryProfile(profileId);
                return WebViewAPI.sendResponse(request, response, isSuccess && isDiscoverySuccess, I18NUserUtil.getMsg("java.client.action.DiscoveryProfileAction.Discovery_profile_failed"), null);
            }
        } else if ("5".equals(profileType)) { //NO I18N
            HashMap AwsProfileData = new HashMap();
            boolean checkAuthFlagUsr;
            isDiscoverySuccess = DiscoveryUtils.addDiscoveryProfile(profile, profileDesc, 5L);
            if (!isDiscoverySuccess) {
                return WebViewAPI.sendResponse(request, response, isSuccess && isDiscoverySuccess, I18NUserUtil.getMsg("java.client.action.DiscoveryProfileAction.Discovery_profile_failed"), null);
            }
            profileId = DiscoveryUtils.getDiscoveryId(profile, 5L);
            String choice = request.getParameter("aws_dis_rbutton");
            AwsProfileData.put("profileId", profileId);  //NO I18N NO I18N
            AwsProfileData.put("AwsUserResourceId", 0L); //NO I18N NO I18N
            AwsProfileData.put("AwsUserAccountId", 0L); //NO I18N NO I18N
            AwsProfileData.put("profileId", DiscoveryUtils.getDiscoveryId(profile, 5L)); //NO I18N
            AwsProfileData.put("AwsUserName", request.getParameter("AWS_USER_NAME")); //NO I18N
            AwsProfileData.put("userAuthType", choice); //NO I18N
            checkAuthFlagUsr = false;
            // Only "pmpaccount" and "awsuserpki" are handled. Any other value leaves the flag
            // false and leads to deletion below. A null value throws NullPointerException.
            switch (choice) {
                case "pmpaccount":
                    AwsProfileData.put("AwsUserResourceId", Long.parseLong(request.getParameter("aws_SysName")));
                    AwsProfileData.put("AwsUserAccountId", Long.parseLong(request.getParameter("aws_accName")));
                    checkAuthFlagUsr = true;
                    break;
                case "awsuserpki":
                    byte[] keyFile = DiscoveryUtils.convertKeyFiletoBinaryArray((ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST"), "AWSPRIVATEKEY");
                    if (keyFile != null) {
                        AwsProfileData.put("AwsprivatekeyFileName", request.getParameter("AWSPRIVKEYFILENAME"));//No i18n
                        String pass = request.getParameter("AWSPRIVATEKEYPASS"); //No i18n
                        // An empty passphrase is replaced by the key file name parameter. A
                        // missing parameter (null) is not equal to "", so null is stored.
                        if(!"".equals(pass)){ //No i18n
                          AwsProfileData.put("AwsprivatekeyPass", request.getParameter("AWSPRIVATEKEYPASS")); //No i18n
                        }else{ 
                          AwsProfileData.put("AwsprivatekeyPass", request.getParameter("AWSPRIVKEYFILENAME"));//No i18n
                        }
                        AwsProfileData.put("AwsprivatekeyFile", keyFile); //No i18n
                        checkAuthFlagUsr = true;
                    } else {
                        checkAuthFlagUsr = false;
                        DiscoveryUtils.deleteDiscoveryProfile(profileId);
                        return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.AddResourceAction.Resource_addition_failed_16mb"), null);
                    }
                    break;
            }
            // Only a passing credential check leads to addAwsProfile. Otherwise the base profile
            // is deleted and failure is returned without an audit entry.
            if (checkAuthFlagUsr == true) {
                isSuccess = DiscoveryUtils.addAwsProfile(AwsProfileData);
            } else {
                DiscoveryUtils.deleteDiscoveryProfile(profileId);
                return WebViewAPI.sendResponse(request, response, isSuccess && isDiscoverySuccess, I18NUserUtil.getMsg("java.client.action.DiscoveryProfileAction.Discovery_profile_failed"), null);
            }
        }
        
        // Reached when the type 2 or 3 checks failed, when any add*Profile call returned false, or
        // when the type is unknown. The base record is removed in each of these cases.
        if (!isSuccess) {
            DiscoveryUtils.deleteDiscoveryProfile(profileId);
        }
        // Success requires both the base insert and the type-specific insert, and is audited with
        // discoveryProfileAdded.
        if (isSuccess && isDiscoverySuccess) {
            PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.PersistenceHandler.Discovery_Profile") + " : " + profile, I18NUserUtil.getMsg("java.AddAccountAction.NA"), user, ipAddress, AuditConstants.discoveryProfileAdded, I18NUtil.getMsg("java.client.action.DiscoveryProfileAction.Discovery_profile_added"));
            return WebViewAPI.sendResponse(request, response, isSuccess && isDiscoverySuccess, I18NUserUtil.getMsg("java.client.action.DiscoveryProfileAction.Discovery_profile_added"), null);
        }      
        // Every other path reaching here is audited as a failed addition before the failure
        // response is sent.
        PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.PersistenceHandler.Discovery_Profile") + " : " + profile, I18NUserUtil.getMsg("java.AddAccountAction.NA"), user, ipAddress, AuditConstants.discoveryProfileAdditionFalied, I18NUtil.getMsg("java.PersistenceHandler.Discovery_Profile_Addition_Failed"));
        return WebViewAPI.sendResponse(request, response, isSuccess && isDiscoverySuccess, I18NUserUtil.getMsg("java.client.action.DiscoveryProfileAction.Discovery_profile_failed"), null);
    }
}
