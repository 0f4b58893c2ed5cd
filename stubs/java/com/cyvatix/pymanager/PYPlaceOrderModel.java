/*
 * Stand-in for the maker's payment library (com.cyvatix.pymanager, not served): a placed payment
 * order and the page that pays it.
 */
package com.cyvatix.pymanager;

public class PYPlaceOrderModel {
    public String orderID;
    public String jumpurl;
    public int status;
}
