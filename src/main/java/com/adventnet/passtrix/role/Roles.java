package com.adventnet.passtrix.role;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The features a role may be granted. A granted feature is a role of its own (its roleName, a FEATURENAME of
 * Ptrx_RoleFeatures), which request.isUserInRole checks.
 */
public class Roles {

	public static class Feature {
		public final String featureName;
		public final String roleName;

		Feature(String featureName, String roleName) {
			this.featureName = featureName;
			this.roleName = roleName;
		}
	}

	/** The super-admin scope may be given only to users of a role granted this feature. */
	public static final String SUPER_ADMIN = "SuperAdmin";

	/** Each feature by its name. */
	public static final Map<String, Feature> FeatureRole;

	static {
		Map<String, Feature> features = new LinkedHashMap<String, Feature>();
		for (String name : new String[] { SUPER_ADMIN, "QueryReport", "ExportPassword_EncrytedHTML", "PMPSettings", "Analytics", "AutoLogon_Tab" }) {
			features.put(name, new Feature(name, name));
		}
		FeatureRole = Collections.unmodifiableMap(features);
	}
}
