/*
 * Stand-in for the maker's payment library (com.cyvatix.pymanager, not served): an order's
 * payment state (2 is paid).
 */
package com.cyvatix.pymanager;

public class PYOrderDetailModel {
    public String orderID;
    public int status;
}
