/* Stand-in for the outside persistence framework's select query (no registry serves it): builds the SQL
   text; the criteria values stay parameters. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final String baseTable;
	private final List<Column> columns = new ArrayList<Column>();
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.baseTable = table.getTableName();
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void addSelectColumns(List<Column> list) {
		columns.addAll(list);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public String getBaseTable() {
		return baseTable;
	}

	public String toSQL() {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (columns.isEmpty()) {
			sql.append(baseTable).append(".*");
		}
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL());
		}
		sql.append(" FROM ").append(baseTable);
		for (Join join : joins) {
			sql.append(join.toSQL());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL());
		}
		return sql.toString();
	}
}
