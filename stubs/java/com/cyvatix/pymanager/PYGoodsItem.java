/*
 * Stand-in for the maker's payment library (com.cyvatix.pymanager, not served): one item of the
 * goods catalogue.
 */
package com.cyvatix.pymanager;

public class PYGoodsItem {
    public String goodsID;
    public String name_cn;
    public String name_en;
    public String desc_cn;
    public String desc_en;
    public String ppdtype;
    public String ppd;
    public String businessinfo;
}
