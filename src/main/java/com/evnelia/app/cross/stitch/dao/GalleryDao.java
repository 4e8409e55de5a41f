/*
 * Maps PictureRecord objects to rows of the t_gallery table for greenDAO. createTable and
 * dropTable manage the table, bindValues writes an entity into a prepared statement, and
 * readEntity rebuilds one from a cursor row. Both directions rely on one column order, that of the
 * Properties ordinals, so a column that is added or moved must change the schema string, the bind
 * indexes and the cursor offsets together. The row id is the key, and a record without one gets it
 * from SQLite on insert.
 */
package com.evnelia.app.cross.stitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evnelia.app.cross.stitch.model.PictureRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GalleryDao extends AbstractDao<PictureRecord, Long> {
    public static final String TABLENAME = "t_gallery";

    public static class Properties {
        /**
         * Property ordinals are 0-based cursor offsets, while statement bind indexes are 1-based.
         * So PicId, ordinal 5, binds at index 6 and is read at offset + 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        public final static Property Width = new Property(2, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(3, int.class, "height", false, "HEIGHT");
        public final static Property Shared = new Property(4, int.class, "shared", false, "SHARED");
        public final static Property PicId = new Property(5, long.class, "picId", false, "pic_id");
    }

    public GalleryDao(DaoConfig config) {
        super(config);
    }

    public GalleryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement adds IF NOT EXISTS, so calling it on an existing
        // table does nothing instead of failing.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"t_gallery\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"PATH\" TEXT," +
                "\"WIDTH\" INTEGER NOT NULL ," +
                "\"HEIGHT\" INTEGER NOT NULL ," +
                "\"SHARED\" INTEGER NOT NULL ," +
                "\"pic_id\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_gallery\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PictureRecord entity) {
        // A statement may be bound for several entities in turn, so clearing first makes a null id
        // or path leave its slot unbound, which inserts SQL NULL, instead of inheriting the
        // previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Leaving _id unbound when the id is null lets AUTOINCREMENT assign the next row id.
            stmt.bindLong(1, id);
        }
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getWidth());
        stmt.bindLong(4, entity.getHeight());
        stmt.bindLong(5, entity.getShared());
        stmt.bindLong(6, entity.getPicId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PictureRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public PictureRecord readEntity(Cursor cursor, int offset) {
        PictureRecord entity = new PictureRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PictureRecord entity, int offset) {
        // Only the key and the TEXT column can be NULL. The others are NOT NULL and are read
        // directly with getInt or getLong.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setWidth(cursor.getInt(offset + 2));
        entity.setHeight(cursor.getInt(offset + 3));
        entity.setShared(cursor.getInt(offset + 4));
        entity.setPicId(cursor.getLong(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(PictureRecord entity, long rowId) {
        // Copies the new row id into the entity, so hasKey is true afterwards and later updates
        // target this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PictureRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(PictureRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
