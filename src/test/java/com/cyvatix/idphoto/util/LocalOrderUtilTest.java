package com.cyvatix.idphoto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderLocalItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalOrderUtilTest {

    @Before
    public void setUp() {
        TestSupport.resetSingleton(IDConfig.class, LocalOrderUtil.class);
    }

    @Test
    public void localOrdersPersist() {
        LocalOrderUtil util = LocalOrderUtil.getInstance();
        OrderLocalItem item = new OrderLocalItem();
        item.initData();
        item.setMImgName("a");
        item.setMImgNameJpg("a.jpg");
        item.setMImgNamePng("a.png");
        item.setMGoodsNameArr(new ArrayList<>(Arrays.asList("一寸", "a,b \"c\"", "")));
        util.addLocalOrder(item);

        List<OrderLocalItem> list = util.selectAllLocalOrder();
        assertEquals(1, list.size());
        OrderLocalItem read = list.get(0);
        assertFalse(read.getMPay());
        assertEquals(152, read.getMPrintWidth());
        assertEquals(Arrays.asList("一寸", "a,b \"c\"", ""), read.getMGoodsNameArr());
        assertTrue(read.getMWidthArr().isEmpty());

        read.setMPay(true);
        read.setMOrderID("PAID-1");
        util.updateLocalOrder(read);
        OrderLocalItem updated = util.selectAllLocalOrder().get(0);
        assertTrue(updated.getMPay());
        assertEquals("PAID-1", updated.getMOrderID());

        util.deleteLocalOrder(updated);
        assertTrue(util.selectAllLocalOrder().isEmpty());
    }
}
