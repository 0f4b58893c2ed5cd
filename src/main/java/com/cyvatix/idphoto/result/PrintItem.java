/*
 * Holds one print-order row: mType picks its layout in PrintAdapter, and each constructor sets
 * exactly one payload field while the others stay null, so the type must match the payload that
 * getView reads.
 */
package com.cyvatix.idphoto.result;

/*

打印订单数据结构

 */
class PrintItem {
    PrintItemAddress mPrintItemAddress;
    PrintItemCourier mPrintItemCourier;
    PrintItemList mPrintItemList;
    PrintItemCover mPrintItemCover;
    int mType;

    PrintItem(int type, PrintItemAddress pAddress) {
        mType = type;
        mPrintItemAddress = pAddress;
    }

    PrintItem(int type, PrintItemCourier pCourier) {
        mType = type;
        mPrintItemCourier = pCourier;
    }

    PrintItem(int type, PrintItemList pList) {
        mType = type;
        mPrintItemList = pList;
    }

    PrintItem(int type, PrintItemCover pCover) {
        mType = type;
        mPrintItemCover = pCover;
    }

}
