/* Stand-in for outside code that no registry serves: WRITE WHAT IT STANDS IN FOR HERE. */
package com.manageengine.pki.api.impl;

public class AuditAPI {
}
