/* Stand-in for the outside persistence framework's query column (no registry serves it): a table and column name. */
package com.adventnet.ds.query;

public class Column {
	private final String tableName;
	private final String columnName;

	public Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public String getTableAlias() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String toSQL() {
		return tableName == null ? columnName : tableName + "." + columnName;
	}

	public String toString() {
		return toSQL();
	}
}
