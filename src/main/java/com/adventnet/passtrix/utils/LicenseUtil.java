package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;

import java.util.logging.Logger;

/**
 * What the licence asks of every start.
 */
public class LicenseUtil {

	private static Logger logger = Logger.getLogger(LicenseUtil.class.getName());

	/** Warns when more administrators exist than the edition allows; no more can be added until some are removed. */
	public static void licenseBasedStartUpOperations() throws Exception {
		int available = MSPUtil.getAvailableAdminCount();
		if (available < 0) {
			logger.warning((-available) + " administrators more than the " + FeatureEditionMapper.getEditionName(FeatureEditionMapper.getCurrentEdition()) + " edition allows");
		}
	}

	/** The free edition never expires: a licence expiry notice left from a licensed edition is removed. */
	public static void scheduleLicenceExpiryNotification() throws Exception {
		Long instanceId = ScheduleUtil.getTaskInstanceId("LicenseExpiryNotification");
		if (FeatureEditionMapper.getCurrentEdition() == FeatureEditionMapper.FREE_EDITION && instanceId != null) {
			new ScheduleUtil().deleteSchedule(String.valueOf(instanceId));
		}
	}
}
