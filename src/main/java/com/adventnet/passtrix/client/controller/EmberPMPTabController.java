/*
 * Builds the tab model for a view and turns it into JSON for the client, then changes the tab list
 * to suit the current user's roles, licensing and edition. updateViewModel stores the tab model on
 * the view context. getModelAsJSON starts from the JSON that TabDataUtil produces and then,
 * depending on the view's unique id, it may drop a tab, add keys for a dummy certificates tab, put
 * a connections tab in place of the auto logon tab, or insert an analytics tab. Last, it reads the
 * user's skin JSON and sets customMenuClass.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.tab.web.TabDataUtil;
import com.adventnet.client.components.tab.web.TabModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.pki.PKIDataProcessor;
import com.adventnet.passtrix.role.Roles;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class EmberPMPTabController extends PassTrixHomeTabController{
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        TabModel tabModel = getTabModel(viewCtx);
        viewCtx.setViewModel(tabModel);
    }
     
    /**
     * For the quick view with PKI licensed, a user who has neither the SSH key role nor the SSL
     * role loses whatever tab sits at index 2 of the tabs array.
     */
    public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
        JSONObject jObj = TabDataUtil.getAsJSON(viewCtx);
        if("PassTrixQuickView".equals(viewCtx.getUniqueId()) && PKIDataProcessor.isPKILicensed())
        {
        	List roleNames = AuthUtil.getUserCredential().getRoles();
        	 if(!roleNames.contains("SSHKey_Manage")&&(!roleNames.contains("SSLCertificate")))
        	{
        		JSONArray jArr =  (JSONArray)jObj.get("tabs");
        		// The guard stops remove from failing when the array is missing or has fewer than
        		// three tabs.
        		if((jArr!=null)&&(jArr.length()>2)&&(jArr.get(2)!=null))
        		{
        			jArr.remove(2);
        		}
        	}
        }
        else if("PassTrixMainTab".equals(viewCtx.getUniqueId()) &&  !FeatureEditionMapper.isRAMOnly() && AuthUtil.getUserCredential().getRoles().contains(Roles.FeatureRole.get("PMPSettings").roleName) && !PKIDataProcessor.isPKILicensed() && FeatureEditionMapper.isEnterpriseEdition() && !PMPAPIUtil.isKmpDummyViewDisabled(AuthUtil.getUserCredential().getAccountId()))//If PKI is not licensed then displaying the dummy ssl tab.
    	{
    		// These keys are set only when every condition holds: main tab, not RAM-only, the user
    		// has the settings role, PKI is not licensed, enterprise edition, and the dummy view
    		// is not disabled for the account.
    		jObj.put("showSSLDummayView", true); //Display dummy view only in main tab. 
    		jObj.put("dummyTabName" , "SSLCertificatesDummyView");
    		jObj.put("dummyTabCssclass" , "icon-ssl-new");
    		jObj.put("dummyTabtitle" , I18NUserUtil.getMsg("java.KMP.KMPUtils.Certificates"));
    	}
    	// This is a separate if, not part of the else chain above, so for the main tab under PAM
    	// it runs after those changes.
    	if("PassTrixMainTab".equals(viewCtx.getUniqueId()) && FeatureEditionMapper.isPAM()){
	    	List roleNames = AuthUtil.getUserCredential().getRoles();
	    	if(roleNames.contains(Roles.FeatureRole.get("AutoLogon_Tab").roleName))
	    	{
	    		JSONObject connectionTabJsonObj=new JSONObject();
	    		connectionTabJsonObj.put("active", "");
	    		connectionTabJsonObj.put("cssclass", "icon-autologon");
	    		connectionTabJsonObj.put("index", "4");
	    		connectionTabJsonObj.put("name", "ConnectionView");
	    		connectionTabJsonObj.put("templateName", "htmlView");
	    		connectionTabJsonObj.put("title", I18NUserUtil.getMsg("defaultTab.connections"));
	    		// The connections tab takes the slot of the first tab named AutoLogonFullView, so
	    		// it keeps that tab's position; if no such tab exists, nothing is added. A tabs
	    		// array must be present here.
	    		JSONArray jArr =  (JSONArray)jObj.get("tabs");
	    		for(int index=0; index < jArr.length(); index++){	
	    			JSONObject autoLogonFullViewTabJsonObj=jArr.getJSONObject(index);
		    			if((autoLogonFullViewTabJsonObj != null) && (autoLogonFullViewTabJsonObj.has("name")) && ("AutoLogonFullView".equals(autoLogonFullViewTabJsonObj.get("name")))){
		    				jArr.put(index, connectionTabJsonObj);
		    				jObj.put("tabs", jArr);
		    				break;
		    			}
	    		}
	    	}
	    	// The analytics tab is added only when MSP is off, or when an MSP org is set for the
	    	// current thread.
	    	if(AuthUtil.getUserCredential().getRoles().contains(Roles.FeatureRole.get("Analytics").roleName) && (!MSPUtil.isMSPEnabled || MSPUtil.isMSPOrgInThread())){
	    		JSONObject analyticsTabJsonObj=new JSONObject();
	    		analyticsTabJsonObj.put("active", "");
	    		analyticsTabJsonObj.put("cssclass", "icon-ad-analytics");
	    		analyticsTabJsonObj.put("index", "11");
	    		analyticsTabJsonObj.put("name", "AnalyticsQuickView");
	    		analyticsTabJsonObj.put("templateName", "tabView");
	    		analyticsTabJsonObj.put("title", I18NUserUtil.getMsg("java.AnalyticsPlus.Advanced_Analytics"));
	    		JSONArray jArr =  (JSONArray)jObj.get("tabs");
	    		// If the last tab is PersonalTabView, analytics takes its slot and the personal
	    		// tab moves one place right, so it stays last; for example, with 6 tabs analytics
	    		// goes to index 5 and personal to index 6. Otherwise analytics is appended to the
	    		// end.
	    		int personalIndexValue = jArr.length()-1;
	    		JSONObject personalTabJsonObj = jArr.getJSONObject(personalIndexValue);
		    	if((personalTabJsonObj != null) && (personalTabJsonObj.has("name")) && ("PersonalTabView".equals(personalTabJsonObj.get("name")))){
		    		jArr.put(personalIndexValue, analyticsTabJsonObj);
		    		jArr.put(personalIndexValue+1,personalTabJsonObj);
		    		jObj.put("tabs", jArr);
		    	}
		    	else {
		    		jObj.append("tabs", analyticsTabJsonObj); 
		    	}
		    }
        }
    	HttpServletRequest request = viewCtx.getRequest();
    	Long userId = PersistenceHandler.getUserId(request);
        // An MSP user who is working in another org gets their user id in that org, so the skin is
        // read for that account.
        if(MSPUtil.isMSPUserOnOtherOrg())
        {
         userId = MSPUtil.getUserId(request.getUserPrincipal().getName(),MSPUtil.getMSPOrgId());
        }
        String skin = PMPUtils.getUserSkin(userId);
        JSONParser parser = new JSONParser();
        // The skin is stored as JSON text, and only its theme value is used.
        org.json.simple.JSONObject skinObj = (org.json.simple.JSONObject) parser.parse(skin);
        String customMenu = "custom-menu ";
        String skinTheme = (String)skinObj.get("theme");
        // A theme of dark gives "custom-menu dark"; any other or missing theme leaves "custom-menu
        // " with a trailing space.
        if("dark".equals(skinTheme))
        {
            customMenu += skinTheme;
        }
        jObj.put("customMenuClass",customMenu);
    	return jObj;
    }
}
