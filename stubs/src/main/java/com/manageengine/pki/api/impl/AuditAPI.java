/* Stand-in for the PKI module's audit API (a host that cannot run here): records and logs each audit entry. */
package com.manageengine.pki.api.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AuditAPI {
	private static final Logger LOGGER = Logger.getLogger(AuditAPI.class.getName());
	private static final AuditAPI INSTANCE = new AuditAPI();
	private final List<Map<?, ?>> entries = new ArrayList<Map<?, ?>>();

	public static AuditAPI getInstance() {
		return INSTANCE;
	}

	public synchronized void populatePKIAudit(HashMap<?, ?> auditMap) {
		entries.add(new HashMap<Object, Object>(auditMap));
		LOGGER.info("PKI audit: " + auditMap);
	}

}
