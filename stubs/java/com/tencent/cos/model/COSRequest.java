/*
 * Small replacement for the Tencent COS v4 SDK (not served): a request to the bucket.
 */
package com.tencent.cos.model;

public class COSRequest {
    protected String bucket;
    protected String cosPath;
    protected String sign;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setCosPath(String cosPath) {
        this.cosPath = cosPath;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCosPath() {
        return cosPath;
    }

    public String getSign() {
        return sign;
    }
}
