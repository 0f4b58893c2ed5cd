/*
 * Holds one locally saved photo order: payment state, creation time, the single photo's size and
 * image file names, the layout sheet's size and file name, and string lists for goods and layout
 * entries. initData fills in a new order's version, ID, time, unpaid flag, print size and empty
 * lists. Fields it skips stay null, zero or false until they are set. The all-field constructor
 * assigns each argument to the field of the same name, and the no-argument one leaves every field
 * at its default. Getters and setters pass values and list references through unchanged.
 */
package com.cyvatix.idphoto.order.model;

import com.cyvatix.idphoto.config.IDConfig;

import java.util.ArrayList;
import java.util.List;

public class OrderLocalItem {
    /**
     * Boxed, so it stays null until a value is assigned.
     */
    private Long id;
    private String mVersion; // 版本号
    private int mPayType; // 支付类型
    private String mOrderID; // 订单号
    private boolean mPay; // 是否支付
    /**
     * Boxed Long, so getMTime returns null on an item built with the empty constructor that never
     * ran initData.
     */
    private Long mTime; // 创建订单时间
    private String mTitle; // 标题
    private int mWidth; // 尺寸宽
    private int mHeight; // 尺寸高
    private boolean mWhiteBG; // 是否修改底色
    private String mImgName; // 单张照imgName
    private String mImgNameJpg; // 单张照Jpg
    private String mImgNamePng; // 单张照png
    private String mImgNamePrint; // 排版照png
    private int mPrintWidth; // 排版照尺寸宽
    private int mPrintHeight; // 排版照尺寸高
    private List<String> mGoodsNameArr; // 单张照的商品名字
    /**
     * Widths and heights are kept as strings in these lists, not as ints like mWidth and mHeight.
     */
    private List<String> mWidthArr; // 单张照的商品宽度
    private List<String> mHeightArr; // 单张照的商品高度
    private List<String> mTitleArr; // 排版照片的标题
    private List<String> mInfoArr; // 排版照片的规格
    private int mColorFlag; // 是否彩色照

