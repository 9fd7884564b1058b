/*
 * Imports users from Active Directory for one domain and records the domain connection used.
 * processEvent sends persistence logging to an import error file for the request and switches it
 * back to serverout0 in its finally block. It picks credentials from the request or from a stored
 * account, turns each selected OU into an ADS path, and fills a table that maps each user found to
 * the group node name. It then adds each user, either every found user or only the explicit USERS
 * list, with a generated password and the default role. Each user is put into a group named
 * domain_node through createUserGroup. Progress messages build up in ClientLogUtil under the
 * logged-in user's name, and the import status moves between NOTSTARTED, RUNNING and COMPLETED
 * through resetADImportUserStatus.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.authentication.lm.ADHandler;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPReplicator;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.ActiveDirectoryUtil;
import com.adventnet.passtrix.utils.ClientLogUtil;
import com.adventnet.passtrix.utils.PasswordGenerator;
import com.adventnet.passtrix.utils.UserSharingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Handles the request to import the AD Users
 */
public class ImportFromADController extends DefaultViewController implements WebConstants 
{
    private static Logger logger = Logger.getLogger(ImportFromADController.class.getName());

    /**
     * Returns the response from WebViewAPI.sendResponse carrying a success flag and a message;
     * exceptions not caught inside propagate after the log destination is restored.
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        System.out.println(">>>>>>>>>>>>>>> Inside Import From AD Controller >>>>>>>>>>>>>>>>>");
        String homeDir = System.getProperty("server.home");
        Date today = Calendar.getInstance().getTime();
        // Hyphens stand in for colons in the time part; the formatted value is used only in the
        // prefix of console lines.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String datenewformat = formatter.format(today);
        String logFileName = "/logs/import_AD_users_error.txt";
        String logFile = homeDir + logFileName;
        // Log output is redirected for this request only; the finally block points it back at
        // serverout0 even when the method throws.
        PersistenceUtil.initLog(logFile);
        try {
        String userName = request.getUserPrincipal().getName();
        ClientLogUtil.addImportADMessage(userName,I18NUserUtil.getMsg("java.ActiveDirectoryUtil.Importing_AD_user_started"));
        String remoteIPAddress = ClientUtil.getRemoteIPAddress(request);
        String prefix = "[ " + datenewformat + " ] [ " + userName + " ] [ " + remoteIPAddress + " ] ";
        boolean isSuccess = false;
        String domainName_passed = request.getParameter("DOMAINNAME");
        String dcName = request.getParameter("DCNAME");
        String loginName = request.getParameter("LOGINNAME");
        String password = request.getParameter("PASSWORD");
        
        String resId = request.getParameter("RESOURCEID");
        String accId = request.getParameter("ACCOUNTID");
        
        long resourceId = 0;
    	long accountId = 0; 
    	
    	// Both ids default to 0; a non-numeric value makes Long.parseLong throw
    	// NumberFormatException, which leaves the method.
    	if(resId != null) resourceId = Long.parseLong(resId);
    	if(accId != null) accountId = Long.parseLong(accId);
    	// Only when both ids are non-zero does the stored account's name and password replace the
    	// LOGINNAME and PASSWORD parameters.
    	if(resourceId != 0 && accountId != 0) {
    		long passwdId = PersistenceHandler.getPasswordId(accountId);		
    		loginName = ResourceUtils.getAccountName(passwdId);
    		password = PersistenceHandler.getPassword(passwdId);
    	}
    	
        String cUsers = request.getParameter("USERS");
        String[] selectedOUs = AuthorizationUtil.getParameterValues(request,"selectedOUs");
        Hashtable groupHash = new Hashtable();
        if(selectedOUs!=null)
        {
        	int len = selectedOUs.length;
        	for(int i=0; i<len; i++)
        	{
        		String adsPath = null;
        		// Whether an explicit USERS list was sent decides the second boolean passed to
        		// getADSPath.
        		if(cUsers !=null)
        		{
        			adsPath = ActiveDirectoryUtil.getADSPath(domainName_passed, selectedOUs[i], true, true);
        		}
        		else
        		{
        			adsPath = ActiveDirectoryUtil.getADSPath(domainName_passed, selectedOUs[i], false, true);
        		}
        		String nodeName = ActiveDirectoryUtil.getNodeName(false, domainName_passed, selectedOUs[i], false, false, true);
        		// Each OU entry is overwritten with its ADS path, so the fetch loop below queries
        		// AD by path and finds the group name under the same key in groupHash.
        		selectedOUs[i]= adsPath;
        		if(nodeName!=null && adsPath!=null)
        		{
        			groupHash.put(adsPath,nodeName);
        		}
        	}
        }
        System.out.println(Arrays.toString(selectedOUs));
        Enumeration en = request.getParameterNames();
        while(en.hasMoreElements())
        {
            System.out.println("Element "+en.nextElement());
        }
        ArrayList cUserList = new ArrayList();
        if(cUsers != null)
        {
            // USERS is a comma-separated list; each name is trimmed, so "alice, bob" yields alice
            // and bob.
            StringTokenizer st = new StringTokenizer(cUsers, ",");
            while (st.hasMoreTokens())
            {
		String usr = st.nextToken();
                usr = usr.trim();
		cUserList.add(usr);
            }
        }
        System.out.println(prefix+"Connect to the domain : " + domainName_passed + " failed using " 
            + "the below credentials");
        System.out.println(prefix+"Domain Controller : " + dcName);
        System.out.println(prefix+"Login Name : " + loginName);
        String message = "";
        request.setAttribute("_IS_NOT_AD_IMPORT", "true");
        WorkStationDiscoverUtil util  = WorkStationDiscoverUtil.getInstance();
        String errorMsg = "";
        ArrayList userlist = new ArrayList();
        Hashtable userHash = new Hashtable();
        int count = 0;
        // With no OUs selected nothing is fetched, userHash stays empty and errorMsg stays empty,
        // so the request ends in the no-users branch.
        if(selectedOUs!=null)
        {
		int iCount = selectedOUs.length;
            request.setAttribute("ADIMPORT", "RUNNING");
            for (int i = 0; i < iCount; i++) 
            {
                String groupName = (String)groupHash.get(selectedOUs[i]);
                String[] users = null;
                try
                {
                    users = util.getADUsersFromDomain(domainName_passed, selectedOUs[i], loginName, password, "19700101000000", false);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    // A failure for one OU only appends its group name to errorMsg; the loop goes
                    // on with the next OU.
                    errorMsg = errorMsg+I18NUserUtil.getMsg("java.ADGroupsSyncTask.brError_occurred_while_getting_the")+ groupName;
                }
                if(users!=null)
                {
                    System.out.println(Arrays.asList(users));
                }
                if(users!=null && users.length>0)
                {
                    for(int j=0;j<users.length;j++)
                    { 
                        // Keyed by user name, so a user found under several OUs keeps the group
                        // name of the last OU processed.
                        userHash.put(users[j],groupName);
                    }
                }
            }
        }
        message = "";
        // Three outcomes: nothing found and some OU failed, nothing found at all, or users to
        // import; in the first two isSuccess keeps its initial false and the status is reset to
        // NOTSTARTED.
        if(userHash.isEmpty() && !errorMsg.equals(""))
        {
                message = I18NUserUtil.getMsg("java.ActiveDirectoryUtil.Error_occurred_while_getting_the"); 
                ClientLogUtil.addImportADMessage(userName,I18NUserUtil.getMsg("java.ActiveDirectoryUtil.Error_occurred_while_getting_the"));
                request.setAttribute("_AD_IMPORT_ERRMSG", errorMsg); 
                ClientLogUtil.removeADImportMessage(userName);
                PersistenceHandler.resetADImportUserStatus(userName, "NOTSTARTED"); 
        }
        else if(userHash.isEmpty())
        {
                message = I18NUserUtil.getMsg("java.ActiveDirectoryUtil.No_Users_Present_in_the");
                ClientLogUtil.addImportADMessage(userName,I18NUserUtil.getMsg("java.ActiveDirectoryUtil.No_Users_Present_in_the")); 
                PersistenceHandler.resetADImportUserStatus(userName, "NOTSTARTED"); 
        }
        else
        {
            message = "success"; //No I18N
            // The lowercased login name is also the one saved to ActiveDirectoryInfo below.
            loginName = loginName.toLowerCase(); 
            PersistenceHandler.resetADImportUserStatus(userName, "RUNNING");

            ADHandler adh = new ADHandler();
            int length = 0;
            boolean isFromAD = true;
            length=userHash.size();
            Enumeration adUserNames = userHash.keys();
            // Without a USERS list the loop walks every key of userHash; with one it walks only
            // the listed names. For example, 5 users found and USERS "a,b" gives two iterations,
            // for a and b.
            if(cUserList.isEmpty())
            {
            	length=userHash.size();            	
            }
            else
            {
            	length=cUserList.size();
                isFromAD = false;
            }

	    // Becomes true as soon as any user's AD properties are fetched, so the domain record is
	    // saved even when every add fails.
	    boolean isDomainUpdate = false;
            // The default password rule and its id are read once and reused for every user.
            String policy = PersistenceHandler.getDefaultRule();
            Long policyId = PersistenceHandler.getDefaultPasswordRuleId();
            for(int i=0; i<length;i++)
            {
                String user = null;
                if(isFromAD)
                {
                    user = (String)adUserNames.nextElement();
                }
                else
                {
                    user = (String)cUserList.get(i);
                }
                Properties props = adh.getADUserProperty(user,domainName_passed,dcName,loginName,password,false);
                if(props!=null)
                {
                    isDomainUpdate = true;
                    Properties generalProp=(Properties)props.get("General");
                    String emailAddress = null;
                    if(generalProp!=null)
                    		emailAddress = generalProp.getProperty("emailAddress");

                    String landline_countrycode = null;
                    // Blank phone values become null; primaryContact prefers a landline and falls
                    // back to mobile only when no landline is present.
                    String landline=generalProp!=null ? generalProp.getProperty("telephoneNumber") : null;
                    		if(landline !=null && landline.trim().equals("")) {
                                            landline = null;
                                        }
                    String landline_ext = null;

                    String mobile_countrycode = null;
                    String mobile=generalProp!=null ? generalProp.getProperty("mobile") : null;
                    		if(mobile !=null && mobile.trim().equals("")) {
                                            mobile = null;
                                        }
                    String primaryContact=null;
                    if (landline != null) {
                        primaryContact = "landline";
                    } else if (mobile != null) {
                        primaryContact = "mobile";
                    }
                    
                    boolean isTwoFactorEnabled = TwoFactorAuthUtils.isTwoFactorEnabledGlobaly();
                    String twoFactorUser = TwoFactorAuthUtils.getTwoFactorName(user);
                    try
                    {
                    	int serverPort = request.getServerPort();
                    	String addUserResult = null;
                        // A blank user name skips the add and leaves addUserResult null, so that
                        // user takes the failure branch.
                        if(!user.trim().equals("")){
                        	String generatedPassword = PasswordGenerator.generatePassword(policyId);
                        	String role = RoleUtil.getDefaultRole();
                        	
                        	//Add user only if the role is not counted for the license or an admin slot is still available.
                        	int availableAdminCount = MSPUtil.getAvailableAdminCount();
                        	boolean roleCountedForLicense = RoleUtil.isRoleCountedForLicense(role);
                        	
                        	if(role != null && (!roleCountedForLicense || (availableAdminCount > 0)))
                    			 addUserResult = PersistenceHandler.addNewUser(user,user,emailAddress, generatedPassword,policy,role, 
                    			    		null,null, serverPort, null, null,isTwoFactorEnabled, twoFactorUser, landline_countrycode, landline, landline_ext, mobile_countrycode, mobile, primaryContact, user, null, twoFactorUser);
                        	}
                        
                        String ipAddress = ClientUtil.getRemoteHost(request);
                        
                        // Only the exact result "SUCCESS" counts as imported; any other result,
                        // including null, is logged and audited as a failure.
                        if(addUserResult != null && addUserResult.equals("SUCCESS")){ //No I18N
                            PMPUserUtil.addImportedUserMapping(user, new Long(1));
                            
                            // The user name is HTML-encoded before being inserted into the markup
                            // of the progress message.
                            ClientLogUtil.addImportADMessage(userName,"<span class=\"icon-tick hand ad_importedgroupplusminus\"></span>&nbsp;"+IAMEncoder.encodeHTML(user)+I18NUserUtil.getMsg("java.ImportFromADController.imported_from_AD") );
                            
                            String groupName = (String)userHash.get(user);
                            // Group name is domain plus underscore plus the OU's node name, for
                            // example domain corp and node Sales give corp_Sales; the failure
                            // branch assigns the same group.
                            createUserGroup(user, domainName_passed+"_"+groupName);
                            if(FeatureEditionMapper.isRAMOnly()) {
                                // Global ownership goes to the id of the logged-in user making the
                                // request, not to the imported user.
                                Long userId = PersistenceHandler.getUserId(request);
                                UserSharingUtil.performGlobalOwnership(userId);
                            }
                            PersistenceHandler.userAudit(user, userName, ipAddress, AuditConstants.userImportedfromActiveDirectory);
                            count++;
                        }
                        else{
                        	ClientLogUtil.addImportADMessage(userName,"<span class=\"icon-failure hand ad_importedgroupplusminus\"></span>&nbsp;"+IAMEncoder.encodeHTML(user)+I18NUserUtil.getMsg("java.ImportFromADController.Importing_failed") );
                        	System.out.println("Importing user failed "+addUserResult);
                                PersistenceHandler.userAudit(user, userName, ipAddress, AuditConstants.userimportfromActiveDirectoryFailed);
                                String groupName = (String)userHash.get(user);
                                createUserGroup(user,domainName_passed+"_"+groupName);
                            }
                            
                    }
                    catch(Exception ex)
                    {
                        // An exception for one user only replaces message and moves on to the next
                        // user; this message later keeps the overall result false even when others
                        // were added.
                        message = I18NUserUtil.getMsg("java.ActiveDirectoryUtil.Error_occurred_in_adding_users"); 
			System.out.println(prefix+"Import AD User : " + user + " Failed. Reason : " + ex.getMessage());
                	isSuccess = false;
                    ex.printStackTrace();
                    }
                }
                else
                {
                    System.out.println(prefix+"Import AD User : " + user + " Failed. Unable to fetch the "  
                        + "details from AD ");                    
                }
            }
            // The ActiveDirectoryInfo row is looked up by DEFAULTDOMAIN, created or updated with
            // the controller, login name and encrypted password, then cached under "ADINFO_" plus
            // the domain.
            if(isDomainUpdate)
            {
                //Update the Active Directory information(Username, Password, Servername)
                ArrayList cachedTables = new ArrayList();
                cachedTables.add("ActiveDirectoryInfo");
                Criteria crit = new Criteria(new Column("ActiveDirectoryInfo", "DEFAULTDOMAIN"), domainName_passed, QueryConstants.EQUAL);
                DataObject dataObj = PersistenceHandler.getObjects("ActiveDirectoryInfo", crit);
                if(!dataObj.containsTable("ActiveDirectoryInfo")) 
                {
                    Row row = new Row("ActiveDirectoryInfo");
                    row.set("SERVERNAME", dcName);
                    row.set("DEFAULTDOMAIN", domainName_passed);
                    row.set("USERNAME", loginName);
                    row.set("PASSWORD", AuthUtil.encryptString(password));
                    dataObj.addRow(row);
                    PersistenceHandler.persistence.update(dataObj);
                    CacheManager.getCacheRepository().addToCache("ADINFO_" + domainName_passed, dataObj, cachedTables);
                } 
                else 
                {
                    Row row = dataObj.getFirstRow("ActiveDirectoryInfo");
                    row.set("USERNAME", loginName);
                    row.set("PASSWORD", AuthUtil.encryptString(password));
                    row.set("SERVERNAME", dcName);
                    dataObj.updateRow(row);
                    PersistenceHandler.persistence.update(dataObj);
                    CacheManager.getCacheRepository().addToCache("ADINFO_" + domainName_passed, dataObj, cachedTables);
                }
            }
            // No user added means failure and status NOTSTARTED, whatever the number of users
            // attempted.
            if(count == 0) 
            {
                isSuccess = false;
                message = I18NUserUtil.getMsg("java.ActiveDirectoryUtil.Error_occurred_in_adding_users");
                PersistenceHandler.resetADImportUserStatus(userName, "NOTSTARTED");
            } 
            else if(count == 0 && (!userlist.isEmpty()))
            {
                isSuccess = true;
                message = I18NUserUtil.getMsg("java.ActiveDirectoryUtil.Users_Already_Imported_From", domainName_passed);
                PersistenceHandler.resetADImportUserStatus(userName, "COMPLETED");
            }
            else 
            {	isSuccess = "success".equals(message); //No I18N: a user whose adding failed keeps the error message
            	// Example: 3 users attempted, 2 added and 1 threw, so message holds the error
            	// text, isSuccess is false and that text is returned although the status becomes
            	// COMPLETED.
            	message = isSuccess ? I18NUserUtil.getMsg("java.ImportFromADController.Successfully_added_the__domainName", domainName_passed) : message;
            	PersistenceHandler.resetADImportUserStatus(userName, "COMPLETED");
            }
        }
        // The accumulated progress messages are printed and then cleared, so a later import by the
        // same user starts with an empty log.
        System.out.println(ClientLogUtil.getADImportMessage(userName));
        ClientLogUtil.removeADImportMessage(userName);
        return WebViewAPI.sendResponse(request, response,isSuccess, message, null);
        } finally {
        // Runs on every exit, normal or exceptional, so logging for later requests goes back to
        // serverout0.
        logFileName = "/logs/serverout0.txt";
        logFile = homeDir + logFileName;
        PersistenceUtil.initLog(logFile);
        }
    }
    
    /**
     * Ensures the group exists, creating it with a localized description when it does not, then
     * adds the user to it; the add happens in both cases.
     */
    public void createUserGroup(String userName,String groupName) throws Exception {
    	boolean isGroupExists = PMPUtils.isUserGroupExists(groupName);
    	String description = I18NUserUtil.getMsg("java.ImportFromADController.New_Group_created_while_importing"); 
    	System.out.println("Group Name : "+groupName);
    	System.out.println("GroupName Exist : "+isGroupExists);
    	if(isGroupExists) {
    		ActiveDirectoryUtil.addUserToUserGroup(groupName, userName);
    	} else {
    		PersistenceHandler.addUserGroup(groupName,description);// No I18N                         
    		ActiveDirectoryUtil.addUserToUserGroup(groupName, userName);
    	}
    	// When MSP mode is on and the current thread belongs to an MSP organization, the group and
    	// membership are also replicated to the client.
    	if(MSPUtil.isMSPEnabled && MSPUtil.isMSPOrgInThread()) {
    		MSPReplicator.getInstance().importADUserGroupsInClient(groupName, description, userName);
    	}
    }
}
