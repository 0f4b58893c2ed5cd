/*
 * Carries a success flag, a page count and the OrderPrintModel records.
 */
package com.cyvatix.idphoto.order.model;

import java.util.ArrayList;

public class OrderPrintData {
    public boolean success;
    public int pageCount;
    public ArrayList<OrderPrintModel> data;
}
