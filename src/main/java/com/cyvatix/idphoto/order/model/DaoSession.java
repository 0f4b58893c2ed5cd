/*
 * Holds the greenDAO DAO for OrderLocalItem, built on a cloned config so that this session keeps
 * its own identity scope, and registers it so the base session's generic entity calls reach that
 * DAO.
 */
package com.cyvatix.idphoto.order.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig orderLocalItemDaoConfig;

    private final OrderLocalItemDao orderLocalItemDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map must hold a config for OrderLocalItemDao; cloning keeps scope setup out of the
        // shared map entry.
        orderLocalItemDaoConfig = daoConfigMap.get(OrderLocalItemDao.class).clone();
        orderLocalItemDaoConfig.initIdentityScope(type);

        orderLocalItemDao = new OrderLocalItemDao(orderLocalItemDaoConfig, this);

        registerDao(OrderLocalItem.class, orderLocalItemDao);
    }

    public void clear() {
        // Empties this session's identity scope, so later loads build new objects instead of
        // returning cached ones.
        orderLocalItemDaoConfig.clearIdentityScope();
    }

    public OrderLocalItemDao getOrderLocalItemDao() {
        return orderLocalItemDao;
    }
}
