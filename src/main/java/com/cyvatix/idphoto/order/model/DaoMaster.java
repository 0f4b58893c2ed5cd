/*
 * Ties the order schema, version 1, to greenDAO: the static helpers create or drop the single
 * OrderLocalItem table, the constructor registers its DAO, and sessions built from the shared
 * config map start with a per-session identity scope.
 */
package com.cyvatix.idphoto.order.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the local order schema: creates and drops its tables and hands out sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Used both as the stored schema version and by OpenHelper; raising it makes the helper's
     * upgrade path run on existing databases.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        OrderLocalItemDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        OrderLocalItemDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(OrderLocalItemDao.class);
    }

    public DaoSession newSession() {
        return newSession(IdentityScopeType.Session);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open; subclasses decide what an upgrade does.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // ifNotExists is false because this runs only on a fresh database, where the table
            // cannot exist yet.
            createAllTables(db, false);
        }
    }
}
