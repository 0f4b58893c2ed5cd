/*
 * Names and descriptions of the free and urgent options; mFreeFlag picks one.
 */
package com.cyvatix.idphoto.result;

/*

打印订单的物流数据结构

 */
class PrintItemCourier {
    boolean mFreeFlag;
    String mFreeName;
    String mFreeDesc;
    String mUrgentName;
    String mUrgentDesc;
}
