/*
 * Stand-in for the maker's payment library (com.cyvatix.pymanager, not served): the catalogue as
 * the server sends it.
 */
package com.cyvatix.pymanager;

import java.util.ArrayList;

public class PYGoodsData {
    public ArrayList<PYGoodsItem> data;
}
