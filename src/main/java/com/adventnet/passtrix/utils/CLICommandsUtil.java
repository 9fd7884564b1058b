/*
 * Manages custom CLI command sets. Ptrx_CommandSet holds the named sets, Ptrx_Command_Sequence
 * holds each set's commands with their ORDERNO, and Ptrx_ResourceTypeCmdSets links sets to
 * resource types by OSID. Lookups and deletes go straight through PersistenceHandler.
 * duplicateCmdSet and deleteCmdSets report a missing or clashing set as a JSON status and a
 * localized message instead of throwing.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import org.json.JSONObject;

public class CLICommandsUtil {

	/** The ids of the command sets of the resource type. */
	public static String[] getCmdSetsByOsId(Long osId) throws DataAccessException {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_ResourceTypeCmdSets", "OSID", osId).getRows("Ptrx_ResourceTypeCmdSets"); it.hasNext();) {
			ids.add(String.valueOf(it.next().get("SET_ID")));
		}
		// The array is empty when no set is linked to the resource type.
		return ids.toArray(new String[0]);
	}

	/** Whether the sync type is that of the resource types that run their own command sets (CustomCli). */
	public static boolean isCustomCli(String syncType) {
		return "CustomCli".equalsIgnoreCase(syncType);
	}

	public static void removeCmdSetsForResourceType(Long osId) throws DataAccessException {
		// Deletes every link row with that OSID, and zero matches is not an error.
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_ResourceTypeCmdSets", "OSID"), osId, QueryConstants.EQUAL));
	}

	/** Removes the reset plugin that serves the resource type. */
	public static void removePluginMapping(Long osId) throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_ResourcePluginMapping", "OSID"), osId, QueryConstants.EQUAL));
	}

	/** Makes the command sets (their ids) those of the resource type. */
	public static void updateResourceTypeSetIds(String[] setIds, Long osId) throws DataAccessException {
		// The old links are removed first, so setIds replaces the type's sets instead of adding to
		// them.
		removeCmdSetsForResourceType(osId);
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		// The LinkedHashSet drops repeated strings and keeps first-seen order, so {"3","5","3"}
		// gives rows for sets 3 and 5.
		for (String setId : new java.util.LinkedHashSet<String>(java.util.Arrays.asList(setIds))) {
			// Blank entries are skipped, and an entry that is not a number throws
			// NumberFormatException from Long.valueOf.
			if (!setId.trim().isEmpty()) {
				Row row = new Row("Ptrx_ResourceTypeCmdSets");
				row.set("OSID", osId);
				row.set("SET_ID", Long.valueOf(setId.trim()));
				dobj.addRow(row);
			}
		}
		// All new links are written in one update, so an empty setIds leaves the type with no
		// command sets.
		PersistenceHandler.update(dobj);
	}

	public static String getCmdName(Long cmdId) throws DataAccessException {
		// Gives null when no command has that id.
		return (String) PersistenceHandler.getObjects("Ptrx_Commands", new Criteria(new Column("Ptrx_Commands", "CMD_ID"), cmdId, QueryConstants.EQUAL)).getFirstValue("Ptrx_Commands", "CMD_NAME");
	}

	public static String getSetName(Long setId) throws DataAccessException {
		// Gives null when no set has that id.
		return (String) PersistenceHandler.getObjects("Ptrx_CommandSet", new Criteria(new Column("Ptrx_CommandSet", "SET_ID"), setId, QueryConstants.EQUAL)).getFirstValue("Ptrx_CommandSet", "SET_NAME");
	}

	/** Copies the set with its command sequence under the name "Copy of <name>"; answers its "status" and "message". */
	public static JSONObject duplicateCmdSet(Long setId) throws DataAccessException {
		JSONObject json = new JSONObject();
		Row setRow = PersistenceHandler.getObjects("Ptrx_CommandSet", new Criteria(new Column("Ptrx_CommandSet", "SET_ID"), setId, QueryConstants.EQUAL)).getFirstRow("Ptrx_CommandSet");
		String copyName = setRow == null ? null : I18NUserUtil.getMsg("java.CustomCli.cmdSet.copyName", setRow.get("SET_NAME"));
		// The copy is refused when the set is missing or a set already carries the copy's name.
		// For example, copying "Backup" a second time fails because "Copy of Backup" exists.
		if (setRow == null || PersistenceHandler.getRowCount("Ptrx_CommandSet", "SET_NAME", copyName) > 0) {
			json.put("status", false);
			json.put("message", setRow == null ? I18NUserUtil.getMsg("java.CustomCli.cmdSet.notFound", String.valueOf(setId)) : I18NUserUtil.getMsg("java.CustomCli.cmdSet.exists", copyName));
			return json;
		}
		Row copyRow = new Row("Ptrx_CommandSet");
		copyRow.set("SET_NAME", copyName);
		copyRow.set("DESCRIPTION", setRow.get("DESCRIPTION"));
		DataObject copy = PersistenceHandler.persistence.constructDataObject();
		copy.addRow(copyRow);
		// The steps below read copyRow's SET_ID after this add, so the set must be stored before
		// its sequence.
		PersistenceHandler.persistence.add(copy);
		DataObject sequence = PersistenceHandler.persistence.constructDataObject();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_Command_Sequence", new Criteria(new Column("Ptrx_Command_Sequence", "SET_ID"), setId, QueryConstants.EQUAL)).getRows("Ptrx_Command_Sequence"); it.hasNext();) {
			Row step = it.next();
			Row copyStep = new Row("Ptrx_Command_Sequence");
			copyStep.set("SET_ID", copyRow.get("SET_ID"));
			copyStep.set("CMD_ID", step.get("CMD_ID"));
			// ORDERNO is copied unchanged, so the copy runs its commands in the same order as the
			// original.
			copyStep.set("ORDERNO", step.get("ORDERNO"));
			sequence.addRow(copyStep);
		}
		// A set with no steps leads to adding an empty DataObject.
		PersistenceHandler.persistence.add(sequence);
		json.put("status", true);
		json.put("message", I18NUserUtil.getMsg("java.resourceAudit.cmdSet.replicate"));
		return json;
	}

	/** Deletes the command sets (their command sequences go with them); answers its "status" and "message". */
	public static JSONObject deleteCmdSets(Long[] setIds) throws DataAccessException {
		// The returned count decides the answer. If only some of the ids exist, deleted is still
		// above zero and the status is true.
		int deleted = PersistenceHandler.delete(new Criteria(new Column("Ptrx_CommandSet", "SET_ID"), setIds, QueryConstants.IN));
		JSONObject json = new JSONObject();
		json.put("status", deleted > 0);
		json.put("message", deleted > 0 ? I18NUserUtil.getMsg("java.CustomCli.cmdSet.delete", "Command Set(s)") : I18NUserUtil.getMsg("java.CustomCli.cmdSet.noneDeleted"));
		return json;
	}
}
