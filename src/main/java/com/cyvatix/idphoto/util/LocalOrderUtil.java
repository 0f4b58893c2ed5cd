/*
 * Singleton wrapper over the order DAO from the application's DAO session, offering insert,
 * delete, update, list-all and delete-all for locally stored orders. The first getInstance call
 * builds it, so the application's DAO session must be ready by then.
 */
package com.cyvatix.idphoto.util;

import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.order.model.DaoSession;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.order.model.OrderLocalItemDao;

import java.util.ArrayList;
import java.util.List;

public class LocalOrderUtil {
    private static volatile LocalOrderUtil instance;

    private OrderLocalItemDao orderLocalItemDao;
    private DaoSession        daoSession;

    public static LocalOrderUtil getInstance() {
        if (instance == null)
            synchronized (LocalOrderUtil.class) {
                if (instance == null)
                    instance = new LocalOrderUtil();
            }

        return instance;
    }

    private LocalOrderUtil() {
        this.orderLocalItemDao = MyApplication.getInstances().getDaoSession().getOrderLocalItemDao();
        this.daoSession = MyApplication.getInstances().getDaoSession();
    }

    public void addLocalOrder(OrderLocalItem item) {
        orderLocalItemDao.insert(item);
    }

    public void deleteLocalOrder(OrderLocalItem item) {
        orderLocalItemDao.delete(item);
    }

    public void updateLocalOrder(OrderLocalItem item) {
        orderLocalItemDao.update(item);
    }

    public List<OrderLocalItem> selectAllLocalOrder() {
        // Clears the DAO's cache of loaded entities first, so the query returns fresh objects read
        // from the database, not in-memory copies that callers may have changed.
        orderLocalItemDao.detachAll();
        List<OrderLocalItem> list = orderLocalItemDao.queryBuilder().build().list();
        // Guarantees callers a non-null list to iterate.
        if (list == null)
            list = new ArrayList<>();

        return list;
    }

    public void deleteAllLocalOrder() {
        orderLocalItemDao.deleteAll();
    }
}
