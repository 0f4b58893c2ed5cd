/*
 * Carries a success flag and a string payload for fetched app data.
 */
package com.cyvatix.idphoto.util;

/*
 * 获取APP数据的封装类
 * */
public class IDGetAppData {
    public boolean success;
    public String  data;
}
