/*
 * Runs SQL on a SQLite file and maps the result rows onto objects. Instances for the same path
 * share one SQLiteDatabase through two static maps guarded by the openDatabases lock: open raises
 * a count, close lowers it, and the last close closes the database. Every read goes through query,
 * which turns each row either into one scalar from column 0 or into a new bean whose properties
 * are filled by case-insensitive column name. Calls need open first; otherwise getDatabase throws.
 */
package com.ralvevex.android.datacore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import FenriRo.Util.PropertyDescriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Raw SQL on one database file. All SqliteUtils of a file share one SQLiteDatabase, which
 * serializes their work; it is closed when the last of them closes. A query result maps onto a
 * bean by column name (or alias) = property name; a scalar class (String, Integer, ...) takes
 * the first column.
 */
public class SqliteUtil {

	/**
	 * Both maps are read and written only while holding the openDatabases lock; openCounts holds
	 * how many open SqliteUtils share each path.
	 */
	private static final Map<String, SQLiteDatabase> openDatabases = new HashMap<String, SQLiteDatabase>();
	private static final Map<String, Integer> openCounts = new HashMap<String, Integer>();

	/**
	 * Concurrent because queries on different threads may fill it; two threads may build the same
	 * entry, and the later put wins.
	 */
	private static final Map<Class, Map<String, PropertyDescriptor>> propertiesCache = new ConcurrentHashMap<Class, Map<String, PropertyDescriptor>>();

	private final String dbFilePath;
	/**
	 * Non-null exactly while this instance holds one of its path's open counts.
	 */
	private SQLiteDatabase database;

	public SqliteUtil(String dbFilePath) {
		this.dbFilePath = dbFilePath;
	}

	public void open() {
		synchronized (openDatabases) {
			// A second open on the same instance does nothing, so each instance adds at most one
			// to the count.
			if (database != null) {
				return;
			}
			SQLiteDatabase db = openDatabases.get(dbFilePath);
			if (db == null) {
				try {
					db = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
				} catch (RuntimeException e) {
					throw new SqliteUtilException("cannot open " + dbFilePath, e);
				}
				openDatabases.put(dbFilePath, db);
				// Starts at 0 so that the increment below serves both new and already shared
				// databases.
				openCounts.put(dbFilePath, 0);
			}
			openCounts.put(dbFilePath, openCounts.get(dbFilePath) + 1);
			database = db;
		}
	}

	public void close() {
		synchronized (openDatabases) {
			if (database == null) {
				return;
			}
			database = null;
			// For example, with three instances open, the first two closes only lower the count to
			// 2 and then 1; the third removes the path and closes the database.
			int count = openCounts.get(dbFilePath) - 1;
			if (count > 0) {
				openCounts.put(dbFilePath, count);
				return;
			}
			openCounts.remove(dbFilePath);
			try {
				// The path has left both maps before the close is attempted, so a later open
				// reopens the file even if this close fails.
				openDatabases.remove(dbFilePath).close();
			} catch (RuntimeException e) {
				// closing is best effort
			}
		}
	}

	SQLiteDatabase getDatabase() {
		// Throws rather than returning null, so DBDataUtil's bound statements fail with the path
		// in the message.
		if (database == null) {
			throw new SqliteUtilException("database not open: " + dbFilePath);
		}
		return database;
	}

