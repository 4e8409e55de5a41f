/*
 * Maps WorkRecord objects to t_picture rows for greenDAO, thirteen columns in all. bindValues
 * writes a record into a statement by 1-based index and readEntity rebuilds one from a cursor by
 * offset. Both follow the Properties ordinals, so any schema change must move the schema string,
 * the bind indexes and the offsets in step. Four text columns may be NULL (pixels_bitmap,
 * src_bitmap, recent_fill and share_link), and each has a null check on both sides. The numeric
 * columns are NOT NULL and are read without one, and the key is the row id, which SQLite assigns
 * when the record has none.
 */
package com.evnelia.app.cross.stitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evnelia.app.cross.stitch.model.WorkRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PictureDao extends AbstractDao<WorkRecord, Long> {
    public static final String TABLENAME = "t_picture";

    /**
     * Each ordinal is the column position in createTable and the cursor offset in readEntity;
     * PictureRepository reads "select *" rows from offset 0.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PixelsBitmap = new Property(1, String.class, "pixelsBitmap", false, "pixels_bitmap");
        public final static Property SrcBitmap = new Property(2, String.class, "srcBitmap", false, "src_bitmap");
        public final static Property Rate = new Property(3, int.class, "rate", false, "RATE");
        public final static Property Width = new Property(4, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(5, int.class, "height", false, "HEIGHT");
        public final static Property FirebaseVersion = new Property(6, int.class, "firebaseVersion", false, "firebase_version");
        public final static Property RecentFill = new Property(7, String.class, "recentFill", false, "recent_fill");
        public final static Property GroupId = new Property(8, long.class, "groupId", false, "group_id");
        public final static Property Colors = new Property(9, int.class, "colors", false, "COLORS");
        public final static Property Shared = new Property(10, int.class, "shared", false, "SHARED");
        public final static Property ShareLink = new Property(11, String.class, "shareLink", false, "share_link");
        public final static Property Type = new Property(12, int.class, "type", false, "TYPE");
    }

    public PictureDao(DaoConfig config) {
        super(config);
    }

    public PictureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; without it, creating a table that
        // already exists makes execSQL fail.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"t_picture\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"pixels_bitmap\" TEXT," +
                "\"src_bitmap\" TEXT," +
                "\"RATE\" INTEGER NOT NULL ," +
                "\"WIDTH\" INTEGER NOT NULL ," +
                "\"HEIGHT\" INTEGER NOT NULL ," +
                "\"firebase_version\" INTEGER NOT NULL ," +
                "\"recent_fill\" TEXT," +
                "\"group_id\" INTEGER NOT NULL ," +
                "\"COLORS\" INTEGER NOT NULL ," +
                "\"SHARED\" INTEGER NOT NULL ," +
                "\"share_link\" TEXT," +
                "\"TYPE\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        // Drops only this table; with ifExists false, a missing table makes execSQL fail.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_picture\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WorkRecord entity) {
        // Clearing all thirteen slots first makes each null text field below stay NULL rather than
        // keep a value from an earlier bind.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound so that AUTOINCREMENT assigns one on insert.
            stmt.bindLong(1, id);
        }
        String pixelsBitmap = entity.getPixelsBitmap();
        if (pixelsBitmap != null) {
            stmt.bindString(2, pixelsBitmap);
        }
        String srcBitmap = entity.getSrcBitmap();
        if (srcBitmap != null) {
            stmt.bindString(3, srcBitmap);
        }
        stmt.bindLong(4, entity.getRate());
        stmt.bindLong(5, entity.getWidth());
        stmt.bindLong(6, entity.getHeight());
        stmt.bindLong(7, entity.getFirebaseVersion());
        String recentFill = entity.getRecentFill();
        if (recentFill != null) {
            stmt.bindString(8, recentFill);
        }
        stmt.bindLong(9, entity.getGroupId());
        stmt.bindLong(10, entity.getColors());
        stmt.bindLong(11, entity.getShared());
        // Example: ShareLink has ordinal 11, so it binds at index 12 and readEntity reads it at
        // offset + 11. A null link leaves index 12 unbound and reads back as null.
        String shareLink = entity.getShareLink();
        if (shareLink != null) {
            stmt.bindString(12, shareLink);
        }
        // TYPE at index 13 is the last column, and its ordinal 12 is also its cursor offset in
        // readEntity.
        stmt.bindLong(13, entity.getType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WorkRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id maps to a null key rather than 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public WorkRecord readEntity(Cursor cursor, int offset) {
        WorkRecord entity = new WorkRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WorkRecord entity, int offset) {
        // Text columns get an isNull check so that NULL stays null. getInt and getLong would map
        // NULL to 0 for the numeric ones, which the NOT NULL schema rules out.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setPixelsBitmap(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSrcBitmap(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRate(cursor.getInt(offset + 3));
        entity.setWidth(cursor.getInt(offset + 4));
        entity.setHeight(cursor.getInt(offset + 5));
        entity.setFirebaseVersion(cursor.getInt(offset + 6));
        entity.setRecentFill(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroupId(cursor.getLong(offset + 8));
        entity.setColors(cursor.getInt(offset + 9));
        entity.setShared(cursor.getInt(offset + 10));
        entity.setShareLink(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setType(cursor.getInt(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(WorkRecord entity, long rowId) {
        // The row id goes back into the entity, so hasKey becomes true and later updates address
        // the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WorkRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(WorkRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
