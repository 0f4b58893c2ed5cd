/*
 * Colour option record; Serializable so it can travel inside a serialized SizeItem.
 */
package com.cyvatix.idphoto.util;

import java.io.Serializable;

public class ColorItem implements Serializable {
    public String mText;
    public int mImage;
    public int mTextColor;
    public int mIndex;
}
