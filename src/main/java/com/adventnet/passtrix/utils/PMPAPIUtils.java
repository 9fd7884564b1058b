package com.adventnet.passtrix.utils;

import com.adventnet.cli.CLIResourceManager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.InetAddress;

public class PMPAPIUtils {

	/** The SSH access of API users closes with the server: no more command-line sessions are taken. */
	public static void shutdownSSHD() {
		CLIResourceManager.getInstance().setSystemWideMaxConnections(0);
	}

	/**
	 * Edits an API user: full name, e-mail, department and location, and the API details (host, REST API state,
	 * owner-name option, and the public key and XML-RPC certificate when given). A host name that does not resolve
	 * throws with the host name as its message.
	 */
	public static boolean editCLIUser(long userId, String dnsName, String fullName, byte[] publicKey, byte[] xmlrpcCert, String dept, String location,
			boolean isRestAPIEnabled, String email, boolean isOwnerNameEnabled) throws Exception {
		if (dnsName != null && !dnsName.trim().isEmpty()) {
			InetAddress.getByName(dnsName.trim());
		}
		DataObject user = PersistenceHandler.getObjects("Ptrx_UserDetails", new Criteria(new Column("Ptrx_UserDetails", "USERID"), userId, QueryConstants.EQUAL));
		Row details = user.getFirstRow("Ptrx_UserDetails");
		if (details == null) {
			return false;
		}
		details.set("DISPLAYNAME", fullName);
		details.set("EMAIL", email);
		details.set("DEPARTMENT", dept);
		details.set("LOCATION", location);
		user.updateRow(details);
		PersistenceHandler.update(user);
		DataObject api = PersistenceHandler.getObjects("Ptrx_APIUserDetails", new Criteria(new Column("Ptrx_APIUserDetails", "USERID"), userId, QueryConstants.EQUAL));
		Row row = api.getFirstRow("Ptrx_APIUserDetails");
		boolean isNew = row == null;
		if (isNew) {
			row = new Row("Ptrx_APIUserDetails");
			row.set("USERID", userId);
		}
		row.set("DNSNAME", dnsName);
		row.set("ISRESTAPIENABLED", isRestAPIEnabled);
		row.set("OWNERNAMEOPTION", isOwnerNameEnabled);
		if (publicKey != null) {
			row.set("PUBLIC_KEY", publicKey);
		}
		if (xmlrpcCert != null) {
			row.set("XMLRPC_CERT", xmlrpcCert);
		}
		if (isNew) {
			api.addRow(row);
		} else {
			api.updateRow(row);
		}
		PersistenceHandler.update(api);
		return true;
	}

	/** Gives the user the new role when it differs from the old one; answers whether it did. */
	public static boolean editUserRole(Long userId, String oldRole, String newRole) throws DataAccessException {
		if (newRole == null || newRole.equals(oldRole)) {
			return false;
		}
		Object roleId = PersistenceHandler.getObjects("Ptrx_Roles", new Criteria(new Column("Ptrx_Roles", "ROLENAME"), newRole, QueryConstants.EQUAL)).getFirstValue("Ptrx_Roles", "ROLEID");
		DataObject user = PersistenceHandler.getObjects("Ptrx_UserDetails", new Criteria(new Column("Ptrx_UserDetails", "USERID"), userId, QueryConstants.EQUAL));
		Row details = user.getFirstRow("Ptrx_UserDetails");
		details.set("ROLEID", roleId);
		user.updateRow(details);
		PersistenceHandler.update(user);
		return true;
	}

}
