/*
 * Holds one title and info pair, both starting as empty strings.
 */
package com.cyvatix.idphoto.order.model;

public class OrderSaveListModel {
    public String mTitle = "";
    public String mInfo = "";
}
