package com.adventnet.passtrix.workflow.approval;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The kinds of requests that wait for an approver before anything is done: each one names its target and who asked.
 */
public abstract class RequestType {

	public static final String PENDING = "Pending";

	private final String requestType;
	private final Long targetId;
	private final Long requestedBy;

	protected RequestType(String requestType, Long targetId, Long requestedBy) {
		this.requestType = requestType;
		this.targetId = targetId;
		this.requestedBy = requestedBy;
	}

	/** Stores the request as pending and answers its id. */
	public Long createRequest() throws DataAccessException {
		Row row = new Row("Ptrx_ApprovalRequest");
		row.set("REQUESTTYPE", requestType);
		row.set("TARGETID", targetId);
		row.set("REQUESTEDBY", requestedBy);
		row.set("STATUS", PENDING);
		row.set("REQUESTEDTIME", System.currentTimeMillis());
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		PersistenceHandler.persistence.add(dobj);
		return (Long) row.get("REQUESTID");
	}

	/** A request to delete an organization. */
	public static class DeleteOrganizationRequest extends RequestType {
		public DeleteOrganizationRequest(Long orgId, Long requestedBy) {
			super("DeleteOrganization", orgId, requestedBy);
		}
	}
}
