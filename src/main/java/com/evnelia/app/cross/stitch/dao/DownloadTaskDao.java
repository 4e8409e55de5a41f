/*
 * Maps DownloadTask objects to rows of the t_download_task table through greenDAO. The static
 * methods create or drop the table, and bindValues writes an entity's fields into an insert or
 * update statement. The readEntity and readKey methods read them back from a cursor, and
 * updateKeyAfterInsert stores the new row id on the entity.
 */
package com.evnelia.app.cross.stitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evnelia.app.cross.stitch.model.DownloadTask;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DownloadTaskDao extends AbstractDao<DownloadTask, Long> {
	public static final String TABLENAME = "t_download_task";

	public static class Properties {
		/**
		 * The first Property argument is the column's position and serves as its cursor offset, so
		 * the declaration order here does not matter.
		 */
		public static final Property Id = new Property(0, Long.class, "id", true, "_id");
		public static final Property IsGroup = new Property(3, Integer.TYPE, "isGroup", false, "IS_GROUP");
		public static final Property TaskId = new Property(2, Long.TYPE, "taskId", false, "TASK_ID");
		public static final Property Url = new Property(1, String.class, "url", false, "URL");
	}

	public static void createTable(Database db, boolean ifNotExists) {
		// The column order _id, URL, TASK_ID, IS_GROUP must match the property positions and the
		// binding indices.
		db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"t_download_task\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"URL\" TEXT," + "\"TASK_ID\" INTEGER NOT NULL ," + "\"IS_GROUP\" INTEGER NOT NULL );");
	}

	public static void dropTable(Database db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_download_task\"");
	}

	public DownloadTaskDao(DaoConfig config) {
		super(config);
	}

	public DownloadTaskDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	protected final void bindValues(DatabaseStatement stmt, DownloadTask entity) {
		stmt.clearBindings();
		Long id = entity.getId();
		// A null id is left unbound so SQLite assigns the next AUTOINCREMENT value, and
		// clearBindings above ensures no earlier value lingers. A null URL likewise stays NULL.
		if (id != null) {
			stmt.bindLong(1, id.longValue());
		}
		String url = entity.getUrl();
		if (url != null) {
			stmt.bindString(2, url);
		}
		stmt.bindLong(3, entity.getTaskId());
		stmt.bindLong(4, (long) entity.getIsGroup());
	}

	/**
	 * Same bindings for the platform SQLiteStatement type. Statement parameters start at 1, so
	 * each index is the property position plus one.
	 */
	protected final void bindValues(SQLiteStatement stmt, DownloadTask entity) {
		stmt.clearBindings();
		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id.longValue());
		}
		String url = entity.getUrl();
		if (url != null) {
			stmt.bindString(2, url);
		}
		stmt.bindLong(3, entity.getTaskId());
		stmt.bindLong(4, (long) entity.getIsGroup());
	}

	public Long getKey(DownloadTask entity) {
		return entity != null ? entity.getId() : null;
	}

	public boolean hasKey(DownloadTask entity) {
		return entity.getId() != null;
	}

	protected final boolean isEntityUpdateable() {
		return true;
	}

	public DownloadTask readEntity(Cursor cursor, int offset) {
		// offset is the cursor column where this entity's columns begin. A null id or URL is read
		// as null, while TASK_ID and IS_GROUP are NOT NULL and are read directly.
		return new DownloadTask(cursor.isNull(offset) ? null : Long.valueOf(cursor.getLong(offset + 0)), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.getLong(offset + 2), cursor.getInt(offset + 3));
	}

	public void readEntity(Cursor cursor, DownloadTask entity, int offset) {
		String str = null;
		entity.setId(cursor.isNull(offset) ? null : Long.valueOf(cursor.getLong(offset + 0)));
		if (!cursor.isNull(offset + 1)) {
			str = cursor.getString(offset + 1);
		}
		entity.setUrl(str);
		entity.setTaskId(cursor.getLong(offset + 2));
		entity.setIsGroup(cursor.getInt(offset + 3));
	}

	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
	}

	/**
	 * Called after an insert so the entity carries the row id SQLite assigned.
	 */
	protected final Long updateKeyAfterInsert(DownloadTask entity, long rowId) {
		entity.setId(Long.valueOf(rowId));
		return Long.valueOf(rowId);
	}
}
