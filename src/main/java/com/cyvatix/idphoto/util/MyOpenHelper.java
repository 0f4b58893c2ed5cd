/*
 * Upgrades the greenDAO database through MigrationHelper, which keeps the existing rows of the
 * OrderLocalItem table while every table is dropped and rebuilt from the current DaoMaster schema.
 */
package com.cyvatix.idphoto.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;
import com.cyvatix.idphoto.order.model.DaoMaster;
import com.cyvatix.idphoto.order.model.OrderLocalItemDao;

import org.greenrobot.greendao.database.Database;

public class MyOpenHelper extends DaoMaster.OpenHelper {
    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // The listener hands MigrationHelper DaoMaster's own drop and create routines, so the
        // rebuilt tables always match the generated entity classes.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, OrderLocalItemDao.class);
    }

}
