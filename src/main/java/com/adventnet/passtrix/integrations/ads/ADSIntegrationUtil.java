package com.adventnet.passtrix.integrations.ads;

import com.adventnet.passtrix.PMPUtils;

/**
 * The integration with the AD self-service portal.
 */
public class ADSIntegrationUtil {

	/** The shared secret of the integration is kept encrypted with the product key. */
	public static void updateADSSecretEncrytionValue() throws Exception {
		PMPUtils.encryptConfiguration("ADS_SECRET");
	}
}
