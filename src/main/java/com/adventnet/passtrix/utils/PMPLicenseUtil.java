package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.edition.FeatureEditionMapper;

/**
 * What the licence says of the product's editions.
 */
public class PMPLicenseUtil {

	/** The managed-service-provider edition is licensed as the add-on "MSP". */
	public static boolean isMSPEdition() {
		return FeatureEditionMapper.isAddOnLicensed("MSP");
	}
}
