/*
 * Holds one category: two name strings and its ordered clothing items.
 */
package com.cyvatix.idphoto.util.clothes;

import java.util.List;

public class ClothingBarItem {
    public String mNameSimplified;
    public String mNameTraditional;
    public List<ClothingItem> mClothesArr;
}
