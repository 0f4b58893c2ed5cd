package com.cyvatix.idphoto.config;

import java.util.ArrayList;

/**
 * 配置Data
 */
@SuppressWarnings("SpellCheckingInspection")
public class IDConfigData {

    public String appID;            // AppID
    public String goodTime;
    public String splashFlag;       // 是否启动开屏广告

    public String imgHost;          // img资源服务器位置
    public String idFaceUrl;
    public String tipPlaceOrder;    // 生成订单提示
    public String privacyUrl;       // 隐私条款 S
    public String privacyUrlTC;     // 隐私条款 T
    public String agreementUrl;     // 用户协议 S
    public String agreementUrlTC;   // 用户协议 T

    public String printTip0;        // 列印提示1
    public String printTip1;
    public String printTip2;        // 列印提示3

    public String printSizeWidth;   // 列印尺寸参数:照片宽
    public String printSizeHeight;  // 列印尺寸参数:照片高
    public String printSizeSpacing; // 列印尺寸参数:边距
    public String printWaterHeight; // 列印尺寸参数:水印高

    public String goodsBasicID;     // 基础线上货品ID
    public String goodsBasicName;   // 基础线上货品名称
    public String goodsFreeID;      // 免费线上货品ID
    public String goodsFreeName;    // 免费线上货品名称
    public String goodsUrgentID;    // 加急线上货品ID
    public String goodsUrgentName;  // 加急线上货品名称
    public String goodsPayID;       // 实付商品ID

    public String isSaveAll;        // 是否保存全部照片
    public String isPrintAll;       // 是否列印全部照片
    public String hasReportID;
    /**
     * Nested string lists. isValidConfig only requires the outer list to be present.
     */
    public ArrayList<ArrayList<String>> idFaceArr;

}
