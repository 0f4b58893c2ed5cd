/*
 * Keeps the running Application and its context in statics when the process starts, and opens the
 * local order database once, sharing one DaoSession through getDaoSession.
 */
package com.cyvatix.idphoto;

import android.app.Application;
import android.content.Context;

import com.cyvatix.idphoto.order.model.DaoMaster;
import com.cyvatix.idphoto.order.model.DaoSession;
import com.cyvatix.idphoto.util.MyOpenHelper;

public class MyApplication extends Application {
    public static Context mContext;

    private static MyApplication instances;

    private DaoSession mDaoSession;

    public static MyApplication getInstances() {
        return instances;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instances = this;
        // Static helpers read mContext, so it is null for any code run before this point.
        mContext = getApplicationContext();

        // 本地订单数据库
        MyOpenHelper helper = new MyOpenHelper(this, "idphoto-db", null);
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }
}
