/*
 * Holds one printable photo size built from a PYGoodsItem: name, goods ID, price and description
 * come straight across, while colours, millimetre size and print settings are parsed out of its
 * businessinfo text. It is Serializable so SizeActivity can return it in an intent extra.
 * getColorArr turns the colour flags into ColorItem entries from ProjectManager.mColorList.
 */
package com.cyvatix.idphoto.size;

import com.cyvatix.idphoto.util.ColorItem;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.pymanager.PYGoodsItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SizeItem implements Serializable {
    public String name;
    public String goodsID;
    public float price;
    public String desc;
    public String width;
    public String height;
    public boolean flag;
    public int num;
    public String offset;
    public String display;
    public boolean hasRightIcon;
    private boolean isWhite;
    private boolean isBlue;
    private boolean isRed;
    private boolean isGray;
    private String sizeStr;
    private String colorStr;
    private ArrayList<ColorItem> colorArr = new ArrayList<>();

    public static SizeItem init(PYGoodsItem item) {
        SizeItem sizeItem = new SizeItem();
        sizeItem.name = item.name_cn;
        sizeItem.goodsID = item.goodsID;
        sizeItem.price = Float.parseFloat(item.ppd);
        sizeItem.desc = item.desc_cn;
        sizeItem.hasRightIcon = false;
        sizeItem.init(item.businessinfo);
        return sizeItem;
    }

    /**
     * Takes the text after the last "size:" up to the next ";" as width,height, and the text after
     * the last "print:" as flag,num,offset,display. For example
     * "white,blue;size:35,45;print:1,8,2,1" gives white and blue, width "35", height "45", flag
     * true, num 8, offset "2", display "1". A missing marker leaves the whole text as the last
     * piece, so too few comma fields throw ArrayIndexOutOfBoundsException and a non-numeric count
     * throws NumberFormatException.
     */
    private void init(String businessInfo) {
        isWhite = businessInfo.contains("white");
        isBlue = businessInfo.contains("blue");
        isRed = businessInfo.contains("red");
        isGray = businessInfo.contains("Gradual Grey");

        String s = businessInfo.split("size\\:")[businessInfo.split("size\\:").length - 1];
        s = s.split("\\;")[0];
        String[] arr = s.split("\\,");
        width = arr[0];
        height = arr[1];

        s = businessInfo.split("print\\:")[businessInfo.split("print\\:").length - 1];
        arr = s.split("\\,");
        flag = arr[0].equals("1");
        num = Integer.parseInt(arr[1]);
        offset = arr[2];
        display = arr[3];
    }

    public String getSizeStr() {
        if(width == null || height == null || width.equals("") || height.equals("")) {
            sizeStr = "";
        } else {
            sizeStr = width + "x" + height + "mm";
        }
        return sizeStr;
    }

    public String getColorStr() {
        StringBuilder sb = new StringBuilder();
        if(isWhite) sb.append("白、");
        if(isBlue) sb.append("蓝、");
        if(isRed) sb.append("红、");
        if(isGray) sb.append("渐变灰、");
        if(sb.length() > 0) {
            // Drops the separator after the last colour name.
            colorStr = sb.substring(0, sb.length() - 1);
        } else {
            colorStr = "";
        }
        return colorStr;
    }

    public ArrayList<ColorItem> getColorArr() {
        // Fills the list only on the first call, in the fixed order white, blue, red, grey at
        // mColorList indexes 0 to 3; later calls return the same list.
        if(colorArr.size() == 0) {
            if(isWhite) {
                colorArr.add(ProjectManager.getInstance().mColorList.get(0));
            }
            if(isBlue) {
                colorArr.add(ProjectManager.getInstance().mColorList.get(1));
            }
            if(isRed) {
                colorArr.add(ProjectManager.getInstance().mColorList.get(2));
            }
            if(isGray) {
                colorArr.add(ProjectManager.getInstance().mColorList.get(3));
            }
        }
        return colorArr;
    }
}
