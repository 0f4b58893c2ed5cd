/*
 * Holds one goods entry entirely as strings. Each field defaults to empty, so getMap never stores
 * null.
 */
package com.cyvatix.idphoto.order.model;

import java.util.HashMap;
import java.util.Map;

public class OrderPrintListModel {
    public String isUrgent = "";
    public String title = "";
    public String imgUrlBig = "";
    public String imgUrlSmall = "";
    public String printNum = "";
    public String number = "";
    public String priceType = "";
    public String priceNum = "";
    public String goodsID = "";
    public String sizeWidth = "";
    public String sizeHeight = "";

    /**
     * Builds a new HashMap on each call, keyed by the field names exactly as written, such as
     * "goodsID" and "sizeWidth". Renaming a key changes what every reader of the map sees.
     */
    public Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>();
        map.put("isUrgent", isUrgent);
        map.put("title", title);
        map.put("number", number);
        map.put("imgUrlBig", imgUrlBig);
        map.put("imgUrlSmall", imgUrlSmall);
        map.put("priceType", priceType);
        map.put("priceNum", priceNum);
        map.put("goodsID", goodsID);
        map.put("printNum", printNum);
        map.put("sizeWidth", sizeWidth);
        map.put("sizeHeight", sizeHeight);
        return map;
    }
}
