/*
 * Lists the locally stored ID-photo orders in a pull-to-refresh list and acts on each row's
 * delete, print, save, copy and pay buttons. A refresh reloads every order from LocalOrderUtil,
 * newest first, and asks PYManager for the status of each unpaid one. Paying places an order,
 * stores the returned order ID on the row, and hands the payment app launch to mHandler. Each
 * status check that finds the order unpaid schedules another through the same handler, and a paid
 * result marks the row, saves its images and refreshes. Printing loads the row's bitmaps into the
 * ImageManager singleton before PrintActivity starts.
 */
package com.cyvatix.idphoto.order;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bigkoo.alertview.AlertView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.result.PrintActivity;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.idphoto.util.DMAlertDialog;
import com.cyvatix.idphoto.util.DMImageUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The adapter calls back with a row index, and each button method uses that index into mDataList,
 * so the list must match what the adapter shows.
 */
public class OrderLocalFragment extends Fragment implements OrderLocalAdapter.OrderLocalButtonOnClickListener {
    /**
     * The same list instance is cleared and refilled on each refresh, then handed to the new
     * adapter, so indexes from row callbacks stay valid against it.
     */
    private List<OrderLocalItem> mDataList = new ArrayList<>();
    private ListView mListView;
    private RefreshLayout mRefreshLayout;
    /**
     * The order most recently placed by payAction; only its orderID survives recreation, through
     * onSaveInstanceState.
     */
    private PYPlaceOrderModel mOrderModel;
    private KProgressHUD mPlaceHUD, mSaveHUD;
    /**
     * Dismissed when a status check ends as paid or as unpaid.
     */
    public KProgressHUD mCheckHUD;
    /**
     * The row being paid; set when the pay button is pressed and re-bound to the fresh list object
     * by each refresh.
     */
    private OrderLocalItem mLocalOrderItem;
    /**
     * Counts status re-checks for the current order and is reset to 0 whenever an order is placed.
     */
    private int mPayCheckIndex = 0;
    /**
     * mAdIndex sums visible row spans over scroll-state changes; mAdFlag stops the interstitial
     * from loading more than once for this fragment instance.
     */
    private int mAdIndex = 0;
    private boolean mAdFlag = false;

