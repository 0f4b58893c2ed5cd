/*
 * Small replacement for the Tencent COS v4 SDK (not served): the service's answer (code 0 is
 * success).
 */
package com.tencent.cos.model;

public class COSResult {
    public int code = -1;
    public String msg;
}
