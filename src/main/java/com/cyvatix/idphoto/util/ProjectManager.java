/*
 * Holds the app's goods catalogue and the picker lists derived from it in one lazily created
 * shared instance. Goods come either from PYManager's remote query (loadRemoteData, then
 * loadGoods) or from DTUtils local storage (loadLocalGoods). Both paths sort each item into a size
 * list or the discount item by substrings of its businessinfo, and both index every item by
 * goodsID in mGoodsMap. The colour list is built once, when the instance is created. Fields are
 * public and mutable: loadGoods swaps in new list objects, while loadLocalGoods refills the
 * existing ones.
 */
package com.cyvatix.idphoto.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.pymanager.PYGoodsItem;
import com.cyvatix.pymanager.PYManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//Project-specific business data manager
public class ProjectManager {
    public List<PYGoodsItem> mGoodsList = new ArrayList<>();
    /**
     * Keyed by goodsID; put overwrites an entry with the same ID, and entries are not removed in
     * this class.
     */
    public HashMap<String, PYGoodsItem> mGoodsMap = new HashMap<>();

    /**
     * Holds the last matching discount item seen in a load, and keeps its earlier value when a
     * load has none.
     */
    public PYGoodsItem mGoodsItemPreferential;  //default discount goods item

    /**
     * Ends with two fixed entries that carry only a name and hasRightIcon.
     */
    public List<SizeItem> mSizeList0 = new ArrayList<>();   //common size list
    public List<SizeItem> mSizeList1 = new ArrayList<>();   //certificate size list
    public List<SizeItem> mSizeList2 = new ArrayList<>();   //visa size list
    public List<ColorItem> mColorList = new ArrayList<>();     //color list

    private static volatile ProjectManager instance = null;

    private ProjectManager(){
    }

    /**
     * Creates the instance and fills the colour list while holding the class lock, so initData
     * runs once and no caller gets a half-filled colour list. The first call needs
     * MyApplication.mContext set, since initData reads string resources through it.
     */
    public static ProjectManager getInstance() {
        synchronized (ProjectManager.class){
            synchronized (ProjectManager.class){
                if(instance == null)
                {
                    instance = new ProjectManager();
                    instance.initData();
                }
            }
        }
        return instance;
    }

    private void initData(){
        // Entries are added in index order, so each mIndex equals the item's position in
        // mColorList (0 white through 3 gray).
        ColorItem colorItem = new ColorItem();
        colorItem.mIndex = 0;
        colorItem.mText = MyApplication.mContext.getString(R.string.id_white);
        colorItem.mTextColor = Color.BLACK;
        colorItem.mImage = R.drawable.color_white;
        mColorList.add(colorItem);

        ColorItem colorItem1 = new ColorItem();
        colorItem1.mIndex = 1;
        colorItem1.mText = MyApplication.mContext.getString(R.string.id_blue);
        colorItem1.mTextColor = Color.WHITE;
        colorItem1.mImage = R.drawable.color_blue;
        mColorList.add(colorItem1);

        ColorItem colorItem2 = new ColorItem();
        colorItem2.mIndex = 2;
        colorItem2.mText = MyApplication.mContext.getString(R.string.id_red);
        colorItem2.mTextColor = Color.WHITE;
        colorItem2.mImage = R.drawable.color_red;
        mColorList.add(colorItem2);

        ColorItem colorItem3 = new ColorItem();
        colorItem3.mIndex = 3;
        colorItem3.mText = MyApplication.mContext.getString(R.string.id_gray);
        colorItem3.mTextColor = Color.BLACK;
        colorItem3.mImage = R.drawable.color_gray;
        mColorList.add(colorItem3);
    }

    /**
     * Results arrive through the callback; when ok is false nothing changes and the previous lists
     * stay.
     */
    public void loadRemoteData(){
        PYManager.getInstance().pyQueryGoods((ok, arrayList) -> {
            if(ok){
                loadGoods(arrayList);
            }
        });
    }

