/*
 * Describes one clothing entry parsed from the config's clothes map.
 */
package com.cyvatix.idphoto.util.clothes;

public class ClothingItem {
    public int mType;
    public String mClothesID;
    public boolean mIsLocal;
    public String mFileName;
    public String mKey;
}
