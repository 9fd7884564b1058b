/*
 * Runs a two-step CSV user import for a Struts request, chosen by the importStep parameter. Step
 * "one" reads an uploaded file, either directly or from an entry of a password-protected zip, and
 * splits each non-blank line on commas into rows padded or cut to the first line's column count.
 * It keeps the rows and row count in the session and puts the column count and first row on the
 * request. Step "two" must follow in the same session: it maps user fields to column indexes given
 * by request parameters, adds one user per row with the default role, audits each outcome and
 * drops the stored rows.
 */
package com.adventnet.passtrix.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PasswordGenerator;
import com.adventnet.passtrix.utils.UserSharingUtil;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.PersistenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.model.FileHeader;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The only instance field is the logger, so all import state lives in locals, the HTTP session and
 * request attributes.
 */
public class CustomImportUsersAction extends Action 
{
	private Logger log = Logger.getLogger(CustomImportUsersAction.class.getName());
	
    /**
     * Failures, and every step-two outcome, are answered through WebViewAPI.sendResponse. A
     * completed step one, or any other importStep value, ends in the forward to the import page at
     * the bottom.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	String homeDir = System.getProperty("server.home");
     	String logFileName = "/logs/user_import_errors.txt";
  	    String logFile = homeDir + logFileName;
       	// The acting admin's name, id and address are read once and reused for every audit entry
       	// and for the status update of each added user.
       	String userName = request.getUserPrincipal().getName();
       	Long loggedInUserId = PersistenceHandler.getUserId(request);
       	String ipAddress = ClientUtil.getRemoteHost(request);
	    try {
	    	int serverPort=request.getServerPort();
	    	// This rule id is used only to generate a password for rows whose password cell is
	    	// blank or absent.
	    	Long defaultRuleId=PersistenceHandler.getDefaultPasswordRuleId();
	    	String addUserResult = null;
	    	String user = "";
	    	int count = 0;
	    	int numberOfCol = 0;
	    	int numberOfRows = 0;
	    	// keptLineCount is zero only for the first non-blank line, which is always kept, fixes
	    	// numberOfCol and is the one line given the content check in step one.
	    	int keptLineCount = 0;
	    	int rowKey = 0;
			String step = request.getParameter("importStep");
	
			//Localized labels of the user fields that can be mapped to CSV columns
			String userInfo[] = {I18NUserUtil.getMsg("jsp.commonstr.FirstName"),//No I18N
					I18NUserUtil.getMsg("jsp.commonstr.LastName"),//No I18N
					I18NUserUtil.getMsg("jsp.commonstr.UserName"),//No I18N
					I18NUserUtil.getMsg("java.CustomImportUsersAction.EMail_Address"),//No I18N
					I18NUserUtil.getMsg("jsp.commonstr.Passwords"),//No I18N
					I18NUserUtil.getMsg("jsp.commonstr.Department"),//No I18N
					I18NUserUtil.getMsg("java.ReportUtil.Location"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.TwoFactorAuthentication"),//No I18N
					I18NUserUtil.getMsg("java.CustomImportUsersAction.RSA_SecurID_User_Name"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.users.EditUser.RADIUS_UserName"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.users.CreateUser.PhoneFactor_UserName"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.users.ImportUserCSV.Landline_CountryCode"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.users.CreateUser.Landline_Phone_Number"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.users.ImportUserCSV.Landline_Extension"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.users.ImportUserCSV.Mobile_CountryCode"),//No I18N
					I18NUserUtil.getMsg("pmp.acd.Mobile_number"),//No I18N
					I18NUserUtil.getMsg("jsp.admin.users.CreateUser.Primary_Contact")};//No I18N
			
			if(step.equals("one")){//No I18N
	            File  f= null;    	   
	           if(request.getAttribute("MULTIPART_FORM_REQUEST")!= null) { //No I18N
	        	   ArrayList<UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");//No I18N
		    		for (UploadedFileItem uploadedFileItem : filesList) {
		    			f = uploadedFileItem.getUploadedFile();
		    			String isPasswordProtected = request.getParameter("isPasswordProtected");//No I18N
		    			String password = request.getParameter("Password");//No I18N
		    			String fileName = request.getParameter("fileName");//No I18N
		    			InputStream fileContents = null;
		    			// Comparing from the literal side treats a missing isPasswordProtected
		    			// parameter as a plain upload.
		    			if("true".equals(isPasswordProtected)) {//No I18N
		    				ZipFile zipFile = new ZipFile(f.getAbsolutePath());
		    				// A wrong password is not detected here; it surfaces as a ZipException
		    				// when the entry is read, and the handler at the end of execute turns
		    				// that into the invalid-password reply.
		    				if (zipFile.isEncrypted()) {
		        	            zipFile.setPassword(password);
		        	        }
		    				FileHeader fileHeader = null;
		    				// A named entry is looked up by name; with no name the archive's first
		    				// entry is used. In both cases a missing entry leaves fileHeader null.
		    				if(fileName != null && !fileName.isEmpty()) {
			    				fileHeader = zipFile.getFileHeader(fileName);
			        	        	}
		    				else {
		    				List fileHeaderList = zipFile.getFileHeaders();
			        	        	if(fileHeaderList.size() > 0) {
			        	        	    fileHeader = (FileHeader) fileHeaderList.get(0);
			        	        	}
		    				}
		    				if(fileHeader == null) {
		    				    log.log(Level.INFO, ">>>>>No file exists in the zip");//No I18N
		    				    return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.import.No_file_exists_in_zip"), null);
		    				}
		    				fileContents = zipFile.getInputStream( fileHeader );
		    			}
		    			else {
		    				fileContents = new FileInputStream(f);
		    			}
        	        	// The content is decoded as UTF-8 and read one line at a time, so a line
        	        	// is one candidate row.
        	        	BufferedReader br = new BufferedReader(new InputStreamReader(fileContents, "UTF-8"));//No I18N 
        	        	String entries = br.readLine();
        	            // firstRowDetails keeps the trimmed cells of the first kept line and is
        	            // handed to the next view as FIRST_ROW.
        	            ArrayList firstRowDetails = new ArrayList();
        	            // Keys are Integer row indexes and values are lists of trimmed cells, each
        	            // list exactly numberOfCol long.
        	            LinkedHashMap importedRows = new LinkedHashMap();   
            	        while (entries!=null) 
          	            {
            	        	ArrayList rowDetails = new ArrayList();
            	        	// Blank lines are skipped before rowKey advances, so stored row keys stay
            	        	// contiguous from 0, which step two relies on when it looks rows up by
            	        	// index.
            	        	if(entries.length() == 0){
            	        		entries = br.readLine();
            	        		continue;
            	        	}
            	        	
          	            	if(keptLineCount==0) {
          	            		/* XSS check starts */
          	        			boolean xssWhiteListError    = false;
          	        			boolean xssBlackListError    = false;
          	        			if(entries != null) 
          	        			{
          						     xssWhiteListError    = ClientUtil.isWhiteListed(entries);
          						     xssBlackListError    = ClientUtil.isBlackListed(entries);
          	        			}
          	            		// A flagged first line rejects the whole file, after an audit
          	            		// entry that quotes the line.
          	            		if(xssWhiteListError||xssBlackListError){//No I18N
          	            			fileContents.close();
          	        	    		PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, ipAddress, AuditConstants.harmfulContentEntered, I18NUtil.getMsg("java.AddAccountAction.PMP_detected_harmful_content_in") + entries);//No I18N
          	            			return WebViewAPI.sendResponse(request, response, false,I18NUserUtil.getMsg("java.PMPAPIUtils.PMP_detected_harmful_content_in"),null);
          	            		}
          	            		/* XSS check ends */                                                                                                                                                           
          	                }
          	            	
            	    		    // The column count is the comma count plus one, not the split
            	    		    // length, because String.split drops trailing empty fields. For
            	    		    // example, "a,b," splits into 2 elements but gives 3 columns, and
            	    		    // the k < columns.length check below pads the missing one with "".
            	    		    int noOfCommas = ClientUtil.noOfOccurance(entries,',') + 1;  
          	                String [] columns = entries.split(",");
          	                if(keptLineCount == 0) {
          	                	numberOfCol = noOfCommas;
          	                }
          	               
          	               // A line with fewer fields than the first is audited and skipped
          	               // without taking a row key. The number it reports is rowKey + 1, its
          	               // place among kept rows, so after three kept rows a short line is
          	               // reported as 4. A line with more fields is kept and its extra cells
          	               // are dropped.
          	               if(numberOfCol > noOfCommas){
          	                	PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, ipAddress, AuditConstants.userAdditionFailed, I18NUtil.getMsg("java.CustomImportUsersAction.Line_number_")+(rowKey+1));
          	            		log.log(Level.SEVERE," Line number : " + (rowKey+1)+" "+">>>> Import Resource failed - Total number of comma separated entries in each line should be equal to the number of entries in line 1");//No I18N
        	            		    entries= br.readLine();
          	            		continue;
          	            	 } 
          	               
          	           // With a first line of "a,b,c", numberOfCol is 3, so "x,y,z,w" stores x, y
          	           // and z and "x,y" is skipped by the check above.
          	           for(int k=0;k<numberOfCol;k++){
        	            		String userDetails = "";
        	            		if(k < columns.length){
        	            			userDetails = columns[k].trim();
        	            		}
        	            		if(keptLineCount==0){
              	        				firstRowDetails.add(k,userDetails); 
              	                }
            	            	rowDetails.add(k,userDetails);
          	                }                           
          	                importedRows.put( rowKey, rowDetails );
          	                rowKey++;
 		            		keptLineCount++;
          	                numberOfRows++;
                         entries= br.readLine();
                        }
        	        
        	        // The first non-blank line is always stored, so the map is empty only when the
        	        // file has no non-blank lines.
        	        if (importedRows.size() == 0) {
        	        		fileContents.close();
        	    			return WebViewAPI.sendResponse(request, response, false,I18NUserUtil.getMsg("java.CustomImportUsersAction.User_import_failed__check"),null);
        	        }
        	   
        	            // Row data and row count go into the session so that step two, a later
        	            // request, can read them. The column count and first row are set only on
        	            // the request, so step two never receives them.
        	            request.setAttribute("GOTO_STEP", "two");//No I18N	
        	            request.getSession().setAttribute("IMPORT_USER_FILE", importedRows);//No I18N
        		        request.getSession().setAttribute("ROW_COUNT", numberOfRows);//No I18N
        		    	request.setAttribute("COLUMN_COUNT", numberOfCol);//No I18N
        		    	request.setAttribute("FIRST_ROW",firstRowDetails); //No I18N
        		    	// The stream is closed here, as it is before the early returns above.
        		    	if(fileContents != null) {
        		    		fileContents.close();
        		    	}
		    	  }
	           }
			}else if(step.equals("two")){ 

			count=0;
			// ROW_COUNT and IMPORT_USER_FILE must come from an earlier step one in this session.
			// Row 0, the first kept line, is processed like every other row.
			Integer rowCount =(Integer)request.getSession().getAttribute("ROW_COUNT");//No I18N
		    HttpSession session = request.getSession();
            LinkedHashMap importedRows = (LinkedHashMap)session.getAttribute("IMPORT_USER_FILE");//No I18N
            ArrayList userMapping =new ArrayList();
            
            // Each parameter user_info<s> holds either "disable", "null" or a column index for
            // field s, in the order of userInfo; for example user_info2=0 takes the user name from
            // column 0.
            for(int s=0;s<userInfo.length;s++){
            	String userParam = "user_info"+s;//No I18N
            	String userInf = request.getParameter(userParam);
            	userMapping.add(s,userInf);	
            }
            
            String role = null;
            String defaultPolicy = PersistenceHandler.getDefaultRule();
            String policy = defaultPolicy;
			
			String email = "";
			String dept = "";
			String location = "";
			String fname="";
			String lname="";
			String phoneFactorUserName=null;
			String landline_countrycode=null;
			String landline=null;
			String landline_ext=null;
			String mobile_countrycode=null;
			String mobile=null;
			String primaryContact=null;
			boolean isTwoFactorEnabled = false;
			String rsaUserName =null;
			String radiusUserName =null;
			for(int s=0;s<rowCount;s++){
				  ArrayList rowDetails =(ArrayList)importedRows.get(s);
				  String [] columns = (String[])rowDetails.toArray(new String[rowCount]);
		          Integer colIndex = null;
				  ArrayList userData = new ArrayList();
				  for(int j=0;j<userInfo.length;j++){
					 String userSelection = (String)userMapping.get(j);
					 // "disable" is stored as the literal value, which the two-factor check below
					 // compares with "enable"; "null" yields an empty string.
					 if(userSelection.equalsIgnoreCase("disable"))
                     {
				 		userData.add(j,userSelection);
					 }
				     else
				 	 {
						 if(!userSelection.equalsIgnoreCase("null")){
							// A mapped value that is not a number, or an index with no cell in the
							// row, throws here, and the generic handler ends the whole request
							// with the import-failed reply.
							colIndex  = Integer.parseInt(userSelection);
							userData.add(j,columns[colIndex].trim());
						}else{
							userData.add(j,"");
						}
				     }
			      }
				  
				  /* XSS check starts */
	    			boolean xssWhiteListError    = false;
	    			boolean xssBlackListError    = false;
	    			// Every mapped value except the password at index 4 is checked. The first
	    			// flagged value is audited and the row is skipped, while later rows still run.
	    			for(int l=0; l<userData.size(); l++) 
					{ 
						if(userData.get(l) != null && l != 4) 
	                    {
							xssWhiteListError    = ClientUtil.isWhiteListed(userData.get(l).toString());
							xssBlackListError    = ClientUtil.isBlackListed(userData.get(l).toString());
	                    }
						if(xssWhiteListError||xssBlackListError){
		        	    		PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, ipAddress, AuditConstants.harmfulContentEntered, I18NUtil.getMsg("java.AddAccountAction.PMP_detected_harmful_content_in") + userData.get(l));//No I18N
		            		break;
		            	}
                    }
					if(xssWhiteListError||xssBlackListError){
						continue;
				}				  				  
                // Per-row values must not carry over from the previous row
                addUserResult = null;
                policy = defaultPolicy;
                landline_countrycode = null;
                landline = null;
                landline_ext = null;
                mobile_countrycode = null;
                mobile = null;
                primaryContact = null;
                fname = (String)userData.get(0);
				lname = (String)userData.get(1);
				user = (String)userData.get(2);
                email =     (String)userData.get(3);
                // The two-factor name derived from the user name is the default RSA and RADIUS
                // name, and the user name is the default PhoneFactor name; non-blank cells 8 to 10
                // replace them.
                String twoFactorName = TwoFactorAuthUtils.getTwoFactorName(user);
				rsaUserName = twoFactorName;
                phoneFactorUserName = user;
                radiusUserName = twoFactorName;
                String password = null;
                // A supplied password switches the row to the "_PmP_GeN_Pol" policy, while a
                // generated one keeps the default policy read before the loop.
                if(userData.get(4)!=null && !userData.get(4).toString().trim().equals("")) {
                	password = (String)userData.get(4);
                	policy="_PmP_GeN_Pol";//No I18N
                }
                if(password == null) {
                	password = PasswordGenerator.generatePassword(defaultRuleId);
                }
                dept = (String)userData.get(5);
                location = (String)userData.get(6);
                
                // Only a value equal to "enable", ignoring case, turns two-factor authentication
                // on; anything else, including "disable" or an empty cell, leaves it off.
                if(((String)userData.get(7)).equalsIgnoreCase("enable")) {//No I18N
                	isTwoFactorEnabled = true;
    			}
    			else {
    				isTwoFactorEnabled = false;
    			}
                // A cell of only spaces counts as absent. A non-blank cell is stored as it was
                // trimmed during mapping, and fields 11 to 16 keep the null set above when absent.
                if(userData.get(8)!=null && !userData.get(8).toString().trim().equals("")) {
                	rsaUserName = (String)userData.get(8);
                }
                if(userData.get(9)!=null && !userData.get(9).toString().trim().equals("")) {
                	radiusUserName = (String)userData.get(9);
                }
                if(userData.get(10)!=null && !userData.get(10).toString().trim().equals("")) {
                	phoneFactorUserName = (String)userData.get(10);
                }
                if(userData.get(11)!=null && !userData.get(11).toString().trim().equals("")) {
                	landline_countrycode = (String)userData.get(11);
                }
                if(userData.get(12)!=null && !userData.get(12).toString().trim().equals("")) {
                	landline = (String)userData.get(12);
                }
                if(userData.get(13)!=null && !userData.get(13).toString().trim().equals("")) {
                	landline_ext = (String)userData.get(13);
                }
                if(userData.get(14)!=null && !userData.get(14).toString().trim().equals("")) {
                	mobile_countrycode = (String)userData.get(14);
                }
                if(userData.get(15)!=null && !userData.get(15).toString().trim().equals("")) {
                	mobile = (String)userData.get(15);
                }
                if(userData.get(16)!=null && !userData.get(16).toString().trim().equals("")) {
                	primaryContact = (String)userData.get(16);
                }
                
        	// The user is added only if a default role exists and that role either isn't counted
        	// for the license or an admin slot is still free. Otherwise addUserResult stays null and
        	// the row is audited as failed with a null reason.
        	role = RoleUtil.getDefaultRole();
   		    int availableAdminCount = MSPUtil.getAvailableAdminCount();
   		    boolean roleCountedForLicense = RoleUtil.isRoleCountedForLicense(role);
   		    if(role!=null&&(!roleCountedForLicense || availableAdminCount>0)){
   		    	// The user name, email, RSA name and RADIUS name are HTML-encoded for this call,
   		    	// and the raw user name is passed as well. Names, department, location and phone
   		    	// fields are passed as read.
   		    	addUserResult = PersistenceHandler.addNewUser(ClientUtil.encodeToHtmlAlone(user),user,ClientUtil.encodeToHtmlAlone(email),password,policy,role,dept,location,serverPort,fname,lname,
		                 isTwoFactorEnabled,ClientUtil.encodeToHtmlAlone(rsaUserName),landline_countrycode,landline,landline_ext,mobile_countrycode,mobile,primaryContact,phoneFactorUserName,
		                 null,ClientUtil.encodeToHtmlAlone(radiusUserName));
   		    }
                
   		    // Only the exact string "SUCCESS" counts as added; any other result, or null, is
   		    // written as the failure reason in the audit entry below.
   		    if(addUserResult!=null && addUserResult.equals("SUCCESS")){//No I18N
	        	 long userId;
			    // With MSP enabled, the new user's id is looked up within the current organization
			    // taken from the thread; a non-numeric org id throws and ends the request through
			    // the generic handler.
			    if(MSPUtil.isMSPEnabled){
					String currOrgId = MSPUtil.getOrgIdFromThreadLocal();
					Long orgId = Long.parseLong(currOrgId);
					userId = MSPUtil.getUserId(user,orgId);
		        }
			    else{
		            userId = PersistenceHandler.getUserId(user);
			    }
		     // Each added user gets the configured default language, then is marked active on
		     // behalf of the logged-in admin.
		     String langCode  = PMPUtils.getConfiguration("DEFAULTUSERLANGUAGE");//No I18N
			 I18NUtil.addLanguageCode(userId,langCode);

			 UserUtils.updateUserStatus(userId, true, loggedInUserId);
			 // Only in the RAM-only edition is global ownership set up for the new user.
			 if (FeatureEditionMapper.isRAMOnly()) {
            UserSharingUtil.performGlobalOwnership(userId);
        }
				 
	           
				 // count tracks added users and decides between the success and failure reply
				 // below.
				 PersistenceHandler.userAudit(ClientUtil.encodeToHtmlAlone(user), userName, ipAddress, AuditConstants.userAdded);
				 count++;
	           }
	            else{
	               PersistenceHandler.userAudit(ClientUtil.encodeToHtmlAlone(user), userName, ipAddress, AuditConstants.userAdditionFailed, addUserResult );
	            }
	        }
	        
	        // Only the row map is removed here; ROW_COUNT stays in the session until a later step
	        // one replaces it.
	        session.removeAttribute("IMPORT_USER_FILE");//No I18N
			// One added user is enough for the success reply, even if every other row failed or
			// was skipped.
			if(count!=0){
				return  WebViewAPI.sendResponse(request, response, true,I18NUserUtil.getMsg("java.ImportUsersAction.Users_successfully_imported"),null);
			}else{
				return  WebViewAPI.sendResponse(request, response, false,I18NUserUtil.getMsg("java.ImportUsersAction.Users_import_failed"),null);
			}
			
			}   
	  }
      catch(ZipException e){
    	  // A wrong password is answered with the invalid-password message. Every other zip error
    	  // gets the generic import failure.
    	  if(e.getCode()==ZipExceptionConstants.WRONG_PASSWORD) {
    		  log.log(Level.SEVERE, ">>>>>"+e.getMessage());//No I18N
    		  return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("jsp.personal.CreateMail.Invalid_Password"), null);
    	  } else {
    		  log.log( Level.SEVERE, ">>>>>"+e.getMessage());//No I18N
    		  e.printStackTrace();
    		  return  WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.CustomImportResourcesAction.Import_failed__Check"),null);
    	  }
      }
      catch(Exception e){
      	log.log(Level.INFO, e.getMessage());
      	e.printStackTrace();
          return  WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.CustomImportResourcesAction.Import_failed__Check"),null);
      }
	  // Reached after a completed step one, or when importStep matches neither step. The path
	  // logs/serverout0.txt under server.home is passed to PersistenceUtil.initLog before
	  // forwarding.
	  logFileName = "/logs/serverout0.txt";
	  logFile = homeDir + logFileName;
	  PersistenceUtil.initLog(logFile);
      // After step one this request carries GOTO_STEP "two" along with the column count and first
      // row.
      return new ActionForward("/ImportUserCSV.ec");//No I18N
	}
}
