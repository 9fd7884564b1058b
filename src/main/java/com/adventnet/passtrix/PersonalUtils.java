package com.adventnet.passtrix;
import com.adventnet.persistence.DataAccessException;

public class PersonalUtils {

	/** Whether the personal passwords show only the users' own categories, not the default bank, contact and card ones. */
	public static boolean isPersonalDefaultCategoriesDisabled() throws DataAccessException {
		return "true".equalsIgnoreCase(PMPUtils.getConfiguration("DISABLE_PERSONAL_DEFAULT_CATEGORIES"));
	}
}
