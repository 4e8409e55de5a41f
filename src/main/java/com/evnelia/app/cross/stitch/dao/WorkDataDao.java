/*
 * Maps CanvasState objects to rows of the SQLite table t_work_data through greenDAO's AbstractDao.
 * Apart from _id, four integer columns (state, offset_x, offset_y, char_pos) are NOT NULL. The
 * other nine hold byte arrays in nullable BLOB columns, so each is written only when non-null and
 * read back as null when its column is NULL. bindValues fills parameters 1 to 14 and readEntity
 * reads cursor columns offset+0 to offset+13, both in the order of the Properties ordinals and the
 * CREATE TABLE columns. After an insert, updateKeyAfterInsert writes the generated row id back
 * into the object.
 */
package com.evnelia.app.cross.stitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evnelia.app.cross.stitch.model.CanvasState;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class WorkDataDao extends AbstractDao<CanvasState, Long> {

    /**
     * Table name for the base class; createTable and dropTable repeat it as a literal, so all
     * three must change together.
     */
    public static final String TABLENAME = "t_work_data";

    /**
     * The ordinal (first argument) is both the cursor offset and the bind index minus one: Order
     * has ordinal 13, so it is read at offset+13 and bound to parameter 14.
     */
    public static class Properties {
        /**
         * The sole primary key, a nullable Long so an object that has not been inserted can carry
         * null.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * byte[] properties map to BLOB columns. The arrays go to the statement and come from the
         * cursor as raw bytes, with no encoding applied here.
         */
        public final static Property Pieces = new Property(1, byte[].class, "pieces", false, "PIECES");
        public final static Property Fills = new Property(2, byte[].class, "fills", false, "FILLS");
        public final static Property Errors = new Property(3, byte[].class, "errors", false, "ERRORS");
        public final static Property ErrorPieces = new Property(4, byte[].class, "errorPieces", false, "error_pieces");
        public final static Property State = new Property(5, int.class, "state", false, "STATE");
        public final static Property OffsetX = new Property(6, int.class, "offsetX", false, "offset_x");
        public final static Property OffsetY = new Property(7, int.class, "offsetY", false, "offset_y");
        public final static Property CharPos = new Property(8, int.class, "charPos", false, "char_pos");
        public final static Property Protectes = new Property(9, byte[].class, "protectes", false, "PROTECTES");
        public final static Property Chars = new Property(10, byte[].class, "chars", false, "CHARS");
        public final static Property Colors = new Property(11, byte[].class, "colors", false, "COLORS");
        public final static Property ColorRemains = new Property(12, byte[].class, "colorRemains", false, "color_remains");
        /**
         * Maps to the column ORDER, which is an SQL keyword. It works as a column name only
         * because the DDL double-quotes every identifier.
         */
        public final static Property Order = new Property(13, byte[].class, "order", false, "ORDER");
    };


    public WorkDataDao(DaoConfig config) {
        super(config);
    }
    
    public WorkDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "t_work_data"
        // (...), which does nothing if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id and the four integer columns carry constraints; the nine BLOB columns accept
        // NULL, and the readers check each of them. The quoting around "ORDER" is required here,
        // since unquoted it would be parsed as a keyword.
        db.execSQL("CREATE TABLE " + constraint + "\"t_work_data\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PIECES\" BLOB," + // 1: pieces
                "\"FILLS\" BLOB," + // 2: fills
                "\"ERRORS\" BLOB," + // 3: errors
                "\"error_pieces\" BLOB," + // 4: errorPieces
                "\"STATE\" INTEGER NOT NULL ," + // 5: state
                "\"offset_x\" INTEGER NOT NULL ," + // 6: offsetX
                "\"offset_y\" INTEGER NOT NULL ," + // 7: offsetY
                "\"char_pos\" INTEGER NOT NULL ," + // 8: charPos
                "\"PROTECTES\" BLOB," + // 9: protectes
                "\"CHARS\" BLOB," + // 10: chars
                "\"COLORS\" BLOB," + // 11: colors
                "\"color_remains\" BLOB," + // 12: colorRemains
                "\"ORDER\" BLOB);"); // 13: order
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_work_data\"";
        db.execSQL(sql);
    }

    


    /**
     * Binds one object through greenDAO's Database statement wrapper; it must stay identical to
     * the SQLiteStatement overload below.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CanvasState entity) {
        // Clearing matters because nine parameters are skipped when null. For example, saving an
        // object with chars null right after one with chars set would otherwise reuse the earlier
        // bytes in parameter 11 instead of storing NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound parameter 1 leaves _id NULL, so AUTOINCREMENT supplies a new key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        byte[] pieces = entity.getPieces();
        // Leaving parameter 2 unbound stores NULL in PIECES, which readEntity turns back into a
        // null array; the same pattern repeats for every BLOB below.
        if (pieces != null) {
            stmt.bindBlob(2, pieces);
        }
 
        byte[] fills = entity.getFills();
        if (fills != null) {
            stmt.bindBlob(3, fills);
        }
 
        byte[] errors = entity.getErrors();
        if (errors != null) {
            stmt.bindBlob(4, errors);
        }
 
        byte[] errorPieces = entity.getErrorPieces();
        if (errorPieces != null) {
            stmt.bindBlob(5, errorPieces);
        }
        // The four NOT NULL integer columns are always bound, each int widened to long for
        // bindLong.
        stmt.bindLong(6, entity.getState());
        stmt.bindLong(7, entity.getOffsetX());
        stmt.bindLong(8, entity.getOffsetY());
        stmt.bindLong(9, entity.getCharPos());
 
        byte[] protectes = entity.getProtectes();
        if (protectes != null) {
            stmt.bindBlob(10, protectes);
        }
 
        byte[] chars = entity.getChars();
        if (chars != null) {
            stmt.bindBlob(11, chars);
        }
 
        byte[] colors = entity.getColors();
        if (colors != null) {
            stmt.bindBlob(12, colors);
        }
 
        byte[] colorRemains = entity.getColorRemains();
        if (colorRemains != null) {
            stmt.bindBlob(13, colorRemains);
        }
 
        byte[] order = entity.getOrder();
        if (order != null) {
            stmt.bindBlob(14, order);
        }
    }

    /**
     * The same binding for a raw Android SQLiteStatement; changes must be made in both overloads.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CanvasState entity) {
        // Cleared for the same reason as in the other overload: skipped BLOB parameters must not
        // keep a previous object's bytes.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        byte[] pieces = entity.getPieces();
        if (pieces != null) {
            stmt.bindBlob(2, pieces);
        }
 
        byte[] fills = entity.getFills();
        if (fills != null) {
            stmt.bindBlob(3, fills);
        }
 
        byte[] errors = entity.getErrors();
        if (errors != null) {
            stmt.bindBlob(4, errors);
        }
 
        byte[] errorPieces = entity.getErrorPieces();
        if (errorPieces != null) {
            stmt.bindBlob(5, errorPieces);
        }
        stmt.bindLong(6, entity.getState());
        stmt.bindLong(7, entity.getOffsetX());
        stmt.bindLong(8, entity.getOffsetY());
        stmt.bindLong(9, entity.getCharPos());
 
        byte[] protectes = entity.getProtectes();
        if (protectes != null) {
            stmt.bindBlob(10, protectes);
        }
 
        byte[] chars = entity.getChars();
        if (chars != null) {
            stmt.bindBlob(11, chars);
        }
 
        byte[] colors = entity.getColors();
        if (colors != null) {
            stmt.bindBlob(12, colors);
        }
 
        byte[] colorRemains = entity.getColorRemains();
        if (colorRemains != null) {
            stmt.bindBlob(13, colorRemains);
        }
 
        byte[] order = entity.getOrder();
        if (order != null) {
            stmt.bindBlob(14, order);
        }
    }

    /**
     * Reads only _id, the first column of this entity's block; offset allows the block to sit
     * after other columns in a joined row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CanvasState readEntity(Cursor cursor, int offset) {
        // Each BLOB column is tested with isNull before getBlob, so a NULL column gives a null
        // array. The integer columns are NOT NULL and are read directly.
        CanvasState entity = new CanvasState(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // pieces
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // fills
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // errors
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // errorPieces
            cursor.getInt(offset + 5), // state
            cursor.getInt(offset + 6), // offsetX
            cursor.getInt(offset + 7), // offsetY
            cursor.getInt(offset + 8), // charPos
            cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9), // protectes
            cursor.isNull(offset + 10) ? null : cursor.getBlob(offset + 10), // chars
            cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11), // colors
            cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12), // colorRemains
            cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13) // order
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CanvasState entity, int offset) {
        // Overwrites every field of an existing object. A NULL column sets that array field to
        // null, which clears bytes left over from an earlier load.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPieces(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setFills(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setErrors(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setErrorPieces(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setState(cursor.getInt(offset + 5));
        entity.setOffsetX(cursor.getInt(offset + 6));
        entity.setOffsetY(cursor.getInt(offset + 7));
        entity.setCharPos(cursor.getInt(offset + 8));
        entity.setProtectes(cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9));
        entity.setChars(cursor.isNull(offset + 10) ? null : cursor.getBlob(offset + 10));
        entity.setColors(cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11));
        entity.setColorRemains(cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12));
        entity.setOrder(cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(CanvasState entity, long rowId) {
        // rowId is the key SQLite assigned to the new row. Writing it into the object lets later
        // updates and deletes reach that row, and it is returned as the object's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CanvasState entity) {
        // A null object yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(CanvasState entity) {
        // Calls getId directly, so the object must not be null. An object that has not been
        // inserted has a null id and gives false.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class reload an existing object in place through the
        // three-argument readEntity.
        return true;
    }
    
}
