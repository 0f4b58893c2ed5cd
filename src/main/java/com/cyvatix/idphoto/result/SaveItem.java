/*
 * Row data for SaveAdapter: mType picks the layout, mImgIndex the background and mIsClick the
 * check image.
 */
package com.cyvatix.idphoto.result;

import com.cyvatix.idphoto.size.SizeItem;

/*

 * 补充底图、洗印照片的数据结构

 */
public class SaveItem {
    public int mType;
    public int mImgIndex = 0;
    public String mTitle;
    public String mSubTitle;
    public boolean mIsClick;
    public SizeItem mSizeItem;

    public boolean mTipEnable = false;
}
