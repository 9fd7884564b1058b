package com.adventnet.passtrix;

public class MailTemplateConstants {

	/** A message of the mails and other texts the server writes, in the server's language. */
	public static String getI18NMsg(String key, Object... args) {
		return com.adventnet.passtrix.utils.I18NUtil.getMsg(key, args);
	}
}