    /**
     * Runs on the looper of the thread that creates the fragment. Background work and payment
     * callbacks post here so that HUDs, toasts and dialogs are touched from that thread. A message
     * that arrives after the fragment has left its activity is dropped, which also ends the polling.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                // Placing the order or launching the payment app failed.
                case 256:
                    mPlaceHUD.dismiss();
                    Toast.makeText(getContext(), getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    break;
                // Sent by payAction with the pay type and the jump URL returned by the order
                // service.
                case 39321: {
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String type = map.get("type");
                    String jumpurl = map.get("jumpurl");
                    if (type != null) {
                        // "1001" is set for index 0 and "1002" for index 1 in payAction, so the
                        // launcher gets back the same 0/1 pay code.
                        int pay_type = type.equals("1001") ? 0 : 1;
                        PYManager.getInstance().pyLoadRequest(getActivity(), 1000, pay_type, jumpurl, success -> {
                            if (!success) { // 请求三方APP失败
                                mHandler.sendEmptyMessage(256);
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(256);
                    }
                    break;
                }
                // One polling step: query the order status again.
                case 291:
                    payCheck();
                    break;
                // saveImage takes a position, found here with indexOf, so mLocalOrderItem must be
                // an element of the current mDataList; the refresh listener re-binds it for that
                // reason. The auto refresh then redraws the row as paid.
                case 1110:
                    Log.d("result", "已支付");
                    // 设置已支付
                    mLocalOrderItem.setMPay(true);
                    LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                    // 保存到相册
                    saveImage(mDataList.indexOf(mLocalOrderItem));
                    mCheckHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    Toast.makeText(getContext(), getString(R.string.id_pay_success), Toast.LENGTH_SHORT).show();
                    break;
                // Checks ran out with the order still unpaid; the dialog has only a dismiss
                // button.
                case 1929:
                    Log.d("result", "未支付");
                    mCheckHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    new DMAlertDialog(Objects.requireNonNull(getContext())).builder()
                            .setTitle(getString(R.string.id_pay_failure_title))
                            .setMsg(getString(R.string.id_pay_failure_desc0))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.id_ok), v -> {
                            }).show();
                    break;
                // Storage permission was refused in btnSaveClick.
                case 39318:
                    Toast.makeText(getContext(), getString(R.string.id_no_permissions_image), Toast.LENGTH_SHORT).show();
                    break;
                // Save outcome posted from the background thread in saveImage; both results close
                // the HUD shown there.
                case 39316:
                    mSaveHUD.dismiss();
                    Toast.makeText(getContext(), getString(R.string.id_save_failure), Toast.LENGTH_SHORT).show();
                    break;
                case 39317:
                    mSaveHUD.dismiss();
                    Toast.makeText(getContext(), getString(R.string.id_save_success), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_local, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order being paid when the screen was rebuilt; its status check goes on with it
        if (savedInstanceState != null && savedInstanceState.getString("orderID") != null) {
            // Only the ID is restored, which is all payCheck and the refresh listener read from
            // this model.
            mOrderModel = new PYPlaceOrderModel();
            mOrderModel.orderID = savedInstanceState.getString("orderID");
        }
        // 列表
        mListView = view.findViewById(R.id.order_local_list);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Adds the span of visible positions at each scroll-state change, e.g. rows 0 to 4
                // visible add 4, which reaches the threshold of 3 at once and starts the ad load.
                mAdIndex += Math.abs(view.getLastVisiblePosition() - view.getFirstVisiblePosition());
                if (mAdIndex >= 3 && !mAdFlag) {
                    mAdFlag = true;
                    // The full-screen ad is presented only after the interstitial has loaded.
                    DMAdvertiseManager.sharedInstance().loadTencentInterstitialAD("orderPrintList", getActivity(), new DMAdDefine.AdvertiseLoadListener() {
                        @Override
                        public void successBlock() {
                            DMAdvertiseManager.sharedInstance().presentFullScreenAD("orderPrintList", getActivity(), new DMAdDefine.AdvertiseListener() {
                                @Override
                                public void successBlock(DMAdUnit adUnit) {
                                    Log.i("DMAdvertisement", "success");
                                }

                                @Override
                                public void failureBlock(String error) {
                                    Log.i("DMAdvertisement", "failureBlock: " + error);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.i("xxx", "onScroll: " + firstVisibleItem + " xxxx " + visibleItemCount + " xxxx " + totalItemCount);
            }
        });
        // 刷新布局
        mRefreshLayout = view.findViewById(R.id.order_local_refresh);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(Objects.requireNonNull(getContext())));
        mRefreshLayout.autoRefresh();
        mRefreshLayout.setEnableLoadMore(false);
        // Rebuilds the list from storage; also run by autoRefresh after a delete or a payment
        // result.
        mRefreshLayout.setOnRefreshListener((refreshlayout) -> {
            // 刷新
            mDataList.removeAll(mDataList);
            List<OrderLocalItem> list = LocalOrderUtil.getInstance().selectAllLocalOrder();
            // Walks the stored orders backwards, so the last stored order becomes row 0.
            for (int i = list.size() - 1; i >= 0; i--) {
                OrderLocalItem item = list.get(i);
                mDataList.add(item);
                // The row being paid is taken from the new list, so a paid result marks and
                // saves that row.
                if (mOrderModel != null && mOrderModel.orderID.equals(item.getMOrderID())) {
                    mLocalOrderItem = item;
                }
            }
            // A new adapter is built on each refresh, and its listener is set so row buttons reach
            // this fragment.
            OrderLocalAdapter adapter = new OrderLocalAdapter(getContext(), 0, mDataList);
            adapter.mListener = OrderLocalFragment.this;
            refreshlayout.finishRefresh(true);
            mListView.setAdapter(adapter);
            // For each unpaid row, asks the server for its status; status 2 is treated as paid
            // here, as in payCheck, and the row is updated in storage and on screen.
            for (OrderLocalItem item1 : mDataList) {
                if (!item1.getMPay()) {
                    // 更新订单状态
                    PYManager.getInstance().pyQueryOrderDetailCBuy(item1.getMOrderID(), false, (success, orderDetail) -> {
                        if (success) {
                            if (orderDetail.status == 2) {
                                item1.setMPay(true);
                                adapter.notifyDataSetChanged();
                                LocalOrderUtil.getInstance().updateLocalOrder(item1);
                            }
                        }
                    });
                }
            }
        });
        // Load-more is disabled above; this only ends any load-more state.
        mRefreshLayout.setOnLoadMoreListener((refreshLayout) -> {
            // 加载
            mRefreshLayout.finishLoadMore(true);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the order being paid so that its status check can continue after recreation.
        if (mOrderModel != null) {
            outState.putString("orderID", mOrderModel.orderID);
        }
    }

    @Override
    public void btnDeleteClick(View v, int index) {
        // The negative button does nothing; only the positive button deletes.
        new DMAlertDialog(Objects.requireNonNull(getContext())).builder()
                .setTitle(getString(R.string.id_delete_order_title))
                .setMsg(getString(R.string.id_delete_order_desc))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.id_cancle), view -> {
                }).setPositiveButton(getString(R.string.id_ok), view -> deleteLocalOrder(index)).show();
    }

    /**
     * Deletes from storage only; the auto refresh rebuilds mDataList from storage, so the row
     * disappears on that reload.
     */
    private void deleteLocalOrder(int index) {
        OrderLocalItem orderLocalItem = mDataList.get(index);
        LocalOrderUtil.getInstance().deleteLocalOrder(orderLocalItem);
        mRefreshLayout.autoRefresh();
    }

