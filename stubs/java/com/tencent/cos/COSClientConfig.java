/*
 * Small replacement for the Tencent COS v4 SDK (not served): where uploads go.
 */
package com.tencent.cos;

import com.tencent.cos.common.COSEndPoint;

public class COSClientConfig {
    private COSEndPoint mEndPoint = COSEndPoint.COS_GZ;

    public void setEndPoint(COSEndPoint endPoint) {
        mEndPoint = endPoint;
    }

    public COSEndPoint getEndPoint() {
        return mEndPoint;
    }
}
