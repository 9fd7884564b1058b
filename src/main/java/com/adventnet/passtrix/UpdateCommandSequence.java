/*
 * Reads all command-sequence rows, groups them by SET_ID, sorts and renumbers each group, then
 * saves every changed row with one update call.
 */
package com.adventnet.passtrix;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the commands of each command set numbered 1, 2, 3 ... in their order.
 */
public class UpdateCommandSequence {

	public static void updateSequence() throws Exception {
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_Command_Sequence", null);
		Map<Object, List<Row>> sets = new HashMap<Object, List<Row>>();
		for (Iterator<Row> it = dobj.getRows("Ptrx_Command_Sequence"); it.hasNext();) {
			Row row = it.next();
			sets.computeIfAbsent(row.get("SET_ID"), k -> new ArrayList<Row>()).add(row);
		}
		for (List<Row> rows : sets.values()) {
			// Equal ORDERNO values fall back to SEQ_ID, so orders 2, 2, 5 become 1, 2, 3, with the
			// lower SEQ_ID first.
			rows.sort(Comparator.comparing((Row r) -> (Integer) r.get("ORDERNO")).thenComparing(r -> (Long) r.get("SEQ_ID")));
			for (int i = 0; i < rows.size(); i++) {
				// Only rows whose number actually changes are marked for update.
				if (!Integer.valueOf(i + 1).equals(rows.get(i).get("ORDERNO"))) {
					rows.get(i).set("ORDERNO", i + 1);
					dobj.updateRow(rows.get(i));
				}
			}
		}
		PersistenceHandler.update(dobj);
	}
}
