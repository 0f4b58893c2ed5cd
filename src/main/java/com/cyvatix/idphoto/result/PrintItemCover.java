/*
 * Drawable resource id that the cover row shows.
 */
package com.cyvatix.idphoto.result;

/*

打印订单的封面数据结构

 */
class PrintItemCover {
    int mImageID;
}
