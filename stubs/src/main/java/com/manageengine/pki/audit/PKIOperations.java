/* Stand-in for the PKI module's operation names (a host that cannot run here): the audit types it records. */
package com.manageengine.pki.audit;

public class PKIOperations {
	public enum AuditTypes {
		ASSOCIATION
	}
}
