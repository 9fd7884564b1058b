package com.adventnet.passtrix.remote.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;

public class PasswordResetUtil {

	/** Records the reset plugin that resets the passwords of the resource type. */
	public static void setResetPluginIdForGivenOsId(Long osId, Long pluginId) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_OSType", "OSID", osId);
		Row type = dobj.getFirstRow("Ptrx_OSType");
		type.set("RESETPLUGINID", pluginId);
		dobj.updateRow(type);
		PersistenceHandler.update(dobj);
	}

	/** Maps the resource type to the reset plugin that serves it, in place of any other. */
	public static void saveResourcePluginMapping(Long osId, String pluginId) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_ResourcePluginMapping", "OSID", osId);
		Row mapping = dobj.getFirstRow("Ptrx_ResourcePluginMapping");
		if (mapping == null) {
			mapping = new Row("Ptrx_ResourcePluginMapping");
			mapping.set("OSID", osId);
			dobj.addRow(mapping);
		} else {
			dobj.updateRow(mapping);
		}
		mapping.set("PLUGINID", Long.valueOf(pluginId));
		PersistenceHandler.update(dobj);
	}

	/** Deletes the reset plugins with these ids and their mappings to resource types, and audits each by its name. */
	public static void deleteResetHandler(String[] ids, String loginUser, String ipAddress) throws DataAccessException {
		Long[] pluginIds = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			pluginIds[i] = Long.valueOf(ids[i]);
		}
		DataObject plugins = PersistenceHandler.getObjects("Ptrx_ResetPlugin", new Criteria(new Column("Ptrx_ResetPlugin", "PLUGINID"), pluginIds, QueryConstants.IN));
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_ResourcePluginMapping", "PLUGINID"), pluginIds, QueryConstants.IN));
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_ResetPlugin", "PLUGINID"), pluginIds, QueryConstants.IN));
		for (Iterator<Row> it = plugins.getRows("Ptrx_ResetPlugin"); it.hasNext();) {
			String name = (String) it.next().get("PLUGINNAME");
			PersistenceHandler.resourceAudit(name, null, loginUser, ipAddress, AuditConstants.resetPluginDeleted, name);
		}
	}
}
