package com.adventnet.passtrix.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The remote-access side of the product: which connection types (e.g. RDP, SSH) a user who is no administrator may open.
 */
public class AMPConnector {

	public static final AMPConnector ampAccess = new AMPConnector();

	/** Lets the user open connections of these types. */
	public void addConnectionTypeForUser(String[] connectionTypes, long userId) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_UserConnectionTypes", new Criteria(new Column("Ptrx_UserConnectionTypes", "USERID"), userId, QueryConstants.EQUAL));
		Set<Object> known = new HashSet<Object>();
		for (Iterator<Row> it = dobj.getRows("Ptrx_UserConnectionTypes"); it.hasNext();) {
			known.add(it.next().get("CONNECTIONTYPE"));
		}
		for (String type : connectionTypes) {
			if (known.add(type)) {
				Row row = new Row("Ptrx_UserConnectionTypes");
				row.set("USERID", userId);
				row.set("CONNECTIONTYPE", type);
				dobj.addRow(row);
			}
		}
		PersistenceHandler.update(dobj);
	}
}