	/**
	 * The first row as an object of cls, or null when there is none.
	 */
	public Object findData(String sql, Class cls) {
		// No arguments are bound, so sql must carry its values inline.
		List list = query(sql, null, cls, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findDataList(String sql, Class<T> cls) {
		return query(sql, null, cls, Integer.MAX_VALUE);
	}

	public void executeUpdate(String sql) {
		try {
			getDatabase().execSQL(sql);
		} catch (android.database.SQLException e) {
			throw new SqliteUtilException(sql, e);
		}
	}

	/** The first column of the first row; 0 when there is no row. */
	public int executeIntScalar(String sql) {
		// The value is read through getLong and then narrowed; a SQL NULL in the first column also
		// gives 0.
		Long value = (Long) findData(sql, Long.class);
		return value == null ? 0 : value.intValue();
	}

	/** The first column of the first row; 0 when there is no row. */
	public long executeLongScalar(String sql) {
		Long value = (Long) findData(sql, Long.class);
		return value == null ? 0 : value.longValue();
	}

	/** The first column of the first row; null when there is no row. */
	public String executeStringScalar(String sql) {
		// A SQL NULL in the first column also gives null.
		return (String) findData(sql, String.class);
	}

	<T> List<T> query(String sql, String[] args, Class<T> cls, int maxRows) {
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sql, args);
			// A null props marks a scalar class, so each row yields only its first column.
			Map<String, PropertyDescriptor> props = isScalar(cls) ? null : propertiesByLowerName(cls);
			// maxRows is checked before moveToNext, so no row is fetched beyond the limit.
			while (result.size() < maxRows && cursor.moveToNext()) {
				if (props == null) {
					result.add((T) readValue(cursor, 0, cls));
					continue;
				}
				// Needs an accessible no-argument constructor; reflection failures are wrapped
				// below with the SQL as the message.
				T row = cls.newInstance();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Column names, aliases included, are lower-cased with Locale.US to match the
					// cached keys; columns with no matching property are ignored.
					PropertyDescriptor pd = props.get(cursor.getColumnName(i).toLowerCase(Locale.US));
					if (pd != null && pd.getWriteMethod() != null) {
						Object value = readValue(cursor, i, pd.getPropertyType());
						// A SQL NULL gives null and the setter is skipped, which also keeps
						// primitive properties from receiving null.
						if (value != null) {
							pd.getWriteMethod().invoke(row, value);
						}
					}
				}
				result.add(row);
			}
		} catch (SqliteUtilException e) {
			// Passed on unwrapped, so getDatabase's "not open" message is not hidden behind the
			// SQL.
			throw e;
		} catch (Exception e) {
			throw new SqliteUtilException(sql, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Any Number subclass counts, BigDecimal included, so such a class reads column 0 instead of
	 * being built as a bean.
	 */
	static boolean isScalar(Class cls) {
		return cls.isPrimitive() || cls == String.class || Number.class.isAssignableFrom(cls)
				|| cls == Boolean.class;
	}

	/** The bean's properties by lower-cased name (duplicates of overloaded setters dropped). */
	static Map<String, PropertyDescriptor> propertiesByLowerName(Class cls) {
		// Cached per class for the life of the process; when two property names differ only in
		// case, the later one wins.
		Map<String, PropertyDescriptor> props = propertiesCache.get(cls);
		if (props == null) {
			props = new HashMap<String, PropertyDescriptor>();
			for (PropertyDescriptor pd : PropertyDescriptor.getPropertyDescriptors(cls)) {
				props.put(pd.getName().toLowerCase(Locale.US), pd);
			}
			propertiesCache.put(cls, props);
		}
		return props;
	}

	/* The column as the given type; null for SQL NULL, so the bean keeps its default. */
	private static Object readValue(Cursor cursor, int i, Class type) {
		// Checked first so that a NULL column is not read as 0 or an empty value and does not
		// overwrite the bean's default.
		if (cursor.isNull(i)) {
			return null;
		}
		if (type == String.class) {
			return cursor.getString(i);
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(i);
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(i);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(i);
		} else if (type == boolean.class || type == Boolean.class) {
			// Any non-zero integer is true, which matches the 1 and 0 that DBDataUtil writes.
			return cursor.getLong(i) != 0;
		} else if (type == BigDecimal.class) {
			// Read as text so the stored digits come back as they were; a non-numeric value throws
			// NumberFormatException, which query wraps.
			return new BigDecimal(cursor.getString(i));
		}
		// Other types, such as byte or char, give null and leave the property unset.
		return null;
	}
}
