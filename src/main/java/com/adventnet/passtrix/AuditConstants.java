/*
 * Each constant is an audit operation type. At startup AuditUtils reads every field of this
 * interface by reflection and stores its value as OPERATIONTYPE in Ptrx_AuditOperation, but only
 * when no row of that type exists yet. The display name comes from the message key audit.<field
 * name>, or is the value itself when the key has no message, so both the field name and its value
 * matter.
 */
package com.adventnet.passtrix;

/**
 * The operation types that the user and resource audits record.
 */
public interface AuditConstants {

	/**
	 * Changing a value adds a new operation row at the next start and leaves the old value's row
	 * in place.
	 */
	String customReportDeleted = "Custom Report Deleted";
	String resourceDeleted = "Resource Deleted";
	String certificateChanged = "Certificate Changed";
	String passwordPolicyDeleted = "Password Policy Deleted";
	String accountDeleted = "Account Deleted";
	String resourceGroupDeleted = "Resource Group Deleted";
	String resourceGroupHelpDeskChanged = "Resource Group Help Desk Retrieval Changed";
	String vncSessionLaunched = "VNC Session Launched";
	String unauthorizedAccess = "Unauthorized Access";

	String passwordListenerDeleted = "Password Listener Deleted";
	String resetPluginDeleted = "Reset Plugin Deleted";

	String accessForbidden = "Access Forbidden";
	String accessScopeChanged = "Access Scope Changed";
	String accountAdded = "Account Added";
	String bulkResourceGroupOperationTriggered = "Bulk Resource Group Operation Triggered";
	String commandDeleted = "Command Deleted";
	String commandSetDeleted = "Command Set Deleted";
	/**
	 * Its value contains Organization, so it is added only in the MSP edition, marked ISMSP.
	 */
	String deleteOrganizationFailed = "Delete Organization Failed";
	String discoveryProfileAdded = "Discovery Profile Added";
	String discoveryProfileAdditionFalied = "Discovery Profile Addition Failed";
	String failoverServiceDisabled = "Failover Service Disabled";
	String harmfulContentEntered = "Harmful Content Entered";
	String helpdeskSettings = "Help Desk Settings";
	String managePermissionAdded = "Manage Permission Added";
	String privateKeyAdded = "Private Key Added";
	String rebrand = "Rebrand";
	String resourceGroupModified = "Resource Group Modified";
	String resourceTypeAdded = "Resource Type Added";
	String resourceTypeModified = "Resource Type Modified";
	String scheduleCreated = "Schedule Created";
	String scheduleDeleted = "Schedule Deleted";
	String scheduleModified = "Schedule Modified";
	String userAdded = "User Added";
	String userAdditionFailed = "User Addition Failed";
	String userImportedfromActiveDirectory = "User Imported from Active Directory";
	String userLoginDisabled = "User Login Disabled";
	String userLoginEnabled = "User Login Enabled";
	String userModified = "User Modified";
	String userimportfromActiveDirectoryFailed = "User Import from Active Directory Failed";
}
