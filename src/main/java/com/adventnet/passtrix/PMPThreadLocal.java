package com.adventnet.passtrix;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authentication.util.Credential;

public class PMPThreadLocal {

	/** Whether the user signed in on this thread administers the service provider itself: the MSP edition is on, the
	 * request works in no client organization and the user holds the Administrator role. */
	public static Boolean getIsMSPAdmin() {
		Credential credential = AuthUtil.getUserCredential();
		return MSPUtil.isMSPEnabled && !MSPUtil.isMSPOrgInThread() && credential != null && credential.getRoles().contains("Administrator");
	}
}
