/* Stand-in for the outside persistence framework (no registry serves it): reads and writes DataObjects
   through JDBC prepared statements on the database PersistenceInitializer opened. Keys and identity
   columns come from the schema's metadata. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Persistence {
	private final Map<String, List<String>> primaryKeys = new HashMap<String, List<String>>();

	public DataObject constructDataObject() {
		return new DataObject();
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.setCriteria(criteria);
		return get(query);
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		DataObject dataObject = new DataObject();
		String base = query.getBaseTable().toUpperCase(Locale.ROOT);
		try (Connection con = PersistenceInitializer.getConnection();
				PreparedStatement ps = prepare(con, query.toSQL(), query.getCriteria() == null ? null : query.getCriteria().getValues());
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			Map<String, Map<List<Object>, Row>> seen = new HashMap<String, Map<List<Object>, Row>>();
			while (rs.next()) {
				Map<String, Row> byTable = new LinkedHashMap<String, Row>();
				Map<String, Boolean> hasValue = new HashMap<String, Boolean>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String table = md.getTableName(i);
					table = table == null || table.isEmpty() ? base : table.toUpperCase(Locale.ROOT);
					Row row = byTable.computeIfAbsent(table, t -> new Row(tableNameOf(query, t)));
					Object value = value(rs.getObject(i));
					row.load(md.getColumnLabel(i).toUpperCase(Locale.ROOT), value);
					hasValue.merge(table, value != null, Boolean::logicalOr);
				}
				List<Row> tuple = new ArrayList<Row>();
				for (Map.Entry<String, Row> entry : byTable.entrySet()) {
					if (!hasValue.get(entry.getKey())) {
						continue;
					}
					Row row = entry.getValue();
					List<Object> key = keyOf(con, row);
					Map<List<Object>, Row> rows = seen.computeIfAbsent(entry.getKey(), t -> new HashMap<List<Object>, Row>());
					Row known = rows.get(key);
					if (known == null) {
						rows.put(key, row);
						dataObject.read(row);
						known = row;
					}
					tuple.add(known);
				}
				dataObject.readTuple(tuple.toArray(new Row[0]));
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + query.toSQL(), e);
		}
		return dataObject;
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return update(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		try (Connection con = PersistenceInitializer.getConnection()) {
			for (Row row : dataObject.deleted) {
				List<Object> values = new ArrayList<Object>();
				String where = whereOf(con, row, values);
				execute(con, "DELETE FROM " + row.getTableName() + " WHERE " + where, values);
			}
			for (Row row : dataObject.added) {
				insert(con, row);
			}
			for (Row row : dataObject.allRows()) {
				if (!dataObject.added.contains(row) && !row.getChangedColumns().isEmpty()) {
					List<Object> values = new ArrayList<Object>();
					StringBuilder set = new StringBuilder();
					for (String column : row.getChangedColumns()) {
						set.append(set.length() == 0 ? "" : ", ").append(column).append(" = ?");
						values.add(row.getValues().get(column));
					}
					String where = whereOf(con, row, values);
					execute(con, "UPDATE " + row.getTableName() + " SET " + set + " WHERE " + where, values);
				}
				row.stored();
			}
			dataObject.clearChanges();
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		return dataObject;
	}

	public int delete(Criteria criteria) throws DataAccessException {
		try (Connection con = PersistenceInitializer.getConnection()) {
			return execute(con, "DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSQL(), criteria.getValues());
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private void insert(Connection con, Row row) throws SQLException {
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			if (entry.getValue() != null) {
				columns.add(entry.getKey());
				values.add(entry.getValue());
			}
		}
		String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
		String sql = columns.isEmpty() ? "INSERT INTO " + row.getTableName() + " DEFAULT VALUES"
				: "INSERT INTO " + row.getTableName() + " (" + String.join(",", columns) + ") VALUES (" + marks + ")";
		try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, values);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (keys.next()) {
					ResultSetMetaData md = keys.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						String column = md.getColumnLabel(i).toUpperCase(Locale.ROOT);
						if (row.getValues().get(column) == null) {
							row.getValues().put(column, value(keys.getObject(i)));
						}
					}
				}
			}
		}
	}

	private String whereOf(Connection con, Row row, List<Object> values) throws SQLException {
		List<String> keyColumns = primaryKey(con, row.getTableName());
		Map<String, Object> original = row.getOriginalValues().isEmpty() ? row.getValues() : row.getOriginalValues();
		List<String> columns = keyColumns.isEmpty() || !original.keySet().containsAll(keyColumns)
				? new ArrayList<String>(original.keySet()) : keyColumns;
		StringBuilder where = new StringBuilder();
		for (String column : columns) {
			Object value = original.get(column);
			where.append(where.length() == 0 ? "" : " AND ").append(column).append(value == null ? " IS NULL" : " = ?");
			if (value != null) {
				values.add(value);
			}
		}
		return where.toString();
	}

	private List<Object> keyOf(Connection con, Row row) throws SQLException {
		List<String> keyColumns = primaryKey(con, row.getTableName());
		List<Object> key = new ArrayList<Object>();
		if (!keyColumns.isEmpty() && row.getValues().keySet().containsAll(keyColumns)) {
			for (String column : keyColumns) {
				key.add(row.getValues().get(column));
			}
			return key;
		}
		key.addAll(row.getValues().values());
		return key;
	}

	private synchronized List<String> primaryKey(Connection con, String tableName) throws SQLException {
		String table = tableName.toUpperCase(Locale.ROOT);
		List<String> keys = primaryKeys.get(table);
		if (keys == null) {
			keys = new ArrayList<String>();
			try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, table)) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
				}
			}
			primaryKeys.put(table, keys);
		}
		return keys;
	}

	private static String tableNameOf(SelectQuery query, String upperName) {
		return upperName.equalsIgnoreCase(query.getBaseTable()) ? query.getBaseTable() : upperName;
	}

	static Object value(Object value) throws SQLException {
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> values) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		if (values != null) {
			bind(ps, values);
		}
		return ps;
	}

	private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			ps.setObject(i + 1, values.get(i));
		}
	}

	private static int execute(Connection con, String sql, List<Object> values) throws SQLException {
		try (PreparedStatement ps = prepare(con, sql, values)) {
			return ps.executeUpdate();
		}
	}
}
