/*
 * Stand-in for xUtils 2's DbUtils (com.lidroid.xutils, not served): a small ORM over
 * android.database.sqlite. Entities are described by the annotations in db.annotation: a table is
 * made from them on first use; fields with @Column or @Id are the columns (others, such as @Finder
 * relations, are not); the @Id is auto-incremented unless @NoAutoIncrement. Values are always bound
 * as parameters. Only the calls the app makes are here.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {

	/** Table description taken from an entity class's annotations. */
	private static final class TableInfo {
		String name;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();
		Field id;
		String idColumn;
		boolean autoIncrement;
	}

	private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase database;
	private final Set<Class<?>> created = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context, String dbName) {
		// A new DbUtils is opened on each call, whereas xUtils 2 keeps one instance per database
		// name and returns that instance again.
		return new DbUtils(context.getApplicationContext().openOrCreateDatabase(dbName,
				Context.MODE_PRIVATE, null));
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/** Inserts the entity, or replaces the row with its id. An auto-increment id of 0 inserts and is set. */
	public void saveOrUpdate(Object entity) throws DbException {
		TableInfo t = table(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < t.fields.size(); i++) {
				put(values, t.columns.get(i), t.fields.get(i), entity);
			}
			if (t.autoIncrement && ((Number) t.id.get(entity)).longValue() == 0) {
				values.remove(t.idColumn);
				long rowId = database.insertOrThrow(t.name, null, values);
				if (t.id.getType() == int.class || t.id.getType() == Integer.class) {
					t.id.set(entity, (int) rowId);
				} else {
					t.id.set(entity, rowId);
				}
			} else if (database.insertWithOnConflict(t.name, null, values,
					SQLiteDatabase.CONFLICT_REPLACE) == -1) {
				throw new DbException("saveOrUpdate failed: " + t.name);
			}
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		// For an entity whose table does not exist yet, this stub creates the table through
		// table() and returns an empty list, whereas xUtils 2 returns null from findAll in that
		// case.
		return query(selector, null);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(Selector.from(entityType), null);
	}

	public long count(Selector selector) throws DbException {
		TableInfo t = table(selector.getEntityType());
		WhereBuilder w = selector.getWhereBuilder();
		Cursor c = null;
		try {
			c = database.rawQuery("SELECT COUNT(*) FROM \"" + t.name + "\""
					+ (w == null || w.getClause() == null ? "" : " WHERE " + w.getClause()),
					w == null ? null : w.getArgs());
			return c.moveToFirst() ? c.getLong(0) : 0;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		TableInfo t = table(entityType);
		try {
			database.delete(t.name, whereBuilder == null ? null : whereBuilder.getClause(),
					whereBuilder == null ? null : whereBuilder.getArgs());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	/** Whether the entity's table is in the database (does not create it). */
	public boolean tableIsExist(Class<?> entityType) throws DbException {
		Cursor c = null;
		try {
			c = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { info(entityType).name });
			return c.moveToFirst() && c.getInt(0) > 0;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public void execNonQuery(String sql) throws DbException {
		try {
			database.execSQL(sql);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws DbException {
		TableInfo t = table(selector.getEntityType());
		WhereBuilder w = selector.getWhereBuilder();
		List<T> result = new ArrayList<T>();
		Cursor c = null;
		try {
			c = database.query(t.name, null, w == null ? null : w.getClause(),
					w == null ? null : w.getArgs(), null, null, selector.getOrderBy(), limit);
			Constructor<?> ctor = selector.getEntityType().getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				Object entity = ctor.newInstance();
				for (int i = 0; i < t.fields.size(); i++) {
					int index = c.getColumnIndex(t.columns.get(i));
					if (index >= 0 && !c.isNull(index)) {
						read(c, index, t.fields.get(i), entity);
					}
				}
				result.add((T) entity);
			}
			return result;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** The entity's table description, creating the table on first use. */
	private TableInfo table(Class<?> entityType) throws DbException {
		TableInfo t = info(entityType);
		synchronized (created) {
			if (!created.contains(entityType)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(t.name).append("\" (");
				for (int i = 0; i < t.fields.size(); i++) {
					Field f = t.fields.get(i);
					sql.append(i == 0 ? "" : ", ").append('"').append(t.columns.get(i)).append("\" ").append(sqlType(f.getType()));
					if (f == t.id) {
						sql.append(t.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
					}
				}
				execNonQuery(sql.append(")").toString());
				created.add(entityType);
			}
		}
		return t;
	}

	private static TableInfo info(Class<?> entityType) throws DbException {
		TableInfo t = TABLES.get(entityType);
		if (t != null) {
			return t;
		}
		t = new TableInfo();
		Table table = entityType.getAnnotation(Table.class);
		t.name = table != null && table.name().length() > 0 ? table.name() : entityType.getName().replace('.', '_');
		for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				Column column = f.getAnnotation(Column.class);
				Id id = f.getAnnotation(Id.class);
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || (column == null && id == null)) {
					continue;
				}
				f.setAccessible(true);
				String name = column != null && column.column().length() > 0 ? column.column()
						: id != null && id.column().length() > 0 ? id.column() : f.getName();
				t.fields.add(f);
				t.columns.add(name);
				if (id != null) {
					t.id = f;
					t.idColumn = name;
					Class<?> type = f.getType();
					t.autoIncrement = f.getAnnotation(NoAutoIncrement.class) == null
							&& (type == int.class || type == long.class || type == Integer.class || type == Long.class);
				}
			}
		}
		if (t.id == null) {
			throw new DbException("no @Id in " + entityType.getName());
		}
		TABLES.put(entityType, t);
		return t;
	}

	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private static void put(ContentValues values, String column, Field f, Object entity) throws IllegalAccessException {
		Object v = f.get(entity);
		if (v == null) {
			Column c = f.getAnnotation(Column.class);
			if (c != null && c.defaultValue().length() > 0) {
				values.put(column, c.defaultValue());
			} else {
				values.putNull(column);
			}
		} else if (v instanceof Boolean) {
			values.put(column, ((Boolean) v) ? 1 : 0);
		} else if (v instanceof Double || v instanceof Float) {
			values.put(column, ((Number) v).doubleValue());
		} else if (v instanceof Number) {
			values.put(column, ((Number) v).longValue());
		} else {
			values.put(column, v.toString());
		}
	}

	private static void read(Cursor c, int index, Field f, Object entity) throws IllegalAccessException {
		Class<?> type = f.getType();
		if (type == int.class || type == Integer.class) {
			f.set(entity, c.getInt(index));
		} else if (type == long.class || type == Long.class) {
			f.set(entity, c.getLong(index));
		} else if (type == short.class || type == Short.class) {
			f.set(entity, c.getShort(index));
		} else if (type == byte.class || type == Byte.class) {
			f.set(entity, (byte) c.getInt(index));
		} else if (type == boolean.class || type == Boolean.class) {
			f.set(entity, c.getInt(index) != 0);
		} else if (type == float.class || type == Float.class) {
			f.set(entity, c.getFloat(index));
		} else if (type == double.class || type == Double.class) {
			f.set(entity, c.getDouble(index));
		} else {
			f.set(entity, c.getString(index));
		}
	}
}
