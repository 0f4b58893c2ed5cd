/*
 * Text, count and subtract-icon state of one print row, tied to a SizeItem.
 */
package com.cyvatix.idphoto.result;

import com.cyvatix.idphoto.size.SizeItem;

/*

 * 打印订单的列表数据结构

 */
class PrintItemList {
    SizeItem mSizeItem;
    String mTitle;
    String mSubTitle;
    String mDesc;
    String mNum;
    boolean mSubtractFlag;
    boolean mFirstFlag = false;
}
