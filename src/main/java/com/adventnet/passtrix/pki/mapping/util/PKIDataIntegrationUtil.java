package com.adventnet.passtrix.pki.mapping.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class PKIDataIntegrationUtil {

	/**
	 * Stores the SSH private key in the key store and links it to the account of the resource: msg "Success" and its keyId.
	 * A key already stored is not stored again: msg says so, with that key's keyId and the account (userIdsList) to link to it.
	 */
	public static HashMap addSSHPrivateKeyInPki(String keyName, InputStream keyStream, String passphrase, Long resourceId, String accountName) throws Exception {
		byte[] key = keyStream.readAllBytes();
		String fingerprint = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(key)));
		Long accountId = PersistenceHandler.getAccountId(resourceId, accountName);
		ArrayList<Long> accounts = new ArrayList<Long>();
		accounts.add(accountId);
		HashMap result = new HashMap();
		Row stored = PersistenceHandler.getObjects("Ptrx_PKIKey", "FINGERPRINT", fingerprint).getFirstRow("Ptrx_PKIKey");
		if (stored != null) {
			result.put("msg", I18NUserUtil.getMsg("java.PKIDataIntegrationUtil.Key_already_exists", stored.get("KEYNAME")));
			result.put("keyId", stored.get("KEYID"));
			result.put("userIdsList", accounts);
			return result;
		}
		Row row = new Row("Ptrx_PKIKey");
		row.set("KEYNAME", keyName);
		row.set("KEYCONTENT", key);
		row.set("PASSPHRASE", passphrase);
		row.set("FINGERPRINT", fingerprint);
		row.set("RESOURCEID", resourceId);
		row.set("CREATEDTIME", System.currentTimeMillis());
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		PersistenceHandler.update(dobj);
		result.putAll(mapSSHPrivateKeyInPkikey((Long) row.get("KEYID"), accounts));
		result.put("keyId", row.get("KEYID"));
		return result;
	}

	/** Links the stored key to the accounts that are not linked to it yet; msg "Success". */
	public static HashMap mapSSHPrivateKeyInPkikey(Long keyId, ArrayList accountIds) throws Exception {
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		for (Object accountId : accountIds) {
			if (PersistenceHandler.getObjects("Ptrx_PKIKeyAccount", new Criteria(new Column("Ptrx_PKIKeyAccount", "KEYID"), keyId, QueryConstants.EQUAL)
					.and(new Column("Ptrx_PKIKeyAccount", "ACCOUNTID"), accountId, QueryConstants.EQUAL)).isEmpty()) {
				Row link = new Row("Ptrx_PKIKeyAccount");
				link.set("KEYID", keyId);
				link.set("ACCOUNTID", accountId);
				dobj.addRow(link);
			}
		}
		PersistenceHandler.update(dobj);
		HashMap result = new HashMap();
		result.put("msg", "Success");
		return result;
	}
}
