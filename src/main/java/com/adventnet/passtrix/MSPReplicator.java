package com.adventnet.passtrix;

import com.adventnet.passtrix.client.controller.AccountCFController;
import com.adventnet.passtrix.client.controller.ResourceCFController;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.utils.ActiveDirectoryUtil;
import java.util.Collections;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;

/**
 * Copies what an MSP administrator sets up into the client organizations.
 */
public class MSPReplicator {

	/** Makes the imported user a member of the user group of this name in the organization of the thread, adding the group there when it has none. */
	public void importADUserGroupsInClient(String groupName, String description, String userName) throws Exception {
		Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
		Criteria criteria = new Criteria(new Column("Ptrx_UserGroup", "GROUPNAME"), groupName, QueryConstants.EQUAL).and(new Column("Ptrx_UserGroup", "ORGID"), orgId, QueryConstants.EQUAL);
		if (!PersistenceHandler.getObjects("Ptrx_UserGroup", criteria).containsTable("Ptrx_UserGroup")) {
			replicateAddUserGroupsInClient(groupName, description, Collections.singletonList(orgId));
		}
		Long groupId = (Long) PersistenceHandler.getObjects("Ptrx_UserGroup", criteria).getFirstValue("Ptrx_UserGroup", "USERGROUPID");
		ActiveDirectoryUtil.addUserToUserGroup(groupId, PersistenceHandler.getUserId(userName));
	}

	private static final MSPReplicator INSTANCE = new MSPReplicator();

	public static MSPReplicator getInstance() {
		return INSTANCE;
	}

	/** Gives every client organization the account fields just saved in the request's organization: its views get the columns. */
	public void configureAccAdditionalFieldsInClientOrgs(HttpServletRequest request) throws Exception {
		configureInClientOrgs(request, true);
	}

	/** Gives every client organization the resource fields just saved in the request's organization. */
	public void configureResAdditionalFieldsInClientOrgs(HttpServletRequest request) throws Exception {
		configureInClientOrgs(request, false);
	}

	private void configureInClientOrgs(HttpServletRequest request, boolean accounts) throws Exception {
		String ownOrgId = MSPUtil.getOrgIdFromThreadLocal();
		DataObject orgs = PersistenceHandler.getObjects("Ptrx_Organization", null);
		try {
			for (Iterator<Row> it = orgs.getRows("Ptrx_Organization"); it.hasNext();) {
				Long orgId = (Long) it.next().get("ORGID");
				if (!String.valueOf(orgId).equals(ownOrgId)) {
					MSPUtil.setOrgIdInThreadLocal(orgId);
					if (accounts) {
						AccountCFController.addAccAdditionalFields(request);
					} else {
						ResourceCFController.addResAdditionalFields(request);
					}
				}
			}
		} finally {
			MSPUtil.setOrgIdInThreadLocal(Long.valueOf(ownOrgId));
		}
	}

	/** The copies, in the client organizations, of the provider's resource groups with these names. */
	private static DataObject clientResourceGroups(Object groupNames) throws Exception {
		com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Ptrx_ResourceGroup", "GROUPNAME"), groupNames, com.adventnet.ds.query.QueryConstants.IN)
				.and(new com.adventnet.ds.query.Column("Ptrx_ResourceGroup", "ORGID"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL);
		return PersistenceHandler.getObjects("Ptrx_ResourceGroup", criteria);
	}

	/** Deletes the client organizations' copies of the deleted resource groups. */
	public void deleteResourceGroupsInClients(List<String> groupNames, String loginUser, String ipAddress) throws Exception {
		java.util.ArrayList<String> ids = new java.util.ArrayList<String>();
		for (Iterator<Row> it = clientResourceGroups(groupNames).getRows("Ptrx_ResourceGroup"); it.hasNext();) {
			ids.add(String.valueOf(it.next().get("GROUPID")));
		}
		PersistenceHandler.deleteGroup(ids, ipAddress, loginUser);
	}

	/** Gives the client organizations' copies of the edited resource group its new name, description, policy, parent (their
	 * own copy of it) and level, and for a criteria group its criteria and the members these now match. */
	public void editResourceGroupInClients(Long groupId, String oldName, String groupName, String description, String policy, Long userId, long parentId, long level,
			boolean isCriteria, List tableName, List criteria, List criteriaValue, String logic) throws Exception {
		String parentName = parentId == 0 ? null : PMPUtils.getGroupName(parentId);
		DataObject parents = clientResourceGroups(java.util.Collections.singletonList(parentName));
		for (Iterator<Row> it = clientResourceGroups(java.util.Collections.singletonList(oldName)).getRows("Ptrx_ResourceGroup"); it.hasNext();) {
			Row group = it.next();
			long clientParentId = 0;
			for (Iterator<Row> p = parents.getRows("Ptrx_ResourceGroup"); p.hasNext();) {
				Row parent = p.next();
				clientParentId = group.get("ORGID").equals(parent.get("ORGID")) ? (Long) parent.get("GROUPID") : clientParentId;
			}
			Long clientGroupId = (Long) group.get("GROUPID");
			PersistenceHandler.updateGroup(groupName, description, policy, clientGroupId, clientParentId, level);
			if (isCriteria) {
				PersistenceHandler.deleteCriteriaGroupMembers(String.valueOf(clientGroupId));
				PersistenceHandler.addGroupByCriteria(clientGroupId, tableName, criteria, criteriaValue, logic);
			}
		}
	}

	/** Adds the user group to each given client organization, or to all of them when none are given. */
	public void replicateAddUserGroupsInClient(String groupName, String description, List<Long> orgIds) throws Exception {
		DataObject orgs = PersistenceHandler.getObjects("Ptrx_Organization", null);
		DataObject groups = PersistenceHandler.persistence.constructDataObject();
		for (Iterator<Row> it = orgs.getRows("Ptrx_Organization"); it.hasNext();) {
			Long orgId = (Long) it.next().get("ORGID");
			if (orgIds == null || orgIds.contains(orgId)) {
				Row row = new Row("Ptrx_UserGroup");
				row.set("GROUPNAME", groupName);
				row.set("DESCRIPTION", description);
				row.set("ORGID", orgId);
				groups.addRow(row);
			}
		}
		PersistenceHandler.persistence.add(groups);
	}
}
