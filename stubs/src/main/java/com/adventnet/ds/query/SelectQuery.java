/* Stand-in for the outside persistence framework's select query (no registry serves it). */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getBaseTable();

	String toSQL();
}
