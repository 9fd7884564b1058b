/*
 * Handles the form that adds or edits a resource type. It rejects a name that fails the XSS
 * checks, reads an optional uploaded icon, and writes that icon into the web app's imports folder.
 * It then saves the type with its sync mode, certificate flag, category, command sets, reset
 * plugin and hidden labels. Name and image checks come first, and nothing is persisted unless both
 * pass. Apart from the harmful-content redirect, each outcome ends in a WebViewAPI response with a
 * success flag and a localized message, and the finally block closes the streams opened for the
 * icon.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.remote.utils.PasswordResetUtil;
import com.adventnet.passtrix.resourcetype.ResourceTypeUtil;
import com.adventnet.passtrix.utils.CLICommandsUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PasswordGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.simple.JSONObject;

public class AddType extends DefaultViewController implements
		WebConstants {
	/**
	 * Sync type stored when the user picks command sets directly; it is also tested later to
	 * decide whether command sets are written.
	 */
	private static final String CLI_STRING = "CustomCli";
	private static Logger logger = Logger.getLogger(AddType.class.getName());
	public ActionForward processEvent(final ViewContext viewCtx,
			final HttpServletRequest request,
			final HttpServletResponse response, final String eventType)
	throws Exception {
		// Filled only on the resourceType path, by copying the command sets of the OS found for a
		// custom CLI sync type; otherwise it may be split from selectedCmdSets later.
		String[] cmdSets = null;
		Long id = null;
		String name = null;
		Long osId = null;
		FileOutputStream fos = null;
		FileInputStream imageFileContent = null;
		String message="";
		boolean isSuccess=true;
		// Default category, replaced only when the resourceType path looks one up from the
		// selected OS.
		String category = "other";
		try {
			// Captured up front and read later to collect the submitted label parameters.
			Enumeration reqParamNames = request.getParameterNames();

			name = request.getParameter("resourceType");
			String userName = request.getUserPrincipal().getName();
			
			String ipAddress = ClientUtil.getRemoteHost(request);

			boolean xssWhiteListError=false;
			boolean xssBlackListError=false;
			
			// A name flagged by either list is written to the user audit as harmful content, and
			// the request is sent to the error page without saving anything.
			if (name != null) {
				xssWhiteListError = ClientUtil.isWhiteListed(name);
				xssBlackListError = ClientUtil.isBlackListed(name);
			}
			if (xssWhiteListError || xssBlackListError) {
				PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),userName,
						ipAddress, AuditConstants.harmfulContentEntered,
						I18NUtil.getMsg("java.AddAccountAction.PMP_detected_harmful_content_in") + name);
				return new ActionForward("/jsp/CSSError.jsp");
			}
			name = name.trim();
			String resetType = request.getParameter("resetType");
			String typeId = request.getParameter("TYPEID");
			// A non-blank TYPEID means an existing type is being edited; when it is missing or
			// blank, osId stays null and the type is treated as new further down.
			if (typeId != null && !typeId.trim().equals("")) {
				osId = new Long(typeId);
			}
			String selectedCmdString = request.getParameter("selectedCmdSets");
			final boolean isResetPlugin = "plugin".equals(resetType);
			// A random 16-character name with a .gif suffix, whatever the real content type, gives
			// each stored icon its own file name.
			String filename = PasswordGenerator.generatePassword(16, 16, true,
					false, 0, true, true)
					+ ".gif";
			String icon = null;
			byte[] b = null;
			boolean isErrorImg = false;
			String contentType = null;
			if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				ArrayList<UploadedFileItem> filesList = (ArrayList) request
						.getAttribute("MULTIPART_FORM_REQUEST");
				// If several files arrive, each earlier stream is closed, and only the last file's
				// stream, content type and error flag are kept.
				for (UploadedFileItem uploadedFileItem : filesList) {
					File f = uploadedFileItem.getUploadedFile();
					if (imageFileContent != null) {
						imageFileContent.close();
					}
					imageFileContent = new FileInputStream(f);
					contentType = uploadedFileItem.getRequestContentType();
					isErrorImg = uploadedFileItem.hasErrors();
				}
			}
			// available() sizes the buffer and a single read fills it from the uploaded file; with
			// no upload, b stays null.
			if (imageFileContent != null) {
				b = new byte[imageFileContent.available()];
				imageFileContent.read(b);
			}
			// An upload with errors fails; a PNG, JPEG, GIF or BMP, or no upload at all (b is
			// null), goes on to the size check; any other content type fails with the same
			// invalid-image message.
			if (isErrorImg && b != null) {
				message = I18NUserUtil.getMsg("java.AddType.Invalid_image_FileError_while_saving");
				isSuccess = false;
			} else if ((contentType != null
					&& (contentType.equalsIgnoreCase("image/png")
							|| contentType.equalsIgnoreCase("image/jpeg")
							|| contentType.equalsIgnoreCase("image/gif")
							|| contentType.equalsIgnoreCase("image/bmp"))
					|| b == null)) {
				// Limit is 50 * 1024 = 51200 bytes, so a 51200-byte file is rejected and a
				// 51199-byte file is accepted.
				if (b != null && (b == null || b.length >= 50 * 1024)) {
					message = I18NUserUtil.getMsg("java.AddType.Image_size_should_not_exceed");
					isSuccess = false;
				} else {
					// An empty upload writes no file and leaves icon null. Otherwise the path is
					// built from the server.dir property, then webapps, the product home
					// directory, themes/passtrix/imports and the random name, and icon keeps the
					// matching web-relative path.
					if (b != null && b.length != 0) {
						String home = System.getProperty("server.dir");
						File file = new File(home + File.separator + "webapps"
								+ File.separator
								+ ProductUtil.getHomeDirectory()
								+ File.separator + "themes" + File.separator
								+ "passtrix" + File.separator + "imports"
								+ File.separator + filename);
						fos = new FileOutputStream(file);
						fos.write(b);
						icon = "/themes/passtrix/imports/" + filename;
					}
					String syncType = null;

					request.setAttribute("message", I18NUserUtil.getMsg("java.Rebrand.Successfully_updated_the_changes"));
					// The resourceType path takes the sync type from remotemode and resolves the
					// OS for it, which supplies id, the category and, for a custom CLI, the
					// command sets.
					if ("resourceType".equals(resetType)) {
						syncType = request.getParameter("remotemode");
						final JSONObject osDetails = ResourceTypeUtil.getOsDetailsBysyncType(syncType);
						final String selectResType = (String) osDetails.get("osName");
						id = (Long)osDetails.get("osId");
						if (CLICommandsUtil.isCustomCli(syncType)) {
							cmdSets = CLICommandsUtil.getCmdSetsByOsId(id);
						}
						category = ResourceTypeUtil.getCategoryByOsName(selectResType);
					} else {
						syncType = "none";
					}
					// Later checks win: a non-blank command set selection sets CustomCli, and a
					// plugin reset, checked last, sets ResetPlugin over both.
					if ("cmdSet".equals(resetType) && selectedCmdString != null
							&& !"".equals(selectedCmdString.trim())) {
						syncType = CLI_STRING;
					}
					if (isResetPlugin) {
						syncType = "ResetPlugin";
					}
					final String isCert = request.getParameter("certificate");
					// A missing or invalid certificate parameter counts as false.
					final boolean isCertificate = MSPUtil.isValid(isCert) ? Boolean.valueOf(isCert)
							.booleanValue() : false;

					// Any parameter whose name contains LabChkName or label is taken as a checked
					// label value.
					ArrayList submittedLabels = new ArrayList();
					while (reqParamNames.hasMoreElements()) {
						String reqName = (String) reqParamNames.nextElement();
						if (reqName.contains("LabChkName")
								|| reqName.contains("label")) {
							String labels = request.getParameter(reqName);
							submittedLabels.add(labels);
						}
					}

					// Blocked labels are every resource and account label that was not submitted;
					// with labels A, B and C where A and C are checked, B is blocked.
					ArrayList blockedLabels = new ArrayList();
					ArrayList resourceLabels = ResourceUtils
							.getResourceLabels(true);
					ArrayList accountLabels = ResourceUtils
							.getResourceLabels(false);
					if (resourceLabels != null) {
						for (int i = 0; i < resourceLabels.size(); i++) {
							if (!submittedLabels.contains(resourceLabels.get(i))) {
								blockedLabels.add(resourceLabels.get(i));
							}
						}
					}
					if (accountLabels != null) {
						for (int i = 0; i < accountLabels.size(); i++) {
							if (!submittedLabels.contains((accountLabels.get(i)))) {
								blockedLabels.add(accountLabels.get(i));
							}
						}
					}
					// A new type whose name already exists is rejected. An edit is rejected only
					// when the name exists and differs from the current name of this osId, so
					// saving under the same name is allowed.
					boolean isTypeExist = PersistenceHandler.isTypeExist(name);
					if (osId == null) {
						message = I18NUserUtil.getMsg("java.AddType.Resource_type_added", name);
						if (isTypeExist) {
							return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.AddType.Resource_type___name", name), null);
						}
					} else {
						message = I18NUserUtil.getMsg("java.AddType.Resource_type___name_0", name);
						String osType = PMPUtils.getOSName(osId);
						if (isTypeExist) {
							if (osType != null) {
								if (!osType.equals(name)) {
									return WebViewAPI.sendResponse(request, response, false, I18NUserUtil.getMsg("java.AddType.Resource_type___name", name), null);
								}
							}
						}
					}

					boolean newType = osId == null ? true : false;
					// A null osId makes addType create the type; the id is then read back by name,
					// so the later steps work on the stored id in both cases.
					PersistenceHandler.addType(osId, name, icon, syncType, isCertificate);
					osId = PersistenceHandler.getOsId(name);

					// For an edited, non-default type, the old command set and plugin mappings are
					// removed before the new ones are written.
					if (!newType && !ResourceTypeUtil.isPMPDefaultResourceTypes(PMPUtils.getOSName(osId))) {
						CLICommandsUtil.removeCmdSetsForResourceType(osId);
						CLICommandsUtil.removePluginMapping(osId);
					}
					Boolean isResetPluginEnabled = Boolean.valueOf(request.getParameter("isResetPlugin"));
					if (isResetPluginEnabled) {
						String resetPluginId = request.getParameter("pluginId");
						if(resetPluginId != null) {
							PasswordResetUtil.setResetPluginIdForGivenOsId(osId, Long.valueOf(resetPluginId));
						}
					}
					// Command sets are stored only for non-default types, when CustomCli was
					// chosen or sets were copied. With no copied sets, the comma-separated
					// selection is split; otherwise the resource and account labels of the OS held
					// in id are added to the blocked list.
					if ((CLI_STRING.equals(syncType) || cmdSets != null)
							&& !ResourceTypeUtil.isPMPDefaultResourceTypes(name)) {
						if (cmdSets == null && selectedCmdString != null) {
							cmdSets = selectedCmdString.split(",");
						} else {
							List<String> resLabelList = ResourceUtils.getTypeLabels(id, true);
							List<String> accLabelList = ResourceUtils.getTypeLabels(id, false);
							for (String label : resLabelList) {
								blockedLabels.add(label);
							}
							for (String label : accLabelList) {
								blockedLabels.add(label);
							}
						}
						CLICommandsUtil.updateResourceTypeSetIds(cmdSets, osId);
					}
					ResourceTypeUtil.setCategoryToOs(osId, category);

					if (isResetPlugin) {
						String pluginId = request.getParameter("pluginId");
						if(pluginId != null) {
							PasswordResetUtil.saveResourcePluginMapping(osId, pluginId);
						}
					}
					// Labels are written last, using the final blocked list that includes any
					// labels added in the command set branch.
					ResourceUtils.addTypeLabels(osId, blockedLabels);
					// A failed audit is only logged at INFO level, so the save is still reported
					// as a success.
					try{
						if (newType) {
							PersistenceHandler .resourceAudit( I18NUserUtil.getMsg("java.ReportUtil.Resource_Type") + " : "+ name,
								I18NUserUtil.getMsg("java.AddAccountAction.NA"), userName,
								ipAddress, AuditConstants.resourceTypeAdded,
								I18NUtil.getMsg("java.AuditConstants.ResourceType_Added"));
						} else {
							PersistenceHandler .resourceAudit( I18NUserUtil.getMsg("java.ReportUtil.Resource_Type") + " : "+ name,
								I18NUserUtil.getMsg("java.AddAccountAction.NA"), userName,
								ipAddress, AuditConstants.resourceTypeModified,
								I18NUtil.getMsg("java.AuditConstants.ResourceType_Modified"));
						}
					}
					catch(Exception e){
						Logger.getLogger(AddType.class.getName()).log(Level.INFO,e.getMessage());
					}
				}
			} else {
				message = I18NUserUtil.getMsg("java.AddType.Invalid_image_FileError_while_saving");
				isSuccess = false;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while saving image file", ex);
			message = I18NUserUtil.getMsg("java.AddType.Invalid_image_FileError_while_saving");
			isSuccess = false;
		} finally {
			if (imageFileContent != null) {
				imageFileContent.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return WebViewAPI.sendResponse(request, response, isSuccess, message, null);
	}
}
