/*
 * Maps PackRecord objects to t_group rows for greenDAO, writing fields into statements in
 * bindValues and reading them back by cursor offset in readEntity. The schema position, bind index
 * and cursor offset of each column all follow the Properties ordinals. Two columns can be NULL:
 * the cover text and purchase_time. purchase_time is the only nullable number, held as a Long so
 * that its absence survives a round trip.
 */
package com.evnelia.app.cross.stitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evnelia.app.cross.stitch.model.PackRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupDao extends AbstractDao<PackRecord, Long> {
    public static final String TABLENAME = "t_group";

    /**
     * Each ordinal is the column position in createTable and the cursor offset in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Cover = new Property(1, String.class, "cover", false, "COVER");
        public final static Property Price = new Property(2, int.class, "price", false, "PRICE");
        public final static Property Enable = new Property(3, int.class, "enable", false, "ENABLE");
        public final static Property UniqueId = new Property(4, int.class, "uniqueId", false, "unique_id");
        public final static Property CategoryId = new Property(5, int.class, "categoryId", false, "category_id");
        public final static Property VisibleDate = new Property(6, int.class, "visibleDate", false, "visible_date");
        public final static Property FirebaseVersion = new Property(7, int.class, "firebaseVersion", false, "firebase_version");
        public final static Property Mystery = new Property(8, int.class, "mystery", false, "MYSTERY");
        /**
         * PurchaseTime is typed Long, not long, matching the nullable purchase_time column.
         */
        public final static Property PurchaseTime = new Property(9, Long.class, "purchaseTime", false, "purchase_time");
    }

    public GroupDao(DaoConfig config) {
        super(config);
    }

    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Column order in this string must match the Properties ordinals, since bindValues binds
        // by position and readEntity reads by offset.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"t_group\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"COVER\" TEXT," +
                "\"PRICE\" INTEGER NOT NULL ," +
                "\"ENABLE\" INTEGER NOT NULL ," +
                "\"unique_id\" INTEGER NOT NULL ," +
                "\"category_id\" INTEGER NOT NULL ," +
                "\"visible_date\" INTEGER NOT NULL ," +
                "\"firebase_version\" INTEGER NOT NULL ," +
                "\"MYSTERY\" INTEGER NOT NULL ," +
                "\"purchase_time\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_group\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PackRecord entity) {
        // Clearing first makes a null field of this entity leave its slot NULL, rather than
        // carrying a value bound earlier.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // An unbound _id lets AUTOINCREMENT choose the key on insert.
            stmt.bindLong(1, id);
        }
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(2, cover);
        }
        stmt.bindLong(3, entity.getPrice());
        stmt.bindLong(4, entity.getEnable());
        stmt.bindLong(5, entity.getUniqueId());
        stmt.bindLong(6, entity.getCategoryId());
        stmt.bindLong(7, entity.getVisibleDate());
        stmt.bindLong(8, entity.getFirebaseVersion());
        stmt.bindLong(9, entity.getMystery());
        // Example: a pack with purchaseTime null leaves index 10 unbound, so the row stores NULL
        // and readEntity returns null again rather than 0.
        Long purchaseTime = entity.getPurchaseTime();
        if (purchaseTime != null) {
            stmt.bindLong(10, purchaseTime);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PackRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and a NULL _id gives a
        // null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public PackRecord readEntity(Cursor cursor, int offset) {
        PackRecord entity = new PackRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PackRecord entity, int offset) {
        // Fields are read in ordinal order, so purchase_time at offset + 9 is the tenth column and
        // matches bind index 10.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setCover(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPrice(cursor.getInt(offset + 2));
        entity.setEnable(cursor.getInt(offset + 3));
        entity.setUniqueId(cursor.getInt(offset + 4));
        entity.setCategoryId(cursor.getInt(offset + 5));
        entity.setVisibleDate(cursor.getInt(offset + 6));
        entity.setFirebaseVersion(cursor.getInt(offset + 7));
        entity.setMystery(cursor.getInt(offset + 8));
        // The isNull check keeps a NULL purchase_time as null; getLong alone would turn it into 0.
        entity.setPurchaseTime(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(PackRecord entity, long rowId) {
        // Writing the row id back makes hasKey true, so a later update or delete of this entity
        // hits the stored row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PackRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(PackRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