    /**
     * Builds new lists locally and assigns them only at the end, so the public list fields switch
     * over in one step after sorting instead of growing item by item.
     */
    private void loadGoods(ArrayList<PYGoodsItem> goodsList){
        List<SizeItem> sizelist0 = new ArrayList<>();
        List<SizeItem> sizelist1 = new ArrayList<>();
        List<SizeItem> sizelist2 = new ArrayList<>();
        for(PYGoodsItem goodsItem : goodsList){
            // These three substrings are checked before the size categories, so businessinfo
            // "visa_charge" is skipped even though it contains "visa".
            if(goodsItem.businessinfo.contains("basic") || goodsItem.businessinfo.contains("express") || goodsItem.businessinfo.contains("charge")){
                Log.e("sizeItem", "loadGoods: "+goodsItem.goodsID+goodsItem.name_cn+goodsItem.businessinfo);
                // Only this keyword selects the discount item here; loadLocalGoods looks for a
                // different keyword.
                if(goodsItem.businessinfo.contains("gaoqingdiscountcharge")){
                    mGoodsItemPreferential = goodsItem;
                }
                continue;
            }
            // If SizeItem.init throws, the stack trace is printed, the item is left out and the
            // loop moves on.
            try {
                SizeItem sizeItem = SizeItem.init(goodsItem);
                // Order settles overlaps: info containing both "common" and "visa" lands only in
                // the common list, and info matching none is dropped.
                if(goodsItem.businessinfo.contains("common")){
                    sizelist0.add(sizeItem);
                }else if(goodsItem.businessinfo.contains("certificate")){
                    sizelist1.add(sizeItem);
                }else if(goodsItem.businessinfo.contains("visa")){
                    sizelist2.add(sizeItem);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The two fixed entries are appended after all common sizes, so they are always last in
        // the list.
        SizeItem item1 = new SizeItem();
        item1.name = "各类证件";
        item1.hasRightIcon = true;
        sizelist0.add(item1);

        SizeItem item2 = new SizeItem();
        item2.name = "各类签证";
        item2.hasRightIcon = true;
        sizelist0.add(item2);

        // Every goods item is indexed, including those skipped from the size lists.
        for(PYGoodsItem goodsItem : goodsList){
            mGoodsMap.put(goodsItem.goodsID,goodsItem);
        }
        mGoodsList = goodsList;
        mSizeList0 = sizelist0;
        mSizeList1 = sizelist1;
        mSizeList2 = sizelist2;
    }

    /**
     * Empties and refills the existing list objects, so holders of these references see the new
     * contents; the goods list itself is replaced by what DTUtils returns.
     */
    public void loadLocalGoods(Context ctx){
        mSizeList0.removeAll(mSizeList0);
        mSizeList1.removeAll(mSizeList1);
        mSizeList2.removeAll(mSizeList2);
        mGoodsList = DTUtils.getGoodsItem(ctx);

        for(PYGoodsItem goodsItem : mGoodsList){
            // Stored before decoding, but the map holds the same object, so it ends up with the
            // decoded texts.
            mGoodsMap.put(goodsItem.goodsID,goodsItem);
            // Stored text fields are base64 and are decoded in place with the platform default
            // charset; ppd is additionally passed through DTUtils.xorEncode after decoding.
            goodsItem.name_cn = new String(DMEncodeUtils.base64Decode(goodsItem.name_cn));
            goodsItem.name_en = new String(DMEncodeUtils.base64Decode(goodsItem.name_en));
            goodsItem.desc_cn = new String(DMEncodeUtils.base64Decode(goodsItem.desc_cn));
            goodsItem.desc_en = new String(DMEncodeUtils.base64Decode(goodsItem.desc_en));
            goodsItem.ppdtype = new String(DMEncodeUtils.base64Decode(goodsItem.ppdtype));
            goodsItem.ppd = DTUtils.xorEncode("", new String(DMEncodeUtils.base64Decode(goodsItem.ppd)));
            if(goodsItem.businessinfo.contains("basic") || goodsItem.businessinfo.contains("express") || goodsItem.businessinfo.contains("charge")){
                Log.e("sizeItem", "loadGoods: "+goodsItem.goodsID+goodsItem.name_cn+goodsItem.businessinfo);
                if(goodsItem.businessinfo.contains("meiyandiscountcharge")){
                    mGoodsItemPreferential = goodsItem;
                }
                continue;
            }
            try {
                SizeItem sizeItem = SizeItem.init(goodsItem);
                if(goodsItem.businessinfo.contains("common")){
                    mSizeList0.add(sizeItem);
                }else if(goodsItem.businessinfo.contains("certificate")){
                    mSizeList1.add(sizeItem);
                }else if(goodsItem.businessinfo.contains("visa")){
                    mSizeList2.add(sizeItem);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The same two trailing entries as in loadGoods, appended after the locally loaded sizes.
        SizeItem item1 = new SizeItem();
        item1.name = "各类证件";
        item1.hasRightIcon = true;
        mSizeList0.add(item1);

        SizeItem item2 = new SizeItem();
        item2.name = "各类签证";
        item2.hasRightIcon = true;
        mSizeList0.add(item2);
    }
}
