/*
 * Holds the fields that OrderPrintModel.parsingData decodes from JSON. Only a version of "1" makes
 * parsingData return true.
 */
package com.cyvatix.idphoto.order.model;

import java.util.ArrayList;

public class OrderPrintOtherData {
    public String isWhiteBG;
    public String imgUrlSmall;
    public String imgUrlBig;
    public String printWidth;
    public String printHeight;
    public String imgUrlJpg;
    public String imgUrlPng;
    public ArrayList<OrderPrintListModel> data;
    public String version;
}
