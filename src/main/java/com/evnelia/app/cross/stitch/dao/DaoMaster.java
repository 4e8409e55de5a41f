/*
 * Sets up a greenDAO database at schema version 3. The constructor registers the DAO classes whose
 * configs a DaoSession later clones. createAllTables and dropAllTables run the matching table
 * statements for the same DAOs in the same order. The nested helpers decide what happens when the
 * database is first created or its version changes. newDevSession chains opening a writable
 * database, wrapping it in a master and starting a session.
 */
package com.evnelia.app.cross.stitch.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the open helpers and the base master; a database stored at a lower version
     * triggers onUpgrade.
     */
    public static final int SCHEMA_VERSION = 3;

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version 3");
            // false means a plain CREATE TABLE, which relies on a newly created database having no
            // tables yet.
            DaoMaster.createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table is dropped and then recreated, so all stored rows are lost when this
            // helper handles an upgrade.
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the Android database in greenDAO's Database interface so both constructors end in
        // one path.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DownloadTaskDao.class);
        registerDaoClass(GalleryDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(InviteLinkDao.class);
        registerDaoClass(PictureDao.class);
        registerDaoClass(WorkDao.class);
        registerDaoClass(WorkDataDao.class);
    }

    public DaoSession newSession() {
        // Default sessions use the Session identity scope, so entities loaded in one session are
        // cached and reused within it.
        return new DaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(this.db, type, this.daoConfigMap);
    }

    public static void createAllTables(Database db, boolean ifNotExists) {
        DownloadTaskDao.createTable(db, ifNotExists);
        GalleryDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        InviteLinkDao.createTable(db, ifNotExists);
        PictureDao.createTable(db, ifNotExists);
        WorkDao.createTable(db, ifNotExists);
        WorkDataDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        DownloadTaskDao.dropTable(db, ifExists);
        GalleryDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        InviteLinkDao.dropTable(db, ifExists);
        PictureDao.dropTable(db, ifExists);
        WorkDao.dropTable(db, ifExists);
        WorkDataDao.dropTable(db, ifExists);
    }

    public static DaoSession newDevSession(Context context, String name) {
        return new DaoMaster(new DevOpenHelper(context, name).getWritableDb()).newSession();
    }
}
