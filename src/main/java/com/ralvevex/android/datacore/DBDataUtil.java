package com.ralvevex.android.datacore;

import android.database.Cursor;

import FenriRo.Util.PropertyDescriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Beans in tables: a table is named by the bean class's simple name and has one column per bean
 * property. Rows are written and found by the table's primary key, read from its schema.
 */
public class DBDataUtil {

	/**
	 * Shared with the caller; close() closes it as well.
	 */
	private final SqliteUtil sqliteUtil;

	public DBDataUtil(SqliteUtil sqliteUtil) {
		this.sqliteUtil = sqliteUtil;
	}

	public SqliteUtil getSqliteUtil() {
		return sqliteUtil;
	}

	public void close() {
		// The database file itself closes only when no other SqliteUtil of the same path is still
		// open.
		sqliteUtil.close();
	}

	public boolean isTableExists(String tableName) {
		// Binds the name as a parameter and reads at most one row of sqlite_master.
		return sqliteUtil.query("select name from sqlite_master where type = 'table' and name = ?",
				new String[] { tableName }, String.class, 1).size() > 0;
	}

	/**
	 * Creates the table of cls with primaryKeys (a comma list of property names) as its key.
	 */
	public void createTable(Class<?> cls, String primaryKeys) {
		// The table is named by the simple class name, so two classes with the same simple name
		// share one table.
		StringBuilder sql = new StringBuilder("create table ").append(quote(cls.getSimpleName())).append(" (");
		// Columns come in property-name order; properties of types columnType does not know get no
		// column.
		for (PropertyDescriptor pd : sortedProperties(cls).values()) {
			String type = columnType(pd.getPropertyType());
			if (type != null) {
				sql.append(quote(pd.getName())).append(' ').append(type).append(", ");
			}
		}
		sql.append("primary key (");
		// Each key name is trimmed; for example, "id, seq" gives primary key ("id", "seq"). The
		// names must match existing columns.
		String[] keys = primaryKeys.split(",");
		for (int i = 0; i < keys.length; i++) {
			sql.append(i > 0 ? ", " : "").append(quote(keys[i].trim()));
		}
		// The ", " left after the last column is followed by the primary key clause, so the
		// statement stays well formed.
		sqliteUtil.executeUpdate(sql.append("))").toString());
	}

	/** Writes the whole row of data (all its columns), replacing the row of the same key. */
	public void insertOrUpdateDataByPK(String tableName, Object data) {
		// Replace removes the old row and inserts the new one; a column with no matching property
		// gets NULL, not its old value.
		write("insert or replace into ", tableName, data);
	}

	public void insertData(String tableName, Object data) {
		write("insert into ", tableName, data);
	}

	public void updateDataByPK(String tableName, Object data) {
		// Table reads the schema on every call, and an unknown table throws before any SQL is
		// built.
		Table table = new Table(tableName);
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("update ").append(quote(tableName)).append(" set ");
		for (String column : table.columns) {
			// Key columns stay out of the set list and go into the where clause instead.
			if (!table.keys.contains(column)) {
				sql.append(args.isEmpty() ? "" : ", ").append(quote(column)).append(" = ?");
				args.add(table.valueOf(data, column));
			}
		}
		// whereKey appends the key values after the set values, which matches the order of the ?
		// marks.
		sql.append(table.whereKey(data, args));
		execute(sql.toString(), args);
	}

	public void deleteDataByPK(String tableName, Object data) {
		Table table = new Table(tableName);
		List<Object> args = new ArrayList<Object>();
		// The row is matched by the bean's key properties only; its other properties are not read.
		String where = table.whereKey(data, args);
		execute("delete from " + quote(tableName) + where, args);
	}

	public void deleteAllData(String tableName) {
		sqliteUtil.executeUpdate("delete from " + quote(tableName));
	}