    /**
     * Prepares a new order before its other fields are filled. It replaces all five lists with new
     * empty ones and sets mPay to false, so calling it again on a filled item discards that data.
     */
    public void initData() {
        // One clock reading feeds both the order ID and the time, so the ID is the decimal text of
        // mTime; e.g. a reading of 1234 gives mTime 1234 and mOrderID "1234".
        long time = System.currentTimeMillis();
        mVersion = "1.3";
        mOrderID = String.valueOf(time);
        mPay = false;
        mTime = time;
        mGoodsNameArr = new ArrayList<>();
        mWidthArr = new ArrayList<>();
        mHeightArr = new ArrayList<>();
        // Both print sizes are parsed from the config strings, so a null or non-numeric value
        // throws NumberFormatException here, after the fields above have already been set.
        mPrintWidth = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeWidth);
        mPrintHeight = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeHeight);
        mTitleArr = new ArrayList<>();
        mInfoArr = new ArrayList<>();
    }

    public String getMImgNamePng() {
        return mImgNamePng;
    }

    public void setMImgNamePng(String mImgNamePng) {
        this.mImgNamePng = mImgNamePng;
    }

    public String getMImgNameJpg() {
        return mImgNameJpg;
    }

    public void setMImgNameJpg(String mImgNameJpg) {
        this.mImgNameJpg = mImgNameJpg;
    }

    public String getMImgNamePrint() {
        return mImgNamePrint;
    }

    public void setMImgNamePrint(String mImgNamePrint) {
        this.mImgNamePrint = mImgNamePrint;
    }

    public String getMImgName() {
        return mImgName;
    }

    public void setMImgName(String mImgName) {
        this.mImgName = mImgName;
    }

    public boolean getMWhiteBG() {
        return mWhiteBG;
    }

    public void setMWhiteBG(boolean mWhiteBG) {
        this.mWhiteBG = mWhiteBG;
    }

    public int getMHeight() {
        return mHeight;
    }

    public void setMHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public int getMWidth() {
        return mWidth;
    }

    public void setMWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public String getMTitle() {
        return mTitle;
    }

    public void setMTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public Long getMTime() {
        return mTime;
    }

    public void setMTime(Long mTime) {
        this.mTime = mTime;
    }

    public boolean getMPay() {
        return mPay;
    }

    public void setMPay(boolean mPay) {
        this.mPay = mPay;
    }

    public String getMOrderID() {
        return mOrderID;
    }

    public void setMOrderID(String mOrderID) {
        this.mOrderID = mOrderID;
    }

    public int getMPayType() {
        return mPayType;
    }

    public void setMPayType(int mPayType) {
        this.mPayType = mPayType;
    }

    public String getMVersion() {
        return mVersion;
    }

    public void setMVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMPrintWidth() {
        return mPrintWidth;
    }

    public void setMPrintWidth(int mPrintWidth) {
        this.mPrintWidth = mPrintWidth;
    }

    public int getMPrintHeight() {
        return mPrintHeight;
    }

    public void setMPrintHeight(int mPrintHeight) {
        this.mPrintHeight = mPrintHeight;
    }

    /**
     * Returns the stored list itself, so adding to it changes this item.
     */
    public List<String> getMGoodsNameArr() {
        return mGoodsNameArr;
    }

    /**
     * Keeps the passed list rather than a copy, so the caller's later changes show up here.
     */
    public void setMGoodsNameArr(List<String> mGoodsNameArr) {
        this.mGoodsNameArr = mGoodsNameArr;
    }

    public List<String> getMWidthArr() {
        return mWidthArr;
    }

    public void setMWidthArr(List<String> mWidthArr) {
        this.mWidthArr = mWidthArr;
    }

    public List<String> getMHeightArr() {
        return mHeightArr;
    }

    public void setMHeightArr(List<String> mHeightArr) {
        this.mHeightArr = mHeightArr;
    }

    public List<String> getMTitleArr() {
        return mTitleArr;
    }

    public void setMTitleArr(List<String> mTitleArr) {
        this.mTitleArr = mTitleArr;
    }

    public List<String> getMInfoArr() {
        return mInfoArr;
    }

    public void setMInfoArr(List<String> mInfoArr) {
        this.mInfoArr = mInfoArr;
    }

    public int getMColorFlag() {
        return mColorFlag;
    }

    public void setMColorFlag(int mColorFlag) {
        this.mColorFlag = mColorFlag;
    }

    /**
     * Assigns every argument directly, without copying lists or checking values; the arguments
     * follow the order in which the fields are declared.
     */
    public OrderLocalItem(Long id, String mVersion, int mPayType,
                          String mOrderID, boolean mPay, Long mTime, String mTitle,
                          int mWidth, int mHeight, boolean mWhiteBG, String mImgName,
                          String mImgNameJpg, String mImgNamePng, String mImgNamePrint,
                          int mPrintWidth, int mPrintHeight, List<String> mGoodsNameArr,
                          List<String> mWidthArr, List<String> mHeightArr, List<String> mTitleArr,
                          List<String> mInfoArr, int mColorFlag) {
        this.id = id;
        this.mVersion = mVersion;
        this.mPayType = mPayType;
        this.mOrderID = mOrderID;
        this.mPay = mPay;
        this.mTime = mTime;
        this.mTitle = mTitle;
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        this.mWhiteBG = mWhiteBG;
        this.mImgName = mImgName;
        this.mImgNameJpg = mImgNameJpg;
        this.mImgNamePng = mImgNamePng;
        this.mImgNamePrint = mImgNamePrint;
        this.mPrintWidth = mPrintWidth;
        this.mPrintHeight = mPrintHeight;
        this.mGoodsNameArr = mGoodsNameArr;
        this.mWidthArr = mWidthArr;
        this.mHeightArr = mHeightArr;
        this.mTitleArr = mTitleArr;
        this.mInfoArr = mInfoArr;
        this.mColorFlag = mColorFlag;
    }

    /**
     * Leaves references null and numbers zero; the lists stay null until initData or their setters
     * run.
     */
    public OrderLocalItem() {
    }
}
