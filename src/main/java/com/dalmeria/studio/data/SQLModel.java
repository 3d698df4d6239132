package com.dalmeria.studio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalmeria.studio.Global;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of an SQLite database. A subclass names the database and its version (db, version) and
 * its table (table, columns as "name TYPE ...", order for find), and lists in registeredModels the
 * models whose tables the database holds; they are created with the database. Every table also
 * gets an integer primary key "id" and a "modified" time, set on each save.
 */
public abstract class SQLModel extends Record {
	private static final long serialVersionUID = 1L;

	private static final HashMap<String, Database> mDatabases = new HashMap<String, Database>();

	protected transient Context context;
	protected boolean debug = false;
	protected String db;
	protected int version = 1;
	public String table;
	protected String order;
	protected String[] columns;
	/**
	 * Column name to its definition ("INTEGER", "TINYINT(1) DEFAULT 0", ...), "id" and "modified"
	 * included.
	 */
	protected LinkedHashMap<String, String> columnDefinition = new LinkedHashMap<String, String>();

	protected SQLModel(Context context) {
		this.context = context;
		setup();
		columnDefinition.put("id", "INTEGER PRIMARY KEY");
		if (columns != null) {
			for (String column : columns) {
				String[] parts = column.trim().split("\\s+", 2);
				columnDefinition.put(parts[0], parts.length > 1 ? parts[1] : "");
			}
		}
		columnDefinition.put("modified", "DATETIME");
	}

	protected SQLModel(Context context, Record data) {
		this(context);
		merge(data);
	}

	protected abstract void setup();

	protected abstract SQLModel[] registeredModels();

	/**
	 * Returns true when it brought the tables to the new version itself; on false the registered
	 * tables are dropped and made anew.
	 */
	protected abstract boolean onUpgrade(int oldVersion, int newVersion);

	/**
	 * Inserts the record, or replaces the row with its id. Fields that are not columns are left
	 * out; an empty id means a new row.
	 * 
	 * @return the row's id
	 * @throws InvalidKeyException
	 *           when no field of the record is a column
	 * @throws IOException
	 *           when the database refuses the write
	 */
	public long save(Record record) throws InvalidKeyException, IOException {
		return save(database(), record);
	}

	/**
	 * Saves every record in one transaction: all of them, or none.
	 */
	public void saveAll(RecordSet records) throws InvalidKeyException, IOException {
		SQLiteDatabase database = database();
		database.beginTransaction();
		try {
			for (Record record : records) {
				save(database, record);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private long save(SQLiteDatabase database, Record record) throws InvalidKeyException, IOException {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> field : record.entrySet()) {
			String name = field.getKey();
			Object value = field.getValue();
			if (!columnDefinition.containsKey(name) || name.equals("modified")) continue;
			if (name.equals("id") && (value == null || value.toString().equals(""))) continue;
			values.putObject(name, value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
		}
		if (values.size() == 0) throw new InvalidKeyException("No field of the record is a column of `" + table + "`");
		values.put("modified", Global.getDateAndTime());
		try {
			log("INSERT OR REPLACE INTO `" + table + "` " + values);
			return database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The given fields of every row, in the model's order; an empty set when there is none.
	 */
	public RecordSet find(String[] fields) {
		return records(database().query(table, fields, null, null, null, null, order));
	}

	/**
	 * The given fields of the row with the id, or null when there is no such row.
	 */
	protected Record read(String[] fields, Integer id) {
		RecordSet rows = records(database().query(table, fields, "id = ?", new String[] { String.valueOf(id) }, null, null, null));
		return rows.isEmpty() ? null : rows.get(0);
	}

	public void delete(Integer id) {
		log("DELETE FROM `" + table + "` WHERE id = " + id);
		database().delete(table, "id = ?", new String[] { String.valueOf(id) });
	}

	protected void truncate() {
		log("DELETE FROM `" + table + "`");
		database().delete(table, null, null);
	}

	/**
	 * Keeps only the given number of most recently saved rows.
	 */
	public void truncateCache(Integer size) {
		String sql = "DELETE FROM `" + table + "` WHERE id NOT IN (SELECT id FROM `" + table + "` ORDER BY modified DESC, id DESC LIMIT ?)";
		log(sql);
		database().execSQL(sql, new Object[] { size });
	}

	/**
	 * Runs any statement; the rows it gives, each column as text (null for NULL).
	 */
	protected RecordSet query(String sql) {
		log(sql);
		return records(database().rawQuery(sql, null));
	}

	private RecordSet records(Cursor cursor) {
		RecordSet records = new RecordSet();
		try {
			while (cursor.moveToNext()) {
				Record record = new Record();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					record.put(cursor.getColumnName(i), cursor.getString(i));
				}
				records.add(record);
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	private void log(String sql) {
		if (debug) Log.d("SQLModel", sql);
	}

	private String createTable() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `" + table + "` (");
		for (Map.Entry<String, String> column : columnDefinition.entrySet()) {
			if (sql.charAt(sql.length() - 1) != '(') sql.append(", ");
			sql.append("`" + column.getKey() + "` " + column.getValue());
		}
		return sql.append(")").toString();
	}

	/**
	 * The database, opened once for the application and made on first use.
	 */
	private SQLiteDatabase database() {
		Context application = context.getApplicationContext();
		synchronized (mDatabases) {
			Database database = mDatabases.get(db);
			if (database == null || database.mApplication != application) {
				database = new Database(application);
				mDatabases.put(db, database);
			}
			return database.getWritableDatabase();
		}
	}

	private class Database extends SQLiteOpenHelper {
		final Context mApplication;

		Database(Context application) {
			super(application, db, null, version);
			mApplication = application;
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			for (SQLModel model : registeredModels()) {
				if (model.table != null) {
					String sql = model.createTable();
					model.log(sql);
					database.execSQL(sql);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			if (!SQLModel.this.onUpgrade(oldVersion, newVersion)) {
				for (SQLModel model : registeredModels()) {
					if (model.table != null) database.execSQL("DROP TABLE IF EXISTS `" + model.table + "`");
				}
				onCreate(database);
			}
		}
	}
}
