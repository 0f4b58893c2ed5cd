/*
 * Contact details for the address row; mAddressFlag marks whether they are filled.
 */
package com.cyvatix.idphoto.result;

/*

打印订单的地址数据结构

 */
class PrintItemAddress {
    String mName;
    String mPhone;
    String mAddress;
    String mAddressID;
    boolean mAddressFlag;
}
