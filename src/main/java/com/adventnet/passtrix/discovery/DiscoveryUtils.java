package com.adventnet.passtrix.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovery profiles: the credentials with which resources of a kind (2 SNMP, 3 VMware, 4 Linux, 5 AWS) are discovered.
 * A profile's details are checked before they are stored; details that fail a check are not stored.
 */
public class DiscoveryUtils {

	private static final Logger LOGGER = Logger.getLogger(DiscoveryUtils.class.getName());

	/** The largest key file an upload may carry, 16 MB. */
	private static final long MAX_KEY_FILE_SIZE = 16L * 1024 * 1024;

	private static final List<String> SNMP_AUTH_PROTOCOLS = Arrays.asList("MD5", "SHA");

	private static final List<String> SNMP_PRIV_PROTOCOLS = Arrays.asList("DES", "3DES", "AES", "AES-192", "AES-256");

	private static Criteria profileCriteria(String profileName, Long profileType) {
		return new Criteria(new Column("Ptrx_DiscoveryProfile", "PROFILENAME"), profileName, QueryConstants.EQUAL).and(new Column("Ptrx_DiscoveryProfile", "PROFILETYPE"), profileType, QueryConstants.EQUAL);
	}

	/** Adds the profile; false when it has no name or a profile of the type already has the name. */
	public static boolean addDiscoveryProfile(String profileName, String description, Long profileType) throws DataAccessException {
		if (profileName.isEmpty() || getDiscoveryId(profileName, profileType) != null) {
			return false;
		}
		return store("Ptrx_DiscoveryProfile", "PROFILENAME", profileName, "PROFILEDESC", description, "PROFILETYPE", profileType);
	}

	public static Long getDiscoveryId(String profileName, Long profileType) throws DataAccessException {
		return (Long) PersistenceHandler.getObjects("Ptrx_DiscoveryProfile", profileCriteria(profileName, profileType)).getFirstValue("Ptrx_DiscoveryProfile", "PROFILEID");
	}

