/*
 * Maps AuthorRecord objects to t_invite_link rows for greenDAO. Each row holds a key plus three
 * text columns, link, name and uid, any of which may be NULL. bindValues writes the three strings
 * in one loop and readEntity reads them back with a NULL check on each, so a missing string
 * round-trips as null.
 */
package com.evnelia.app.cross.stitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evnelia.app.cross.stitch.model.AuthorRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class InviteLinkDao extends AbstractDao<AuthorRecord, Long> {
    public static final String TABLENAME = "t_invite_link";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Link = new Property(1, String.class, "link", false, "LINK");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Uid = new Property(3, String.class, "uid", false, "UID");
    }

    public InviteLinkDao(DaoConfig config) {
        super(config);
    }

    public InviteLinkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Column order here must match both the array in bindValues and the offsets in readEntity.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"t_invite_link\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"LINK\" TEXT," +
                "\"NAME\" TEXT," +
                "\"UID\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_invite_link\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AuthorRecord entity) {
        // Clearing earlier bindings first makes each null string below leave its slot NULL instead
        // of holding a previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Array order is the column order after _id, so a new text field must be placed here at
        // its schema position.
        String[] values = {entity.getLink(), entity.getName(), entity.getUid()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // The index is i + 2 because bind indexes are 1-based and index 1 is _id: link
                // binds at 2, name at 3 and uid at 4. A record with a null name binds only 2 and
                // 4, and NAME is stored as NULL.
                stmt.bindString(i + 2, values[i]);
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AuthorRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public AuthorRecord readEntity(Cursor cursor, int offset) {
        AuthorRecord entity = new AuthorRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AuthorRecord entity, int offset) {
        // Offsets are the bind indexes minus one, so link at offset + 1 pairs with bind index 2.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setLink(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(AuthorRecord entity, long rowId) {
        // The row id from the insert goes back into the entity, so it now has a key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AuthorRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(AuthorRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
