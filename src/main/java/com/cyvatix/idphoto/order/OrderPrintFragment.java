/*
 * Shows the user's print orders in a pull-to-refresh, paged list and serves three per-row buttons:
 * copy the order ID, save the photo and its print sheets to the gallery, and pay. A refresh may
 * first exchange an email for a temporary user ID through UserIDManager before refreshData loads
 * pages into mDataList, the same list the adapter displays. Network, worker-thread and payment
 * callbacks report back by sending numeric codes to mHandler, which runs the UI reactions on the
 * fragment's thread. Payment runs as payAction, then pyRepay, then a handoff to the payment
 * channel. mOrderModel and mPayCheckIndex carry the placed order into the payCheck polling loop.
 */
package com.cyvatix.idphoto.order;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderPrintListModel;
import com.cyvatix.idphoto.order.model.OrderPrintModel;
import com.cyvatix.idphoto.util.DMAlertDialog;
import com.cyvatix.idphoto.util.DMAlertFillDialog;
import com.cyvatix.idphoto.util.DMImageUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ReqManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class OrderPrintFragment extends Fragment implements OrderPrintAdapter.OrderPrintButtonOnClickListener {

    private OrderPrintAdapter mAdapter;
    private RefreshLayout mRefreshLayout;
    /**
     * The adapter is built around this same list, and refreshData clears and appends to it in
     * place, so a button's position always indexes the rows on screen.
     */
    private ArrayList<OrderPrintModel> mDataList = new ArrayList<>();
    /**
     * The highest page loaded that still has a next page. Load-more requests mPageIndex+1, and
     * refreshData keeps it in step with the server's totalPage.
     */
    private int mPageIndex = 0;
    KProgressHUD mCheckHUD;
    private KProgressHUD mPlaceHUD;
    /**
     * Set when pyRepay returns a different order than the row's order. It is restored by orderID
     * only after the screen is rebuilt, and payCheck queries by its orderID.
     */
    private PYPlaceOrderModel mOrderModel;
    /**
     * The retry count for payCheck. payAction resets it to 0 for each new order, but it is not
     * saved with the instance state, so it also starts from 0 after a rebuild.
     */
    private int mPayCheckIndex = 0;
    /**
     * The row chosen in btnPayClick. payAction reads its orderID after the user picks a payment
     * method.
     */
    private OrderPrintModel mPrintModel;

    /**
     * mAdIndex adds up the visible span at each scroll-state change, and mAdFlag limits the
     * interstitial to one per fragment instance.
     */
    private int mAdIndex = 0;
    private boolean mAdFlag = false;

    /**
     * This handler binds to the looper of the thread that builds the fragment. The numeric codes
     * below are the only contract with the senders, so a renamed code must change at both ends.
     * For example, 0x123 sent by payCheck equals 291, and 256 equals 0x100. A message that arrives
     * after the fragment has left its activity is dropped, which also ends the polling.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                // Sent by emailUserID when the email exchange fails. It ends the pending
                // pull-to-refresh as failed.
                case 0x101: {
                    mRefreshLayout.finishRefresh(false);
                    Toast.makeText(getContext(), getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                } break;
                case 0x9998: {
                    Toast.makeText(getContext(), getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                } break;
                // Sent when pyRepay fails or when the payment channel reports failure. It
                // dismisses the placing HUD and reloads the list.
                case 256: {
                    mPlaceHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    Toast.makeText(getContext(), getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                } break;
                // Arrives 3000 ms after payCheck schedules it as 0x123, so each delivery runs one
                // more status query.
                case 291: {
                    payCheck();
                } break;
                case 0x9999: {
                    // Hand the placed order over to the payment channel: 0 for "1001", 1 otherwise
                    HashMap<String, Object> pyResultData = (HashMap<String, Object>)msg.obj;
                    String pyChannel = (String) pyResultData.get("type");
                    String jumpUrl = (String) pyResultData.get("jumpurl");
                    if (pyChannel != null){
                        int channelIndex = 1;
                        if (pyChannel.equals("1001")){
                            channelIndex = 0;
                        }
                        // A false result from the channel is routed through 256, which shows the
                        // network failure toast and reloads the list.
                        PYManager.getInstance().pyLoadRequest(getActivity(), 2000, channelIndex, jumpUrl, result -> {
                            if (!result){
                                mHandler.sendEmptyMessage(256);
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(0x9998);
                    }
                } break;
                case 0x9996: {
                    Toast.makeText(getContext(), getString(R.string.id_no_permissions_image), Toast.LENGTH_SHORT).show();
                } break;
                // Sent by payAction when pyRepay returns the row's own order with status 2.
                case 0x9997: {
                    Toast.makeText(getContext(), getString(R.string.id_pay_print_order_ispay), Toast.LENGTH_SHORT).show();
                } break;
                // Sent by payCheck once the queried order reports status 2. The refresh then
                // reloads the rows so they show the new status.
                case 0x456: {
                    Log.d("result", "已支付");
                    mCheckHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    Toast.makeText(getContext(), getString(R.string.id_pay_success), Toast.LENGTH_SHORT).show();
                } break;
                // Sent by payCheck when the last retry still does not report status 2.
                case 0x789: {
                    Log.d("result", "未支付");
                    mCheckHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    new DMAlertDialog(Objects.requireNonNull(getContext()))
                            .builder()
                            .setTitle(getString(R.string.id_pay_failure_title))
                            .setMsg(getString(R.string.id_pay_failure_desc0))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.id_ok), v -> {
                            })
                            .show();
                } break;
                // 0x600 and 0x700 come from the worker thread in saveImage, so the toast is shown
                // from this handler rather than from that thread.
                case 0x600: {
                    Toast.makeText(getContext(), getString(R.string.id_save_success), Toast.LENGTH_SHORT).show();
                } break;
                case 0x700: {
                    Toast.makeText(getContext(), getString(R.string.id_save_failure), Toast.LENGTH_SHORT).show();
                } break;
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout's own root layout parameters are not applied, and the
        // fragment attaches the returned view itself.
        return inflater.inflate(R.layout.order_print, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order being paid when the screen was rebuilt; its status check goes on with it
        if (savedInstanceState != null && savedInstanceState.getString("orderID") != null) {
            mOrderModel = new PYPlaceOrderModel();
            mOrderModel.orderID = savedInstanceState.getString("orderID");
        }
        // The fragment is the button listener, so btnCopyClick, btnSaveClick and btnPayClick
        // receive the row position in mDataList.
        mAdapter = new OrderPrintAdapter(getContext(), R.layout.order_print_item, mDataList);
        mAdapter.setListener(this);
        ListView lv = view.findViewById(R.id.order_print_list);
        lv.setAdapter(mAdapter);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Show an interstitial ad once after enough items have been scrolled past
                mAdIndex = mAdIndex + Math.abs(view.getLastVisiblePosition() - view.getFirstVisiblePosition());
                // For example, with rows 0 to 4 visible the span adds 4 at the first scroll-state
                // change, which already reaches 3, so the ad loads right away. With a span of 1,
                // it takes three changes.
                if (mAdIndex >= 3 && !mAdFlag){
                    mAdFlag = true;
                    DMAdvertiseManager.sharedInstance().loadTencentInterstitialAD("orderPrintList", getActivity(), new DMAdDefine.AdvertiseLoadListener() {
                        @Override
                        public void successBlock() {
                            DMAdvertiseManager.sharedInstance().presentFullScreenAD("orderPrintList", getActivity(), new DMAdDefine.AdvertiseListener() {
                                @Override
                                public void successBlock(DMAdUnit dmAdUnit) {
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

        mRefreshLayout = view.findViewById(R.id.order_print_refresh);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(Objects.requireNonNull(getContext())));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        mRefreshLayout.autoRefresh();
        // Every refresh reloads from page 1. The email step runs only when mUserIDType is 0 and no
        // temporary ID has been obtained yet (mTempUserIDFlag 0). Otherwise the list loads with
        // the existing identity.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
            mRefreshLayout.resetNoMoreData();
            UserIDManager userIDManager = UserIDManager.getInstance();
            if (userIDManager.mUserIDType == 0){
                if (userIDManager.mTempUserIDFlag == 0){
                    String emailInfo = userIDManager.getEmailCacheInfo();
                    // No cached email means the user must type one. A cached one is exchanged
                    // silently.
                    if (emailInfo.equals("")){
                        DMAlertFillDialog fillAlert = new DMAlertFillDialog(getContext());
                        fillAlert.builder()
                                .setTitle(getString(R.string.id_fill_email_title))
                                .setDesc(getString(R.string.id_fill_email_desc))
                                .setEditTextFillHint(getString(R.string.id_fill_email_tip))
                                .setEditTextFillText("")
                                .setCancelable(false)
                                .setCancleButton(getString(R.string.id_cancle), new DMAlertFillDialog.DialogClickButtonListener() {
                                    @Override
                                    public void callback(View alertDialog, String fillData) {
                                        // Cancelling must end the refresh, or the header would
                                        // keep spinning with no request in flight.
                                        mRefreshLayout.finishRefresh(false);
                                    }
                                })
                                .setDoneButton(getString(R.string.id_done), new DMAlertFillDialog.DialogClickButtonListener() {
                                    @Override
                                    public void callback(View alertDialog, String fillData) {
                                        // A rejected address also ends the refresh. The dialog's
                                        // dismissal depends on DMAlertFillDialog.
                                        if (!DTUtils.checkEmailString(fillData)){
                                            Toast.makeText(getContext(), getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                                            mRefreshLayout.finishRefresh(false);
                                            return;
                                        }
                                        emailUserID(fillData);
                                    }
                                })
                                .show();
                    } else {
                        emailUserID(emailInfo);
                    }
                } else {
                    refreshData(1);
                }
            } else {
                refreshData(1);
            }
        });
        // Requests the page after the last page counted by mPageIndex. For example, after page 1
        // of 3 has loaded, mPageIndex is 1, so page 2 is requested.
        mRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            refreshData(mPageIndex+1);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an order that reached the payment handoff is kept. Its orderID is all that
        // onViewCreated restores.
        if (mOrderModel != null) {
            outState.putString("orderID", mOrderModel.orderID);
        }
    }

    /**
     * Exchanges the email for a temporary user ID. On success, that ID is stored in both
     * UserIDManager and PYManager, so list and payment requests use the same identity, and the
     * email is cached to skip the dialog next time. Then page 1 is loaded.
     */
    private void emailUserID(String email){
        UserIDManager.getInstance().emailUserID(email, new UserIDManager.EmailUserIDInterface() {
            @Override
            public void callback(boolean result, String tempUserID) {
                if (result){
                    UserIDManager.getInstance().mTempUserIDFlag = 1;
                    UserIDManager.getInstance().mTempUserID = tempUserID;
                    PYManager.getInstance().mUserID = tempUserID;
                    UserIDManager.getInstance().setEmailInfo(email);
                    refreshData(1);
                } else {
                    mHandler.sendEmptyMessage(0x101);
                }
            }
        });
    }

    private void refreshData(int pageIndex){
        // The result is posted to the main looper because it changes mDataList, the adapter and
        // the refresh layout, whatever thread idOrderList answers on.
        ReqManager.getInstance().idOrderList(0, true, pageIndex, (result, totalPage, data) -> new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (result) {
                    // Page 1 replaces the list and restarts the page count. Later pages append.
                    if (pageIndex == 1) {
                        mDataList.removeAll(mDataList);
                        mRefreshLayout.resetNoMoreData();
                        mPageIndex = 0;
                    }
                    mDataList.addAll(data);
                    mAdapter.onDataChange(mDataList);
                    mRefreshLayout.finishRefresh(true);
                    mRefreshLayout.finishLoadMore(true);
                    // Trace with totalPage 3: page 1 leaves mPageIndex at 1, page 2 leaves it at
                    // 2, and on page 3, 2+1 equals 3, so load-more is closed and mPageIndex stays
                    // 2. With totalPage 0 the test never matches, so mPageIndex becomes 1 and
                    // load-more stays open.
                    if (mPageIndex + 1 == totalPage) {
                        mRefreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        mPageIndex++;
                    }
                } else {
                    mRefreshLayout.finishRefresh(false);
                    mRefreshLayout.finishLoadMore(false);
                }
            } catch (Exception e) {
                mRefreshLayout.finishRefresh(false);
                mRefreshLayout.finishLoadMore(false);
            }
        }));

    }

    @Override
    public void btnCopyClick(View v, int position) {
        OrderPrintModel orderModel = mDataList.get(position);
        // The clipboard is taken from the application context, so this does not depend on the
        // fragment's context. A null manager shows the failure toast instead.
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstances().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", orderModel.orderID);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clipData);
            Toast.makeText(getContext(), getString(R.string.id_copy_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.id_copy_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void btnSaveClick(View v, int position) {
        // Saving writes to shared storage, so nothing is loaded until WRITE_EXTERNAL_STORAGE is
        // granted. A denial only shows a toast through 0x9996.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        saveImage(position);
                    } else {
                        mHandler.sendEmptyMessage(0x9996);
                    }
                });
    }

    private void saveImage(int position){
        OrderPrintModel orderModel = mDataList.get(position);
        // The large photo's path from the order is joined directly onto the image host returned by
        // ReqManager.
        String imageUrl = ReqManager.getInstance().imgHost()+orderModel.otherData.imgUrlBig;
        // Glide delivers the bitmap on the main thread. Cropping, composing sheets and saving
        // happen on a new thread, which reports back through mHandler. If the load fails, no
        // callback runs and no message is sent.
        getBitmap(getContext(), imageUrl, bitmap -> new Thread(() -> {
            try {
                ArrayList<Bitmap> bms = new ArrayList<>();
                bms.add(bitmap);
                for (int i=0; i<orderModel.otherData.data.size(); i++){
                    OrderPrintListModel printModel = orderModel.otherData.data.get(i);
                    // Only print items with isUrgent "0" get a sheet. The first bitmap saved is
                    // always the downloaded photo itself.
                    if (printModel.isUrgent.equals("0")){
                        int printImgWidth = Integer.parseInt(printModel.sizeWidth);
                        int printImgHeight = Integer.parseInt(printModel.sizeHeight);
                        boolean whiteFlag = false;
                        if (orderModel.otherData.isWhiteBG.equals("1")){
                            whiteFlag = true;
                        }
                        // Crop the centre of the photo to the print size's aspect ratio
                        int bitmapHeight = bitmap.getHeight();
                        double clipHeight = 1.0*bitmapHeight;
                        // Example: a 1000×800 photo for a 35×45 mm print gives clipWidth =
                        // 800/45×35 ≈ 622. The crop then starts at x = (1000−622)/2 = 189 and
                        // keeps the full height.
                        int clipWidth = (int) (clipHeight/printImgHeight*printImgWidth);
                        Bitmap clipBitMap = DMImageUtils.clip(bitmap, (bitmap.getWidth()-clipWidth)/2, 0, clipWidth, bitmapHeight);
                        bms.add(processPrintImage(clipBitMap, printImgWidth, printImgHeight, whiteFlag));
                    }
                }
                // Images are saved one by one. An exception partway leaves the earlier ones in the
                // gallery but still reports 0x700.
                for(Bitmap item : bms){
                    DTUtils.saveImageJpgToGallery(item);
                }
                mHandler.sendEmptyMessage(0x600);
            } catch (Exception e){
                e.printStackTrace();
                mHandler.sendEmptyMessage(0x700);
            }
        }).start());
    }

    // Lays copies of the photo out in a grid on a sheet of the configured print size
    private Bitmap processPrintImage(Bitmap bitmap, int widthMM, int heightMM, boolean backgroundWhite){
        // DTUtils returns the grid as strings: index 0 is "1" when photos must be turned, index 1
        // is the column count and index 2 is the row count.
        ArrayList<String> idLayoutData = DTUtils.idPhotoPrintLayoutData(widthMM, heightMM);
        boolean rotateFlag = false;
        if (idLayoutData.get(0).equals("1")){
            rotateFlag = true;
        }
        int colNum = Integer.parseInt(idLayoutData.get(1));
        int rowNum = Integer.parseInt(idLayoutData.get(2));
        // Millimetres become pixels at 21 per mm, so a 25×35 mm photo cell is 525×735 px.
        int printImgWidth = widthMM * 21;
        int printImgHeight = heightMM * 21;
        int marginLeft = 0;
        int marginRight = 0;
        int marginTop = 0;
        int marginBottom = 0;
        // The sheet size comes from the app config in millimetres at the same 21 px/mm. For
        // example, 127×89 mm gives 2667×1869 px.
        int paperWidth = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeWidth) * 21;
        int paperHeight = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeHeight) * 21;
        // All four margins are 0, so these additions and the offsets in the loops leave the sizes
        // unchanged. They only take effect if the margins are given non-zero values.
        paperWidth += marginLeft + marginRight;
        paperHeight += marginTop + marginBottom;
        Bitmap printImg = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Canvas canvas = new Canvas(printImg);

        // backgroundWhite, from isWhiteBG "1", selects the #DCDCDC fill. Otherwise the sheet is
        // filled with white.
        if (backgroundWhite){
            canvas.drawColor(Color.parseColor("#DCDCDC"));
        } else {
            canvas.drawColor(Color.WHITE);
        }

        if (rotateFlag){
            // Photos are drawn turned by 90°, so each cell is printImgHeight wide and
            // printImgWidth tall. Gaps are spread over colNum+1 and rowNum+1 slots, which
            // includes both edges.
            int spaceWidth = (paperWidth - colNum * printImgHeight) / (colNum + 1);
            // Each cell's photo is rotated by DMImageUtils.rotate inside the loop, so the rotation
            // is repeated once per cell.
            int spaceHeight = (paperHeight - rowNum * printImgWidth) / (rowNum + 1);
            for (int col=0; col<colNum; col++){
                for (int row=0; row<rowNum; row++){
                    int leftX = marginLeft + spaceWidth*(col+1) + col*printImgHeight;
                    int topY = marginTop + spaceHeight*(row+1) + row*printImgWidth;
                    Rect rect = new Rect();
                    rect.left = leftX;
                    rect.right = leftX + printImgHeight;
                    rect.top = topY;
                    rect.bottom = topY + printImgWidth;
                    canvas.drawBitmap(DMImageUtils.rotate(bitmap, 90, 0, 0), null, rect, paint);
                }
            }
        } else {
            // Example: a 2667×1869 sheet with 4 columns and 2 rows of 525×735 cells gives
            // spaceWidth (2667−2100)/5 = 113 and spaceHeight (1869−1470)/3 = 133. Column 1 then
            // starts at 113×2 + 525 = 751.
            int spaceWidth = (paperWidth - colNum * printImgWidth) / (colNum + 1);
            int spaceHeight = (paperHeight - rowNum * printImgHeight) / (rowNum + 1);
            for (int col=0; col<colNum; col++){
                for (int row=0; row<rowNum; row++){
                    int leftX = marginLeft + spaceWidth*(col+1) + col*printImgWidth;
                    int topY = marginTop + spaceHeight*(row+1) + row*printImgHeight;
                    Rect rect = new Rect();
                    rect.left = leftX;
                    rect.right = leftX + printImgWidth;
                    rect.top = topY;
                    rect.bottom = topY + printImgHeight;
                    // A null source rectangle scales the whole cropped photo into the cell, so the
                    // crop's aspect ratio must already match the print size.
                    canvas.drawBitmap(bitmap, null, rect, paint);
                }
            }
        }
        return printImg;
    }

    /**
     * Wraps Glide so that saveImage gets the bitmap through a callback. Only onResourceReady is
     * handled, so the callback runs just on a successful load.
     */
    private void getBitmap(Context context, String url, GlideLoadBitmapCallback callback) {
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        callback.getBitmapCallback(resource);
                    }
                });
    }

    private interface GlideLoadBitmapCallback {
        void getBitmapCallback(Bitmap resource);
    }

    @Override
    public void btnPayClick(View v, int position) {
        // The row is remembered here because the action sheet's callback gives only the option
        // index.
        mPrintModel = mDataList.get(position);
        // The installed wallet is listed first, but both sheets map to the same payType: 0 is the
        // type payAction checks with checkWeChatInstalled, and 1 the one it checks with
        // checkAliPayInstalled. Cancel calls nothing.
        if (DTUtils.checkWeChatInstalled()){
            new AlertView.Builder()
                    .setContext(getContext())
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_wx),getString(R.string.id_pay_ali)})
                    .setOnItemClickListener((o, position1) -> {
                        if (position1 == 0){
                            payAction(0);
                        } else if (position1 == 1){
                            payAction(1);
                        }
                    })
                    .build()
                    .show();
        } else {
            new AlertView.Builder()
                    .setContext(getContext())
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_ali),getString(R.string.id_pay_wx)})
                    .setOnItemClickListener((o, position1) -> {
                        if (position1 == 0){
                            payAction(1);
                        } else if (position1 == 1){
                            payAction(0);
                        }
                    })
                    .build()
                    .show();
        }
    }

    private void payAction(int payType){
        Log.d("pay", "pay");
        // The chosen app is checked again before an order is placed. If it is missing, a toast
        // shows and no request or HUD follows.
        if (payType == 0){
            if (!DTUtils.checkWeChatInstalled()){
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (payType == 1){
            if (!DTUtils.checkAliPayInstalled()){
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // mPlaceHUD is kept in a field because code 256 in mHandler dismisses it when placement or
        // the channel handoff fails.
        mPlaceHUD = KProgressHUD.create(Objects.requireNonNull(getContext()))
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f);
        mPlaceHUD.show();
        // pyRepay re-places payment for the row's orderID. A failed call sends 256. A successful
        // one either reports on the row's existing order or hands a new order to the channel.
        PYManager.getInstance().pyRepay(payType, mPrintModel.orderID, (result, pyPlaceOrderModel) -> {
            if (result){
                Log.d("pyRepay", "YES");
                mPlaceHUD.dismiss();
                // An unchanged order ID means no new payment order was made. Status 2 is the paid
                // state also used by payCheck, so it yields the "already paid" toast and a
                // refresh. Any other status shows the network failure toast.
                if (mPrintModel.orderID.equals(pyPlaceOrderModel.orderID)){
                    if (pyPlaceOrderModel.status == 2){
                        mHandler.sendEmptyMessage(0x9997);
                        mRefreshLayout.autoRefresh();
                    } else {
                        mHandler.sendEmptyMessage(0x9998);
                    }
                } else {
                    // The new order becomes the one payCheck will query, and its retry count
                    // starts over.
                    mOrderModel = pyPlaceOrderModel;
                    mPayCheckIndex = 0;
                    Message message = new Message();
                    message.what = 0x9999;
                    HashMap<String, Object> pyResultData = new HashMap<>();
                    // "1001" is the type that the 0x9999 handler maps back to channel 0, so
                    // payType 0 reaches channel index 0. Any other type goes to channel 1.
                    if (payType == 0){
                        pyResultData.put("type","1001");
                    } else {
                        pyResultData.put("type","1002");
                    }
                    pyResultData.put("jumpurl", pyPlaceOrderModel.jumpurl);
                    message.obj = pyResultData;
                    mHandler.sendMessage(message);
                }
            } else {
                Log.d("pyRepay", "NO");
                mHandler.sendEmptyMessage(256);
            }
        });
    }

    // Polls the order status, retrying every 3 seconds up to 5 times
    private void payCheck(){
        // This relies on mOrderModel set by payAction, or kept over a rebuild of the screen. The
        // query is by its order ID, turned into a string.
        PYManager.getInstance().pyQueryOrderDetailBuy(mOrderModel.orderID+"", false, (result, pyOrderModel) -> {
            // A successful query with status 2 ends polling through 0x456. Any other status, or a
            // failed query, counts as one attempt toward the limit.
            if (result){
                Log.d("pyQueryOrderDetailBuy", "YES");
                if (pyOrderModel.status == 2){
                    Log.d("pyQueryOrderDetail", "已支付");
                    mHandler.sendEmptyMessage(0x456);
                } else {
                    Log.d("pyQueryOrderDetailCBuy", "未支付");
                    // Trace from 0: the first five unpaid or failed answers raise the count to 5
                    // and each schedule 0x123 after 3000 ms. The sixth answer finds 5, which is
                    // not below 5, and sends 0x789. So there are at most six queries.
                    if (mPayCheckIndex < 5){
                        mPayCheckIndex++;
                        mHandler.sendEmptyMessageDelayed(0x123, 3000);
                    } else {
                        mHandler.sendEmptyMessage(0x789);
                    }
                }
            } else {
                Log.d("pyQueryOrderDetailCBuy", "NO");
                if (mPayCheckIndex < 5){
                    mPayCheckIndex++;
                    mHandler.sendEmptyMessageDelayed(0x123, 3000);
                } else {
                    mHandler.sendEmptyMessage(0x789);
                }
            }
        });
    }

}
