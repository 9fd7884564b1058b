/* Stand-in for the outside persistence framework's row (no registry serves it): column values of one table
   row, by column name, with the columns changed since it was read. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row {
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> original = new LinkedHashMap<String, Object>();
	private final Set<String> changed = new LinkedHashSet<String>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase(Locale.ROOT));
	}

	public void set(String columnName, Object value) {
		String key = columnName.toUpperCase(Locale.ROOT);
		values.put(key, value);
		changed.add(key);
	}

	void load(String columnName, Object value) {
		values.put(columnName, value);
		original.put(columnName, value);
	}

	void stored() {
		original.clear();
		original.putAll(values);
		changed.clear();
	}

	Map<String, Object> getValues() {
		return values;
	}

	Map<String, Object> getOriginalValues() {
		return original;
	}

	Set<String> getChangedColumns() {
		return changed;
	}

	public String toString() {
		return tableName + values;
	}
}
