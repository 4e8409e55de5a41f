/*
 * Maps ProgressRecord objects to rows of the SQLite table t_work through greenDAO's AbstractDao,
 * which calls these overrides to write and read rows. Writes go through bindValues, which fills
 * statement parameters 1 to 14 in the order of the Properties ordinals and the CREATE TABLE
 * columns. Reads go through readKey and readEntity, which take cursor columns offset+0 to
 * offset+13 in that same order. After an insert, updateKeyAfterInsert copies the generated row id
 * back into the record, and getKey and hasKey report it to the base class. Adding or reordering a
 * column means changing Properties, createTable, both bindValues overloads and both readEntity
 * methods together.
 */
package com.evnelia.app.cross.stitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evnelia.app.cross.stitch.model.ProgressRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class WorkDao extends AbstractDao<ProgressRecord, Long> {

    /**
     * Table name for the base class; createTable and dropTable repeat it as a literal, so a rename
     * must touch all three.
     */
    public static final String TABLENAME = "t_work";

    /**
     * Each Property's first argument is its ordinal, which equals the cursor offset and is one
     * less than the bind index: RemainNum has ordinal 4, so it is read at offset+4 and bound to
     * parameter 5.
     */
    public static class Properties {
        /**
         * The only primary-key property (fourth argument true), mapped to _id; it is Long rather
         * than long so a record not yet inserted can carry null.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Rows = new Property(1, int.class, "rows", false, "ROWS");
        public final static Property Columns = new Property(2, int.class, "columns", false, "COLUMNS");
        public final static Property ColorNum = new Property(3, int.class, "colorNum", false, "color_num");
        public final static Property RemainNum = new Property(4, int.class, "remainNum", false, "remain_num");
        public final static Property ErrorNum = new Property(5, int.class, "errorNum", false, "error_num");
        public final static Property FillBitmap = new Property(6, String.class, "fillBitmap", false, "fill_bitmap");
        public final static Property Finished = new Property(7, int.class, "finished", false, "FINISHED");
        public final static Property UseTime = new Property(8, long.class, "useTime", false, "use_time");
        public final static Property LastUpdateTime = new Property(9, long.class, "lastUpdateTime", false, "last_update_time");
        public final static Property PicId = new Property(10, long.class, "picId", false, "pic_id");
        public final static Property DataId = new Property(11, long.class, "dataId", false, "data_id");
        public final static Property ScaleCtrlPanel = new Property(12, int.class, "scaleCtrlPanel", false, "scale_ctrl_panel");
        public final static Property RemoveAd = new Property(13, int.class, "removeAd", false, "remove_ad");
    };


    public WorkDao(DaoConfig config) {
        super(config);
    }
    
    public WorkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "t_work" (...),
        // so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id and fill_bitmap is NOT NULL, which is why the readers skip null
        // checks for them. Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, inserting a NULL id
        // makes SQLite assign a new row id that is never reused.
        db.execSQL("CREATE TABLE " + constraint + "\"t_work\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ROWS\" INTEGER NOT NULL ," + // 1: rows
                "\"COLUMNS\" INTEGER NOT NULL ," + // 2: columns
                "\"color_num\" INTEGER NOT NULL ," + // 3: colorNum
                "\"remain_num\" INTEGER NOT NULL ," + // 4: remainNum
                "\"error_num\" INTEGER NOT NULL ," + // 5: errorNum
                "\"fill_bitmap\" TEXT," + // 6: fillBitmap
                "\"FINISHED\" INTEGER NOT NULL ," + // 7: finished
                "\"use_time\" INTEGER NOT NULL ," + // 8: useTime
                "\"last_update_time\" INTEGER NOT NULL ," + // 9: lastUpdateTime
                "\"pic_id\" INTEGER NOT NULL ," + // 10: picId
                "\"data_id\" INTEGER NOT NULL ," + // 11: dataId
                "\"scale_ctrl_panel\" INTEGER NOT NULL ," + // 12: scaleCtrlPanel
                "\"remove_ad\" INTEGER NOT NULL );"); // 13: removeAd
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error instead of being
        // ignored.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_work\"";
        db.execSQL(sql);
    }

    


    /**
     * Binds one record through greenDAO's Database statement wrapper; keep it identical to the
     * SQLiteStatement overload below.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ProgressRecord entity) {
        // Statements are reused between records, so old bindings must be cleared first. Without
        // this, a record with a null id or null fillBitmap would silently take the previous
        // record's value instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving parameter 1 unbound makes _id NULL, so SQLite generates the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Each int value widens to long for bindLong.
        stmt.bindLong(2, entity.getRows());
        stmt.bindLong(3, entity.getColumns());
        stmt.bindLong(4, entity.getColorNum());
        stmt.bindLong(5, entity.getRemainNum());
        stmt.bindLong(6, entity.getErrorNum());
 
        String fillBitmap = entity.getFillBitmap();
        // A null string is left unbound, so the nullable fill_bitmap column stores NULL.
        if (fillBitmap != null) {
            stmt.bindString(7, fillBitmap);
        }
        stmt.bindLong(8, entity.getFinished());
        stmt.bindLong(9, entity.getUseTime());
        stmt.bindLong(10, entity.getLastUpdateTime());
        stmt.bindLong(11, entity.getPicId());
        stmt.bindLong(12, entity.getDataId());
        stmt.bindLong(13, entity.getScaleCtrlPanel());
        stmt.bindLong(14, entity.getRemoveAd());
    }

    /**
     * The same binding for a raw Android SQLiteStatement; any change must be mirrored in the
     * overload above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ProgressRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRows());
        stmt.bindLong(3, entity.getColumns());
        stmt.bindLong(4, entity.getColorNum());
        stmt.bindLong(5, entity.getRemainNum());
        stmt.bindLong(6, entity.getErrorNum());
 
        String fillBitmap = entity.getFillBitmap();
        if (fillBitmap != null) {
            stmt.bindString(7, fillBitmap);
        }
        stmt.bindLong(8, entity.getFinished());
        stmt.bindLong(9, entity.getUseTime());
        stmt.bindLong(10, entity.getLastUpdateTime());
        stmt.bindLong(11, entity.getPicId());
        stmt.bindLong(12, entity.getDataId());
        stmt.bindLong(13, entity.getScaleCtrlPanel());
        stmt.bindLong(14, entity.getRemoveAd());
    }

    /**
     * Reads only the primary key, which is the first column of this entity's block; offset lets
     * that block start anywhere in a wider result row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ProgressRecord readEntity(Cursor cursor, int offset) {
        // Builds a new record from columns offset+0 to offset+13. id and fillBitmap become null
        // when their column is NULL, while the NOT NULL columns are read directly with getInt or
        // getLong to match the field types.
        ProgressRecord entity = new ProgressRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // rows
            cursor.getInt(offset + 2), // columns
            cursor.getInt(offset + 3), // colorNum
            cursor.getInt(offset + 4), // remainNum
            cursor.getInt(offset + 5), // errorNum
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fillBitmap
            cursor.getInt(offset + 7), // finished
            cursor.getLong(offset + 8), // useTime
            cursor.getLong(offset + 9), // lastUpdateTime
            cursor.getLong(offset + 10), // picId
            cursor.getLong(offset + 11), // dataId
            cursor.getInt(offset + 12), // scaleCtrlPanel
            cursor.getInt(offset + 13) // removeAd
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProgressRecord entity, int offset) {
        // Overwrites every field of an existing record in the same column order as the constructor
        // call above, so a refresh leaves no stale value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRows(cursor.getInt(offset + 1));
        entity.setColumns(cursor.getInt(offset + 2));
        entity.setColorNum(cursor.getInt(offset + 3));
        entity.setRemainNum(cursor.getInt(offset + 4));
        entity.setErrorNum(cursor.getInt(offset + 5));
        entity.setFillBitmap(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFinished(cursor.getInt(offset + 7));
        entity.setUseTime(cursor.getLong(offset + 8));
        entity.setLastUpdateTime(cursor.getLong(offset + 9));
        entity.setPicId(cursor.getLong(offset + 10));
        entity.setDataId(cursor.getLong(offset + 11));
        entity.setScaleCtrlPanel(cursor.getInt(offset + 12));
        entity.setRemoveAd(cursor.getInt(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ProgressRecord entity, long rowId) {
        // rowId is the key SQLite generated for the inserted row. Storing it in the record lets
        // later updates and deletes target that row, and it is also returned as the record's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ProgressRecord entity) {
        // A null record yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ProgressRecord entity) {
        // Unlike getKey, this dereferences the record directly, so the record must not be null. A
        // record that has not been inserted has a null id and returns false.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh an existing object in place through the
        // three-argument readEntity.
        return true;
    }
    
}