	/**
	 * The row with the key of keyData, as an object of keyData's class; null when there is none.
	 */
	public Object findDataByPK(String tableName, Object keyData) {
		Table table = new Table(tableName);
		List<Object> args = new ArrayList<Object>();
		// Key values are bound as strings because the query takes String arguments; for example,
		// 42 becomes "42" and a boolean key stored as 1L becomes "1".
		String sql = "select * from " + quote(tableName) + table.whereKey(keyData, args);
		String[] textArgs = new String[args.size()];
		for (int i = 0; i < textArgs.length; i++) {
			textArgs[i] = args.get(i) == null ? null : String.valueOf(args.get(i));
		}
		// The row is built as keyData's class, so the key bean and the result share a type;
		// maxRows 1 stops reading after the first row.
		List rows = sqliteUtil.query(sql, textArgs, keyData.getClass(), 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * verb supplies the leading SQL words; every column of the table is listed, so a column with
	 * no matching property is bound to NULL rather than taking its default.
	 */
	private void write(String verb, String tableName, Object data) {
		Table table = new Table(tableName);
		List<Object> args = new ArrayList<Object>();
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String column : table.columns) {
			// args.isEmpty() marks the first column, so separators go only between items.
			columns.append(args.isEmpty() ? "" : ", ").append(quote(column));
			marks.append(args.isEmpty() ? "?" : ", ?");
			args.add(table.valueOf(data, column));
		}
		execute(verb + quote(tableName) + " (" + columns + ") values (" + marks + ")", args);
	}

	private void execute(String sql, List<Object> args) {
		try {
			// Runs on the SqliteUtil's database; any SQLException is wrapped with the failing SQL
			// as its message.
			sqliteUtil.getDatabase().execSQL(sql, args.toArray());
		} catch (android.database.SQLException e) {
			throw new SqliteUtilException(sql, e);
		}
	}

	private static String quote(String name) {
		// Doubles embedded quotes, so a"b becomes "a""b" and a name can hold a quote without
		// ending the identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static Map<String, PropertyDescriptor> sortedProperties(Class cls) {
		Map<String, PropertyDescriptor> props = new TreeMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : PropertyDescriptor.getPropertyDescriptors(cls)) {
			props.put(pd.getName(), pd);
		}
		return props;
	}

	/**
	 * Booleans get INTEGER because valueOf stores them as 1 or 0; null means the property gets no
	 * column.
	 */
	private static String columnType(Class type) {
		if (type == String.class) {
			return "TEXT";
		} else if (type == int.class || type == long.class || type == boolean.class || type == Integer.class
				|| type == Long.class || type == Boolean.class) {
			return "INTEGER";
		} else if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
			return "REAL";
		} else if (type == BigDecimal.class) {
			// BigDecimal columns receive the value's toString text from valueOf, and SqliteUtil
			// reads them back through getString.
			return "NUMERIC";
		}
		return null;
	}

	/* A table's columns and key columns, read from its schema. */
	private class Table {
		/**
		 * Columns in schema order, as table_info lists them.
		 */
		final List<String> columns = new ArrayList<String>();
		final List<String> keys;

		Table(String tableName) {
			// table_info gives each key column its 1-based position in the key and 0 to every
			// other column, so keyByOrder[pk - 1] puts keys in key order; for example, primary key
			// (b, a) yields [b, a].
			String[] keyByOrder = new String[64];
			int keyCount = 0;
			Cursor cursor = null;
			try {
				cursor = sqliteUtil.getDatabase().rawQuery("pragma table_info(" + quote(tableName) + ")", null);
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					int pk = cursor.getInt(cursor.getColumnIndexOrThrow("pk"));
					columns.add(name);
					if (pk > 0) {
						keyByOrder[pk - 1] = name;
						keyCount++;
					}
				}
			} catch (android.database.SQLException e) {
				throw new SqliteUtilException(tableName, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// table_info returns no rows for a missing table, so an empty column list means there
			// is no such table.
			if (columns.isEmpty()) {
				throw new SqliteUtilException("no such table: " + tableName);
			}
			// A fixed-size view over the array with one entry per key column.
			keys = Arrays.asList(keyByOrder).subList(0, keyCount);
		}

		Object valueOf(Object data, String column) {
			// The column is matched case-insensitively against the bean's properties; for example,
			// column UserId finds property userId. A column with no property is bound to NULL.
			PropertyDescriptor pd = SqliteUtil.propertiesByLowerName(data.getClass()).get(column.toLowerCase(Locale.US));
			if (pd == null) {
				return null;
			}
			try {
				Object value = pd.getReadMethod().invoke(data);
				if (value instanceof Boolean) {
					// Stored as 1 or 0, which SqliteUtil reads back as true for any non-zero
					// value.
					return ((Boolean) value) ? 1L : 0L;
				}
				// BigDecimal is bound as its toString text, which SqliteUtil parses back with new
				// BigDecimal.
				return value instanceof BigDecimal ? value.toString() : value;
			} catch (Exception e) {
				throw new SqliteUtilException(column, e);
			}
		}

		String whereKey(Object data, List<Object> args) {
			StringBuilder where = new StringBuilder(" where ");
			// Key conditions are joined with "and", one ? per key, and each value is appended to
			// args in the same order.
			for (int i = 0; i < keys.size(); i++) {
				where.append(i > 0 ? " and " : "").append(quote(keys.get(i))).append(" = ?");
				args.add(valueOf(data, keys.get(i)));
			}
			return where.toString();
		}
	}
}
