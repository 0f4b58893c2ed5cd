/*
 * Small replacement for the Tencent COS v4 SDK (not served): the storage regions.
 */
package com.tencent.cos.common;

public enum COSEndPoint {
    COS_GZ("gz");

    public final String region;

    COSEndPoint(String region) {
        this.region = region;
    }
}
