/*
 * Carries a success flag and the signature string returned after an image upload.
 */
package com.cyvatix.idphoto.util;

/*
 * 上传图片后返回数据签名
 * */
public class IDUploadSignData {
    public boolean success;
    public String  data;
}
