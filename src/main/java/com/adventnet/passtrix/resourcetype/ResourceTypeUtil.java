/*
 * Reads and updates the resource types held in Ptrx_OSType through PersistenceHandler. The lookups
 * by OS name go through getType, which fetches the rows whose column equals the value and keeps
 * only the first; each getter then reads one column of that row. setCategoryToOs rewrites the
 * CATEGORY of the row with the given OSID and writes it back.
 */
package com.adventnet.passtrix.resourcetype;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import org.json.simple.JSONObject;

public class ResourceTypeUtil {

	private static Row getType(String column, Object value) throws DataAccessException {
		return PersistenceHandler.getObjects("Ptrx_OSType", column, value).getFirstRow("Ptrx_OSType");
	}

	/** The name (osName) and id (osId) of the first resource type of this sync type; empty when there is none. */
	public static JSONObject getOsDetailsBysyncType(String syncType) throws DataAccessException {
		JSONObject details = new JSONObject();
		// The whole table is read, and the loop ends once details holds a match, so only the first
		// matching row counts. Sync types are compared without regard to case, and a null syncType
		// matches nothing and gives an empty object.
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_OSType", (Criteria) null).getRows("Ptrx_OSType"); it.hasNext() && details.isEmpty();) {
			Row type = it.next();
			if (syncType != null && syncType.equalsIgnoreCase((String) type.get("SYNCTYPE"))) {
				details.put("osName", type.get("OSNAME"));
				details.put("osId", type.get("OSID"));
			}
		}
		return details;
	}

	public static String getCategoryByOsName(String osName) throws DataAccessException {
		Row type = getType("OSNAME", osName);
		// Gives null when no resource type has that name.
		return type == null ? null : (String) type.get("CATEGORY");
	}

	/** Whether the resource type is one of those the product ships. */
	public static boolean isPMPDefaultResourceTypes(String osName) throws DataAccessException {
		Row type = getType("OSNAME", osName);
		// A missing row and a null or false ISDEFAULTTYPE both give false.
		return type != null && Boolean.TRUE.equals(type.get("ISDEFAULTTYPE"));
	}

	public static void setCategoryToOs(Long osId, String category) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_OSType", "OSID", osId);
		Row type = dobj.getFirstRow("Ptrx_OSType");
		type.set("CATEGORY", category);
		// The changed row is marked as updated in the DataObject before the whole DataObject goes
		// to PersistenceHandler.update.
		dobj.updateRow(type);
		PersistenceHandler.update(dobj);
	}
}
