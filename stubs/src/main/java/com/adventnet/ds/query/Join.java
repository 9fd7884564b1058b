/* Stand-in for the outside persistence framework's join (no registry serves it). Type 2 is an inner join,
   any other type a left outer join. */
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;
	private final String baseTable;
	private final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public String getReferencedTable() {
		return referencedTable;
	}

	public String toSQL() {
		StringBuilder on = new StringBuilder();
		for (int i = 0; i < baseColumns.length; i++) {
			on.append(i == 0 ? "" : " AND ").append(baseTable).append('.').append(baseColumns[i])
					.append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
		}
		return (joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ") + referencedTable + " ON " + on;
	}
}
