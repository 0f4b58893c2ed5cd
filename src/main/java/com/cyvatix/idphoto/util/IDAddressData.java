/*
 * Address reply that ReqManager.lastAddress fills through Gson; success is read from the reply
 * itself.
 */
package com.cyvatix.idphoto.util;

/*
 * 收货地址数据
 * */
public class IDAddressData {
    public boolean success;
    public String addressID;
    public String userName;
    public String phone;
    public String province;
    public String city;
    public String district;
    public String address;
}
