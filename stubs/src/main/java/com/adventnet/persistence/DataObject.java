/* Stand-in for the outside persistence framework's data object (no registry serves it): the rows of one or
   more tables, with the rows added, updated and deleted since it was read. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataObject {
	private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	private final List<Row[]> tuples = new ArrayList<Row[]>();
	final List<Row> added = new ArrayList<Row>();
	final List<Row> deleted = new ArrayList<Row>();
	final Set<Row> updated = new LinkedHashSet<Row>();

	private List<Row> list(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
		return rows == null ? new ArrayList<Row>() : rows;
	}

	void read(Row row) {
		tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new ArrayList<Row>()).add(row);
	}

	void readTuple(Row[] tuple) {
		tuples.add(tuple);
	}

	public boolean containsTable(String tableName) {
		return !list(tableName).isEmpty();
	}

	public boolean isEmpty() {
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public int size(String tableName) {
		return list(tableName).size();
	}

	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<Row>(list(tableName)).iterator();
	}

	public Row getFirstRow(String tableName) {
		List<Row> rows = list(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	/** The row of the given table that was read together with the related row. */
	public Row getRow(String tableName, Row related) {
		for (Row[] tuple : tuples) {
			boolean holds = false;
			for (Row row : tuple) {
				holds |= row == related;
			}
			for (Row row : tuple) {
				if (holds && row != null && row.getTableName().equalsIgnoreCase(tableName)) {
					return row;
				}
			}
		}
		return null;
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public void addRow(Row row) {
		read(row);
		added.add(row);
	}

	public void updateRow(Row row) {
		if (!added.contains(row)) {
			updated.add(row);
		}
	}

	public void deleteRow(Row row) {
		list(row.getTableName()).remove(row);
		updated.remove(row);
		if (!added.remove(row)) {
			deleted.add(row);
		}
	}

	/** Deletes all rows of the table that this object holds; its callers pass no criteria. */
	public void deleteRows(String tableName, Criteria criteria) {
		for (Row row : new ArrayList<Row>(list(tableName))) {
			deleteRow(row);
		}
	}

	List<Row> allRows() {
		List<Row> all = new ArrayList<Row>();
		for (List<Row> rows : tables.values()) {
			all.addAll(rows);
		}
		return all;
	}

	void clearChanges() {
		added.clear();
		deleted.clear();
		updated.clear();
	}

	public String toString() {
		return tables.toString();
	}
}
