package com.adventnet.passtrix.pki;

import com.adventnet.passtrix.edition.FeatureEditionMapper;

public class PKIDataProcessor {

	/** Whether the licence grants the key manager add-on (SSH keys and SSL certificates). */
	public static boolean isPKILicensed() {
		return FeatureEditionMapper.isAddOnLicensed("KeyManager");
	}
}
