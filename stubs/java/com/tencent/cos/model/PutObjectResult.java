/*
 * Small replacement for the Tencent COS v4 SDK (not served): where an uploaded file is served.
 */
package com.tencent.cos.model;

public class PutObjectResult extends COSResult {
    public String access_url;
    public String resource_path;
    public String url;
}
