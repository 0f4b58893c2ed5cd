/*
 * Wraps an OrderLocalItem together with rows that pair its title and info list entries at equal
 * indexes.
 */
package com.cyvatix.idphoto.order.model;

import java.util.ArrayList;
import java.util.List;

public class OrderLocalMoreItem {
    public OrderLocalMoreItem(OrderLocalItem orderItem) {
        mOrderItemLocal = orderItem;
        List<OrderSaveListModel> list = new ArrayList<>();
        // The title list's length sets the row count. Both lists must be non-null, and the info
        // list must be at least as long as the title list.
        for (int i = 0; i < orderItem.getMTitleArr().size(); i++) {
            OrderSaveListModel model = new OrderSaveListModel();
            model.mTitle = orderItem.getMTitleArr().get(i);
            model.mInfo = orderItem.getMInfoArr().get(i);
            list.add(model);
        }
        mOrderItemLocalList = list;
    }

    public OrderLocalItem mOrderItemLocal;
    public List<OrderSaveListModel> mOrderItemLocalList;
}
