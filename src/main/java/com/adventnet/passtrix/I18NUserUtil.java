package com.adventnet.passtrix;

import com.adventnet.passtrix.utils.I18NUtil;

/**
 * The messages shown to the signed-in user.
 */
public class I18NUserUtil {

	public static String getMsg(String key, Object... args) {
		return I18NUtil.getMsg(key, args);
	}
}
