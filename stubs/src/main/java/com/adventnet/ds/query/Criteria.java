/* Stand-in for the outside persistence framework's criteria (no registry serves it): a WHERE clause whose
   values are always bound as statement parameters. */
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria {
	private final String sql;
	private final List<Object> values;
	private final String tableName;

	public Criteria(Column column, Object value, int comparator) {
		this.tableName = column.getTableAlias();
		this.values = new ArrayList<Object>();
		String col = column.toSQL();
		if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
			List<Object> list = asList(value);
			StringBuilder marks = new StringBuilder();
			for (Object v : list) {
				marks.append(marks.length() == 0 ? "?" : ",?");
				values.add(v);
			}
			String not = comparator == QueryConstants.NOT_IN ? "NOT " : "";
			sql = list.isEmpty() ? (comparator == QueryConstants.IN ? "1=0" : "1=1") : col + " " + not + "IN (" + marks + ")";
		} else if (value == null) {
			sql = col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
		} else if (comparator == QueryConstants.LIKE) {
			sql = col + " LIKE ?";
			values.add(value.toString().replace('*', '%'));
		} else {
			sql = col + (comparator == QueryConstants.NOT_EQUAL ? " <> ?" : " = ?");
			values.add(value);
		}
	}

	private Criteria(String sql, List<Object> values, String tableName) {
		this.sql = sql;
		this.values = values;
		this.tableName = tableName;
	}

	private static List<Object> asList(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	private Criteria join(String op, Criteria other) {
		if (other == null) {
			return this;
		}
		List<Object> all = new ArrayList<Object>(values);
		all.addAll(other.values);
		return new Criteria("(" + sql + ") " + op + " (" + other.sql + ")", all, tableName);
	}

	public Criteria and(Criteria other) {
		return join("AND", other);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria other) {
		return join("OR", other);
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	public String getTableName() {
		return tableName;
	}

	public String toSQL() {
		return sql;
	}

	public List<Object> getValues() {
		return values;
	}

	public String toString() {
		return sql + " " + values;
	}
}