	/** Deletes the profile with its details. */
	public static void deleteDiscoveryProfile(Long profileId) throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_DiscoveryProfile", "PROFILEID"), profileId, QueryConstants.EQUAL));
	}

	/** Stores one row of the table from column and value pairs; false when the database refuses it. */
	private static boolean store(String table, Object... columnValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnValues.length; i += 2) {
			row.set((String) columnValues[i], columnValues[i + 1]);
		}
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		try {
			PersistenceHandler.persistence.add(dobj);
			return true;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "The discovery profile details were not stored", e);
			return false;
		}
	}

	/** The secret encrypted as the product stores secrets (null when there is none); a private key (bytes) as its Base64 text. */
	private static String secret(Object plain) throws DataAccessException {
		try {
			return isEmpty(plain) ? null : PMPAPI.getInstance().getPMPED().encryptPassword(plain instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) plain) : plain.toString());
		} catch (Exception e) {
			throw new DataAccessException("The secret could not be encrypted", e);
		}
	}

	private static boolean isEmpty(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	/** The port as a number, or null when it is no TCP/UDP port. */
	private static Integer portOf(Object port) {
		try {
			int value = Integer.parseInt(String.valueOf(port).trim());
			return value > 0 && value <= 65535 ? value : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The id of the stored account, when the account with that id belongs to the resource with that id; else null. */
	private static Long storedAccountId(Object resourceId, Object accountId) throws DataAccessException {
		try {
			Long account = Long.valueOf(String.valueOf(accountId).trim());
			Criteria criteria = new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), account, QueryConstants.EQUAL).and(new Column("Ptrx_Account", "RESOURCEID"), Long.valueOf(String.valueOf(resourceId).trim()), QueryConstants.EQUAL);
			return PersistenceHandler.getObjects("Ptrx_Account", criteria).containsTable("Ptrx_Account") ? account : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Stores the SNMP details: v1/v2 with a community, v3 with a user, MD5 or SHA authentication by password or stored
	 * account, and privacy (DES or AES) when a privacy protocol is chosen. */
	public static boolean addSNMPProfile(Long profileId, String user, String ipAddress, String snmpVersion, String snmpPort, String readCommunity, String writeCommunity,
			String snmpUserName, String contextName, String authProtocol, String authPassword, String privProtocol, String privPassword, String authResourceId,
			String authAccountId, String privResourceId, String privAccountId) throws DataAccessException {
		Integer port = portOf(snmpPort);
		Long authAccount = null;
		Long privAccount = null;
		boolean v3 = "3".equals(snmpVersion);
		boolean withPrivacy = v3 && !isEmpty(privProtocol) && !"-".equals(privProtocol);
		if (v3 && isEmpty(authPassword) && (authAccount = storedAccountId(authResourceId, authAccountId)) == null) {
			return false;
		}
		if (withPrivacy && isEmpty(privPassword) && (privAccount = storedAccountId(privResourceId, privAccountId)) == null) {
			return false;
		}
		if (port == null || (v3 && !SNMP_AUTH_PROTOCOLS.contains(authProtocol.toUpperCase())) || (withPrivacy && !SNMP_PRIV_PROTOCOLS.contains(privProtocol.toUpperCase()))) {
			return false;
		}
		return store("Ptrx_SNMPProfile", "PROFILEID", profileId, "SNMPVERSION", Integer.valueOf(snmpVersion), "PORT", port, "READCOMMUNITY", secret(readCommunity),
				"WRITECOMMUNITY", secret(writeCommunity), "USERNAME", v3 ? snmpUserName : null, "CONTEXTNAME", v3 ? contextName : null, "AUTHPROTOCOL", v3 ? authProtocol.toUpperCase() : null,
				"AUTHPASSWORD", v3 && authAccount == null ? secret(authPassword) : null, "AUTHACCOUNTID", authAccount, "PRIVPROTOCOL", withPrivacy ? privProtocol.toUpperCase() : null,
				"PRIVPASSWORD", withPrivacy && privAccount == null ? secret(privPassword) : null, "PRIVACCOUNTID", privAccount);
	}

	/** Stores the VMware details: the port, the user and its password or the stored account that holds it. */
	public static boolean addVmwareProfile(Long profileId, String user, String ipAddress, String vmwarePort, String vmUserName, String vmPassword, String resourceId,
			String accountId) throws DataAccessException {
		Integer port = portOf(vmwarePort);
		Long account = isEmpty(vmPassword) ? storedAccountId(resourceId, accountId) : null;
		if (port == null || (isEmpty(vmPassword) && account == null)) {
			return false;
		}
		return store("Ptrx_VMwareProfile", "PROFILEID", profileId, "PORT", port, "USERNAME", vmUserName, "PASSWORD", account == null ? secret(vmPassword) : null, "ACCOUNTID", account);
	}

	/** Stores the Linux details: the SSH port, the user signing in by password, stored account or private key, and for
	 * account discovery how it becomes root (su with the root password or a stored account, or sudo). */
	public static boolean addLinuxProfile(Map linuxProfileData) throws DataAccessException {
		Map<String, Object> data = linuxProfileData;
		Integer port = portOf(data.get("linuxSshPort"));
		String authType = (String) data.get("userAuthType");
		Long account = "pmpaccount".equals(authType) ? storedAccountId(data.get("linuxUserResourceId"), data.get("linuxUserAccountId")) : null;
		boolean userChecked = "linuxuserpasswd".equals(authType) ? !isEmpty(data.get("linuxUserPassword")) : "pmpaccount".equals(authType) ? account != null
				: "linuxuserpki".equals(authType) && data.get("linuxprivatekeyFile") != null && ((byte[]) data.get("linuxprivatekeyFile")).length > 0;
		boolean discovery = "enable".equals(data.get("accountDiscoveryCheck"));
		boolean su = discovery && "su".equals(data.get("linuxElevationType"));
		String rootAuthType = su ? (String) data.get("linuxRootAuthType") : null;
		Long rootAccount = "pmpaccount".equals(rootAuthType) ? storedAccountId(data.get("linuxRootResourceId"), data.get("linuxRootAccountId")) : null;
		boolean rootChecked = !su || (!isEmpty(data.get("linuxRootName")) && ("linuxrootpasswd".equals(rootAuthType) ? !isEmpty(data.get("linuxRootPassword")) : rootAccount != null));
		if (port == null || isEmpty(data.get("linuxUserName")) || !userChecked || !rootChecked) {
			return false;
		}
		boolean pki = "linuxuserpki".equals(authType);
		return store("Ptrx_LinuxProfile", "PROFILEID", data.get("profileId"), "SSHPORT", port, "USERNAME", data.get("linuxUserName"), "USERPROMPT", data.get("linuxUserPrompt"),
				"AUTHTYPE", authType, "PASSWORD", "linuxuserpasswd".equals(authType) ? secret(data.get("linuxUserPassword")) : null, "ACCOUNTID", account,
				"KEYFILENAME", pki ? data.get("linuxprivatekeyFileName") : null, "KEYPASSPHRASE", pki ? secret(data.get("linuxprivatekeyPass")) : null,
				"PRIVATEKEY", pki ? secret(data.get("linuxprivatekeyFile")) : null, "ACCOUNTDISCOVERY", discovery, "ELEVATIONTYPE", discovery ? data.get("linuxElevationType") : null,
				"ROOTNAME", su ? data.get("linuxRootName") : null, "ROOTPROMPT", su ? data.get("linuxRootPrompt") : null, "ROOTAUTHTYPE", rootAuthType,
				"ROOTPASSWORD", "linuxrootpasswd".equals(rootAuthType) ? secret(data.get("linuxRootPassword")) : null, "ROOTACCOUNTID", rootAccount);
	}

	/** Stores the AWS details: the user and the stored account or the private key it signs in with. */
	public static boolean addAwsProfile(Map awsProfileData) throws DataAccessException {
		Map<String, Object> data = awsProfileData;
		String authType = (String) data.get("userAuthType");
		Long account = "pmpaccount".equals(authType) ? storedAccountId(data.get("AwsUserResourceId"), data.get("AwsUserAccountId")) : null;
		boolean pki = "awsuserpki".equals(authType) && data.get("AwsprivatekeyFile") != null && ((byte[]) data.get("AwsprivatekeyFile")).length > 0;
		if (isEmpty(data.get("AwsUserName")) || (account == null && !pki)) {
			return false;
		}
		return store("Ptrx_AWSProfile", "PROFILEID", data.get("profileId"), "USERNAME", data.get("AwsUserName"), "AUTHTYPE", authType, "ACCOUNTID", account,
				"KEYFILENAME", pki ? data.get("AwsprivatekeyFileName") : null, "KEYPASSPHRASE", pki ? secret(data.get("AwsprivatekeyPass")) : null, "PRIVATEKEY", pki ? secret(data.get("AwsprivatekeyFile")) : null);
	}

	/** The bytes of the file uploaded in the field, or null when there is none, it cannot be read or it is over 16 MB. */
	public static byte[] convertKeyFiletoBinaryArray(List uploadedFiles, String fieldName) {
		for (int i = 0; uploadedFiles != null && i < uploadedFiles.size(); i++) {
			UploadedFileItem item = (UploadedFileItem) uploadedFiles.get(i);
			if (fieldName.equals(item.getFieldName()) && item.getUploadedFile().length() <= MAX_KEY_FILE_SIZE) {
				try {
					return Files.readAllBytes(item.getUploadedFile().toPath());
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "The key file could not be read", e);
				}
			}
		}
		return null;
	}
}
