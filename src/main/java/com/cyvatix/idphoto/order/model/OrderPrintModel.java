package com.cyvatix.idphoto.order.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.cyvatix.idphoto.util.DMEncodeUtils;

import java.nio.charset.StandardCharsets;

public class OrderPrintModel {
    @SerializedName("order_id")
    public String orderID;
    public String status;
    @SerializedName("trade_money")
    public String money;
    @SerializedName("moneytype")
    public String moneyType;
    @SerializedName("pay_time")
    public String time;
    @SerializedName("productinfo")
    public String productInfo;
    public String remark;
    @SerializedName("expresscompany")
    public String expressCompany;
    @SerializedName("expressnum")
    public String expressNum;
    public String data; // base64
    @Expose(serialize = false, deserialize = false)
    public OrderPrintOtherData otherData;

    /**
     * Unpacks data into otherData and returns true only when the decoded version is "1". otherData
     * stays set even when this returns false; text that decodes to nothing leaves it null. A null
     * or empty data returns false and leaves otherData unchanged.
     */
    public boolean parsingData() {
        if (this.data == null || this.data.length() == 0) {
            return false;
        }

        // Undo the URL encoding first, then base64, in the reverse of the order in which data was
        // packed.
        String urlDecode = DMEncodeUtils.urlDecode(this.data);

        byte[] dataByte = DMEncodeUtils.base64Decode(urlDecode);

        String dataStr = new String(dataByte, StandardCharsets.UTF_8);

        Gson gson = new Gson();
        this.otherData = gson.fromJson(dataStr, OrderPrintOtherData.class);

        if (this.otherData != null && "1".equals(this.otherData.version)) {
            return true;
        }

        return false;
    }
}
