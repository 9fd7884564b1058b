package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The product's messages, read from the bundle "messages"; an unknown key answers the key itself.
 */
public class I18NUtil {

	/** Sets the language the user sees (none: the users' default setting). */
	public static void addLanguageCode(long userId, String langCode) throws DataAccessException {
		com.adventnet.persistence.DataObject dobj = PersistenceHandler.getObjects("Ptrx_UserDetails", new Criteria(new Column("Ptrx_UserDetails", "USERID"), userId, QueryConstants.EQUAL));
		com.adventnet.persistence.Row row = dobj.getFirstRow("Ptrx_UserDetails");
		row.set("LANGUAGECODE", langCode == null || langCode.trim().isEmpty() ? null : langCode.trim());
		dobj.updateRow(row);
		PersistenceHandler.update(dobj);
	}


	/** The language of the user of this login name: his own, else the users' default setting, else the server's. */
	public static String getLanguageId(String userName) {
		try {
			String code = (String) PersistenceHandler.getObjects("Ptrx_UserDetails", new Criteria(new Column("Ptrx_UserDetails", "USERID"),
					PersistenceHandler.getUserId(userName), QueryConstants.EQUAL)).getFirstValue("Ptrx_UserDetails", "LANGUAGECODE");
			code = code != null ? code : PMPUtils.getConfiguration("DEFAULTUSERLANGUAGE");
			return code != null ? code : java.util.Locale.getDefault().toString();
		} catch (DataAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static ResourceBundle getDefaultResourceBundle() {
		return ResourceBundle.getBundle("messages");
	}

	public static String getMsg(String key, Object... args) {
		return getMsg(getDefaultResourceBundle(), key, args);
	}

	public static String getMsg(ResourceBundle bundle, String key, Object... args) {
		String message;
		try {
			message = bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
	}
}