    @Override
    public void btnPrintClick(View v, int index) {
        OrderLocalItem orderLocalItem = mDataList.get(index);
        // 判断旧版本
        if (!orderLocalItem.getMVersion().equals("1.3")) {
            ImageManager imageManager = ImageManager.getInstance();
            String result = orderLocalItem.getMImgName(); // 结果图
            String print = orderLocalItem.getMImgNamePrint(); // 打印图
            String edit = orderLocalItem.getMImgNamePng(); // 美颜图
            String adjust = orderLocalItem.getMImgNameJpg(); // 调整图
            Bitmap bitmapResult = DTUtils.imageRead(result);
            Bitmap bitmapPrint = DTUtils.imageRead(print);
            Bitmap bitmapEdit = DTUtils.imageRead(edit);
            Bitmap bitmapAdjust = DTUtils.imageRead(adjust);
            if (bitmapResult == null || bitmapPrint == null || bitmapEdit == null || bitmapAdjust == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            imageManager.mBitmapAdjustment = bitmapAdjust;
            imageManager.mBitmapEdit = bitmapEdit;
            imageManager.mBitmapResult = bitmapResult;
            imageManager.mBitmapPrint = bitmapPrint;
            // White background maps to 0 and any other to 1, matching the "1.3" branch, where
            // colour flag 0 also means white.
            imageManager.mResultColor = (orderLocalItem.getMWhiteBG() ? 0 : 1);
            // The scan has no break and covers all three lists, so the last match wins: a name in
            // both mSizeList0 and mSizeList2 takes the mSizeList2 item.
            SizeItem sizeItem = null;
            String name = orderLocalItem.getMTitle();
            for (SizeItem size : ProjectManager.getInstance().mSizeList0) {
                if (name.equals(size.name)) {
                    sizeItem = size;
                }
            }
            for (SizeItem size : ProjectManager.getInstance().mSizeList1) {
                if (name.equals(size.name)) {
                    sizeItem = size;
                }
            }
            for (SizeItem size : ProjectManager.getInstance().mSizeList2) {
                if (name.equals(size.name)) {
                    sizeItem = size;
                }
            }
            // Without a matching size, printing stops before PrintActivity is started.
            if (sizeItem == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            imageManager.mResultSizeItem = sizeItem;
            startActivity(new Intent(getContext(), PrintActivity.class));
        }
        // 新版本
        else {
            // "1.3" records store no print image, so it is rebuilt from the result image.
            String result = orderLocalItem.getMImgName(); // 结果
            String adjust = orderLocalItem.getMImgNameJpg(); // 调整
            String edit = orderLocalItem.getMImgNamePng(); // 美颜
            Bitmap bitmapResult = DTUtils.imageRead(result);
            if (bitmapResult == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            // 处理打印图片
            boolean whiteFlag = orderLocalItem.getMColorFlag() == 0;
            // Entry 0 of the width and height arrays is the main photo's size, stored as a string
            // and parsed here.
            Bitmap bitmapPrint = DTUtils.processPrintImage(bitmapResult, Integer.parseInt(orderLocalItem.getMWidthArr().get(0)), Integer.parseInt(orderLocalItem.getMHeightArr().get(0)), orderLocalItem.getMPrintWidth(), orderLocalItem.getMPrintHeight(), whiteFlag);
            if (bitmapPrint == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap bitmapEdit = DTUtils.imageRead(edit);
            Bitmap bitmapAdjust = DTUtils.imageRead(adjust);
            if (bitmapEdit == null || bitmapAdjust == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            // Every new bitmap is decoded before any old one is recycled, so a failed decode
            // returns with the singleton's previous images untouched.
            ImageManager imageManager = ImageManager.getInstance();
            if (imageManager.mBitmapCamera != null) {
                imageManager.mBitmapCamera.recycle();
            }
            if (imageManager.mBitmapEdit != null) {
                imageManager.mBitmapEdit.recycle();
            }
            if (imageManager.mBitmapResult != null) {
                imageManager.mBitmapResult.recycle();
            }
            if (imageManager.mBitmapPrint != null) {
                imageManager.mBitmapPrint.recycle();
            }
            // In this branch the adjusted image goes into mBitmapCamera, where the other branch
            // fills mBitmapAdjustment.
            imageManager.mBitmapCamera = bitmapAdjust;
            imageManager.mBitmapEdit = bitmapEdit;
            imageManager.mBitmapResult = bitmapResult;
            imageManager.mBitmapPrint = bitmapPrint;
            imageManager.mResultColor = orderLocalItem.getMColorFlag();
            SizeItem sizeItem = null;
            // The size is looked up by the first goods name rather than by the title.
            String name = orderLocalItem.getMGoodsNameArr().get(0);
            for (SizeItem size : ProjectManager.getInstance().mSizeList0) {
                if (name.equals(size.name)) {
                    sizeItem = size;
                }
            }
            for (SizeItem size : ProjectManager.getInstance().mSizeList1) {
                if (name.equals(size.name)) {
                    sizeItem = size;
                }
            }
            for (SizeItem size : ProjectManager.getInstance().mSizeList2) {
                if (name.equals(size.name)) {
                    sizeItem = size;
                }
            }
            if (sizeItem == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            imageManager.mResultSizeItem = sizeItem;
            startActivity(new Intent(getContext(), PrintActivity.class));
        }
    }

    @Override
    public void btnSaveClick(View v, final int index) {
        // The result arrives in the subscribe callback; a refusal is shown as a toast through the
        // handler.
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted) {
                saveImage(index);
            } else {
                mHandler.sendEmptyMessage(39318);
            }
        });
    }

    /**
     * Non-"1.3" records are saved on the calling thread with a toast only when both saves succeed;
     * "1.3" records are saved on a worker thread that reports through mHandler.
     */
    private void saveImage(int index) {
        OrderLocalItem orderLocalItem = mDataList.get(index);
        if (!orderLocalItem.getMVersion().equals("1.3")) {
            String result = orderLocalItem.getMImgName();
            String print = orderLocalItem.getMImgNamePrint();
            Bitmap bitmapResult = DTUtils.imageRead(result);
            Bitmap bitmapPrint = DTUtils.imageRead(print);
            // Both saves run even when the first one fails.
            boolean saveImageResult = DTUtils.saveImagePngToGallery(bitmapResult);
            boolean saveImagePrint = DTUtils.saveImageJpgToGallery(bitmapPrint);
            if (saveImageResult && saveImagePrint) {
                Toast.makeText(getContext(), getString(R.string.id_save_success), Toast.LENGTH_SHORT).show();
            }
        } else {
            mSaveHUD = KProgressHUD.create(Objects.requireNonNull(getContext()))
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.id_order_save_tip))
                    .setDimAmount(0.5f);
            mSaveHUD.show();
            new Thread(() -> {
                try {
                    boolean success = true;
                    Bitmap bitmapResult = DTUtils.imageRead(orderLocalItem.getMImgName());
                    if (bitmapResult != null) {
                        // Each size index j gives two saved images: the photo for that size and
                        // its print image.
                        for (int j = 0; j < orderLocalItem.getMWidthArr().size(); j++) {
                            int itemWidth = Integer.parseInt(orderLocalItem.getMWidthArr().get(j));
                            int itemHeight = Integer.parseInt(orderLocalItem.getMHeightArr().get(j));
                            Bitmap bitmapItem;
                            if (j == 0) { // 主证件照
                                boolean saveResultSuccess = DTUtils.saveImagePngToGallery(bitmapResult);
                                if (!saveResultSuccess) {
                                    success = false;
                                }
                            } else { // 其他拼接尺寸
                                int h = bitmapResult.getHeight();
                                // Keeps the full height and finds the width with the item's aspect
                                // ratio, e.g. height 600 with a 33 by 48 item gives 600 / 48 * 33
                                // = 412; a 500 wide result is then clipped from x = 44.
                                int w = (int) (h * 1.0 / itemHeight * itemWidth);
                                bitmapItem = DMImageUtils.clip(bitmapResult, (bitmapResult.getWidth() - w) / 2, 0, w, h);
                                boolean saveItemSuccess = DTUtils.saveImagePngToGallery(bitmapItem);
                                bitmapItem.recycle();
                                if (!saveItemSuccess) {
                                    success = false;
                                }
                            }
                            // 打印图
                            boolean whiteFlag = orderLocalItem.getMColorFlag() == 0;
                            Bitmap bitmapPrint = DTUtils.processPrintImage(bitmapResult, itemWidth, itemHeight, orderLocalItem.getMPrintWidth(), orderLocalItem.getMPrintHeight(), whiteFlag);
                            boolean savePrintResult = DTUtils.saveImagePngToGallery(bitmapPrint);
                            bitmapPrint.recycle();
                            if (!savePrintResult) {
                                success = false;
                            }
                        }
                        // A failed save clears success, but the loop goes on saving the remaining
                        // images.
                        if (success) {
                            mHandler.sendEmptyMessage(39317);
                        } else {
                            mHandler.sendEmptyMessage(39316);
                        }
                    } else {
                        mHandler.sendEmptyMessage(39316);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(39316);
                }
            }).start();
        }
    }

    @Override
    public void btnCopyClick(View v, int index) {
        OrderLocalItem orderLocalItem = mDataList.get(index);
        // Uses the application context, so copying does not need the fragment's context.
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstances().getSystemService(Context.CLIPBOARD_SERVICE); //获取剪贴板管理器
        ClipData clipData = ClipData.newPlainText("Label", orderLocalItem.getMOrderID());
        clipboard.setPrimaryClip(clipData);
        Toast.makeText(getContext(), getString(R.string.id_copy_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void btnPayClick(View v, int index) {
        // Stored before the sheet opens because payAction and the handler work on this row.
        mLocalOrderItem = mDataList.get(index);
        // Option order depends on whether WeChat is installed, but each position is mapped so
        // WeChat always calls payAction(0) and Alipay payAction(1); without WeChat, position 0 is
        // Alipay.
        if (DTUtils.checkWeChatInstalled()) {
            new AlertView.Builder().setContext(getContext())
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)})
                    .setOnItemClickListener((o, position) -> {
                        if (position == 0) {
                            payAction(0);
                        } else if (position == 1) {
                            payAction(1);
                        }
                    })
                    .build()
                    .show();
        } else {
            new AlertView.Builder().setContext(getContext())
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)})
                    .setOnItemClickListener((o, position) -> {
                        if (position == 0) {
                            payAction(1);
                        } else if (position == 1) {
                            payAction(0);
                        }
                    })
                    .build()
                    .show();
        }
    }

    private void payAction(int index) {
        Log.d("pay", "pay");
        // Checks again that the chosen app is installed; if not, a toast is shown and neither a
        // HUD nor an order is created.
        if (index == 0) {
            if (!DTUtils.checkWeChatInstalled()) {
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (index == 1) {
            if (!DTUtils.checkAliPayInstalled()) {
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        mPlaceHUD = KProgressHUD.create(Objects.requireNonNull(getContext()))
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f);
        mPlaceHUD.show();
        String goodsID = IDConfig.getInstance().mConfigData.goodsPayID;
        // The goods ID comes from the loaded config, with ":1" appended.
        String payID = goodsID + ":1";
        String goodsName;
        if (DTUtils.isTraditionalChineseCharacters()) {
            goodsName = "0404"; // 中文繁体
        } else {
            goodsName = "0804"; // 中文简体
        }
        // On success the new order ID is written to the row and storage before launching payment,
        // so a refresh or a restored fragment can match the row to the order.
        PYManager.getInstance().pyPlaceOrder(index, payID, goodsName, (success, placeOrderModel) -> {
            if (success) {
                Log.d("pyPlaceOrder", "YES");
                mOrderModel = placeOrderModel;
                // A new order starts its status checks with a fresh retry count.
                mPayCheckIndex = 0;
                // 设置支付信息
                mLocalOrderItem.setMOrderID(placeOrderModel.orderID);
                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                // 调用支付窗口
                mPlaceHUD.dismiss();
                // The payment app is started from the handler, not directly from this callback.
                Message m = new Message();
                m.what = 39321;
                HashMap<String, String> map = new HashMap<>();
                if (index == 0) { // 微信
                    map.put("type", "1001");
                } else { // 支付宝
                    map.put("type", "1002");
                }
                map.put("jumpurl", placeOrderModel.jumpurl);
                m.obj = map;
                mHandler.sendMessage(m);
            } else {
                Log.d("pyPlaceOrder", "NO");
                mHandler.sendEmptyMessage(256);
            }
        });
    }

    /**
     * Reads mOrderModel, so an order must have been placed or restored before this runs.
     */
    private void payCheck() {
        PYManager.getInstance().pyQueryOrderDetailBuy(mOrderModel.orderID + "", false, (success, detail) -> {
            if (success) {
                Log.d("pyQueryOrderDetailCBuy", "YES");
                if (detail.status == 2) { // 已支付
                    Log.d("pyQueryOrderDetail", "已支付");
                    mHandler.sendEmptyMessage(1110);
                } else { // 未支付
                    Log.d("pyQueryOrderDetailCBuy", "未支付");
                    // Allows five re-checks 3 s apart after the first query: the count goes 0 to
                    // 5, and the query made at 5 that still finds the order unpaid sends the
                    // failure message.
                    if (mPayCheckIndex < 5) {
                        mPayCheckIndex++;
                        mHandler.sendEmptyMessageDelayed(291, 3000);
                    } else {
                        mHandler.sendEmptyMessage(1929);
                    }
                }
            } else {
                // A failed query counts against the same retry limit as an unpaid result.
                Log.d("pyQueryOrderDetailCBuy", "NO");
                if (mPayCheckIndex < 5) {
                    mPayCheckIndex++;
                    mHandler.sendEmptyMessageDelayed(291, 3000);
                } else {
                    mHandler.sendEmptyMessage(1929);
                }
            }
        });
    }
}
