/*
 * Runs the print-order screen for the current ID photo: it lists address, courier, first-edition,
 * extra-print and cover rows, reprices the order as quantities and courier change, then places and
 * verifies a paid order. Paying is a fixed chain of address and e-mail checks, a payment-method
 * sheet, saving four bitmaps on a worker thread, uploading them in turn under a short-lived
 * signature, building the order JSON and product IDs, placing the order, opening the payment flow
 * and polling its status. Asynchronous results return through integer-coded mHandler messages.
 * Every step reads mDataList and relies on initData's row layout, with the address row at index 0.
 */
package com.cyvatix.idphoto.result;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.OrderActivity;
import com.cyvatix.idphoto.order.model.OrderPrintListModel;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.idphoto.util.COSManager;
import com.cyvatix.idphoto.util.DMAlertDialog;
import com.cyvatix.idphoto.util.DMEncryptUtils;
import com.cyvatix.idphoto.util.DMGsonUtils;
import com.cyvatix.idphoto.util.DMImageUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.ReqManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYGoodsItem;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as the click listener for the back and pay buttons and as the list's item-click listener,
 * where only position 0, the address row, reacts.
 */
public class PrintActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageButton btnBack;
    private ListView mListView;
    private Button mBtnPay;
    private TextView mTextViewTip;
    private TextView mTextViewPrice;
    private TextView mTextView0;
    private TextView mTextView1;
    private TextView mTextView2;

    private PrintAdapter mPrintAdapter;
    /**
     * Rows shown by the adapter, in the order initData builds them. Row types are 0 address, 1
     * courier, 2 first edition, 3 extra print and 4 cover. Pricing, product IDs and order data all
     * scan this list by type.
     */
    private List<PrintItem> mDataList;
    /**
     * Spinner for saving, uploading and placing the order. It is created anew for each payment
     * attempt and dismissed on order success or by message 256.
     */
    private KProgressHUD mPlaceHUD;
    /**
     * Spinner shown while payCheck polls the order status. It is created in onActivityResult for
     * request code 1000 and dismissed by message 1110 or 1929.
     */
    private KProgressHUD mCheckHUD;

    private SizeItem mCurrentSizeItem;
    /**
     * Order returned by the last successful pyPlaceOrder call. payCheck reads its orderID, so
     * polling must not start before an order has been placed.
     */
    private PYPlaceOrderModel mOrderModel;

    /**
     * Upload signature and the time it was fetched. uploadImageSign reuses mSign for up to 5000 ms
     * after mSignTime, and an empty mSign always forces a fresh request.
     */
    private long mSignTime = 0;
    private String mSign = "";

    /**
     * Number of status retries for the current order. placeOrder resets it to 0, and payCheck
     * stops retrying once it reaches 5.
     */
    private int mPayCheckIndex = 0;

    /**
     * Brings asynchronous results back through messages. 39321 carries the placed order and pay
     * type to loadRequest, 291 runs one status check, and 1110 and 1929 end polling with success
     * or failure. 256 reports a network failure and 1092 opens the order page. The no-argument
     * Handler constructor ties it to the looper of the thread that creates the activity.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int arg = msg.what;
            if (arg == 39321) {
                HashMap map = (HashMap) msg.obj;
                PYPlaceOrderModel model = (PYPlaceOrderModel) map.get("model");
                String type = (String) map.get("type");
                if (type != null) {
                    // The map's type is "1001" only for pay type 0, so flag is 0 there and 1 for
                    // anything else. loadRequest passes this flag on as the pay type.
                    int flag = 1;
                    if (type.equals("1001")) {
                        flag = 0;
                    }
                    loadRequest(model, flag);
                } else {
                    // A missing type is handled like any other failure.
                    mHandler.sendEmptyMessage(256);
                }
            } else if (arg == 1110) {
                Log.d("result", "已支付");
                // mCheckHUD was created in onActivityResult before the first 291 message, so it
                // exists by the time polling ends here.
                mCheckHUD.dismiss();
                Toast.makeText(PrintActivity.this, getString(R.string.id_pay_success), Toast.LENGTH_SHORT).show();

                // 延迟3秒进入订单页
                mHandler.sendEmptyMessageDelayed(1092, 3000);
            } else if (arg == 291) {
                // Each 291 message runs one query, and payCheck schedules the next one itself.
                payCheck();
            } else if (arg == 1929) {
                Log.d("result", "未支付");

                try {
                    // The dialog's OK button only closes it. The try block keeps any exception
                    // from building or showing the dialog inside the handler.
                    mCheckHUD.dismiss();
                    new DMAlertDialog(PrintActivity.this).builder()
                        .setTitle(getString(R.string.id_pay_failure_title))
                        .setMsg(getString(R.string.id_pay_failure_desc2))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.id_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (arg == 256) {
                // A failed e-mail lookup arrives here before any order HUD was created.
                if (mPlaceHUD != null) {
                    mPlaceHUD.dismiss();
                }
                Toast.makeText(PrintActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
            } else if (arg == 1092) {
                // Sets the shared order flag on ImageManager before launching OrderActivity. This
                // activity is not finished, so it stays on the back stack.
                ImageManager.getInstance().mOrderFlag = true;
                Intent intent = new Intent(PrintActivity.this, OrderActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Callbacks from PrintAdapter's row buttons, where index is the row's position in mDataList.
     * Each one edits the row model in place, refreshes the list and recalculates the price.
     */
    PrintAdapter.PrintInterface mPrintInterface = new PrintAdapter.PrintInterface() {
        @Override
        public void printListAdd(int index) {
            PrintItem printItem = mDataList.get(index);
            PrintItemList printItemList = printItem.mPrintItemList;

            // mNum is kept as a decimal string, so each step parses and re-formats it. The
            // first-edition row may not go below 1 and other rows not below 0, and mSubtractFlag
            // tells the adapter whether a minus step is still allowed. Example: an extra row at 0
            // becomes 1 and its flag turns true.
            int value = Integer.parseInt(printItemList.mNum) + 1;
            printItemList.mNum = String.valueOf(value);
            if (printItemList.mFirstFlag) {
                printItemList.mSubtractFlag = value > 1;
            } else {
                printItemList.mSubtractFlag = value > 0;
            }

            mPrintAdapter.notifyDataSetChanged();

            calculatePrice();
        }

        @Override
        public void printListSubtract(int index) {
            PrintItem printItem = mDataList.get(index);
            PrintItemList printItemList = printItem.mPrintItemList;

            // A step below the minimum leaves mNum unchanged but still refreshes the flag.
            // Example: a first-edition row at 2 drops to 1 and its flag becomes false. Another tap
            // computes 0, so mNum stays 1 and the flag stays false.
            int value = Integer.parseInt(printItemList.mNum) - 1;
            if (printItemList.mFirstFlag) {
                if (value >= 1) {
                    printItemList.mNum = String.valueOf(value);
                }
                printItemList.mSubtractFlag = value > 1;
            } else {
                if (value >= 0) {
                    printItemList.mNum = String.valueOf(value);
                }
                printItemList.mSubtractFlag = value > 0;
            }

            mPrintAdapter.notifyDataSetChanged();

            calculatePrice();
        }

        @Override
        public void courierBtnAction(int index, boolean freeFlag) {
            PrintItem printItem = mDataList.get(index);
            PrintItemCourier printItemCourier = printItem.mPrintItemCourier;
            // freeFlag true selects the free courier and false the urgent one. calculatePrice,
            // productIDStr and placeOrderDataStr all read this flag.
            printItemCourier.mFreeFlag = freeFlag;

            mPrintAdapter.notifyDataSetChanged();

            calculatePrice();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        // initData needs the views found by initUI, so this order matters. initEvent then wires
        // the listeners.
        initUI();
        initData();
        initEvent();
        initAd();
    }

    private void initUI() {
        btnBack = findViewById(R.id.print_back);
        mListView = findViewById(R.id.print_list_view);
        mBtnPay = findViewById(R.id.print_pay);
        mTextViewTip = findViewById(R.id.print_text_view_tip);
        mTextViewPrice = findViewById(R.id.print_text_view_price);
        mTextView0 = findViewById(R.id.print_text_view0);
        mTextView1 = findViewById(R.id.print_text_view1);
        mTextView2 = findViewById(R.id.print_text_view2);
    }

    private void initData() {
        // 添加操作提示
        mTextViewTip.setText(IDConfig.getInstance().mConfigData.tipPlaceOrder);
        if (DTUtils.isTraditionalChineseCharacters()) {
            String content = IDConfig.getInstance().mConfigData.tipPlaceOrder;
            content = ChineseHelper.convertToTraditionalChinese(content);
            mTextViewTip.setText(content);
        }

        // The result size chosen earlier drives the first-edition row and the extra-print choices.
        // ImageManager must hold it before this screen opens.
        mCurrentSizeItem = ImageManager.getInstance().mResultSizeItem;
        List<PrintItem> data = new ArrayList<>();
        // 添加地址列表
        PrintItemAddress addressItem = new PrintItemAddress();
        addressItem.mAddressFlag = false;
        PrintItem printItemAddress = new PrintItem(0, addressItem);
        data.add(printItemAddress);

        // 添加快递列表
        ProjectManager projectManager = ProjectManager.getInstance();
        String freeID = IDConfig.getInstance().mConfigData.goodsFreeID;
        PYGoodsItem freeItem = projectManager.mGoodsMap.get(freeID);
        String urgentID = IDConfig.getInstance().mConfigData.goodsUrgentID;
        PYGoodsItem urgentItem = projectManager.mGoodsMap.get(urgentID);
        PrintItemCourier printItemCourier = new PrintItemCourier();
        // Courier labels come from the goods map only when both the free and the urgent goods
        // exist; otherwise fixed labels are shown. Free delivery is preselected either way.
        if (freeItem != null && urgentItem != null) {
            printItemCourier.mFreeFlag = true;
            printItemCourier.mFreeName = freeItem.name_cn + " " + freeItem.ppdtype + freeItem.ppd;
            printItemCourier.mFreeDesc = freeItem.desc_cn;
            printItemCourier.mUrgentName = urgentItem.name_cn + " " + urgentItem.ppdtype + urgentItem.ppd;
            printItemCourier.mUrgentDesc = urgentItem.desc_cn;
        } else {
            printItemCourier.mFreeFlag = true;
            printItemCourier.mFreeName = "免费快递";
            printItemCourier.mFreeDesc = "预计3-7天送达";
            printItemCourier.mUrgentName = "加急快递";
            printItemCourier.mUrgentDesc = "预计1-3天送达";
        }
        PrintItem printItemPrintItemCourier = new PrintItem(1, printItemCourier);
        data.add(printItemPrintItemCourier);

        // 添加首版列表
        PrintItemList firstList = new PrintItemList();
        // The first edition starts at 1 and cannot go lower, so its minus button starts disabled.
        firstList.mFirstFlag = true;
        firstList.mTitle = mCurrentSizeItem.name;
        firstList.mSubTitle = "(" + mCurrentSizeItem.getSizeStr() + ")";
        firstList.mDesc = "一版" + mCurrentSizeItem.num + "张";
        firstList.mSubtractFlag = false;
        firstList.mNum = "1";
        firstList.mSizeItem = mCurrentSizeItem;
        PrintItem printItemFirst = new PrintItem(2, firstList);
        data.add(printItemFirst);

        // 添加加印列表
        boolean flag0 = findSizeItem(mCurrentSizeItem, ProjectManager.getInstance().mSizeList0);
        boolean flag1 = findSizeItem(mCurrentSizeItem, ProjectManager.getInstance().mSizeList1);
        if (flag0 || flag1) {
            // Width/height ratio of the result size. A candidate qualifies when its ratio is not
            // greater, its name differs and it has no right icon. Example: a 25x35 result gives
            // about 0.714, so a 33x48 size (about 0.688) is offered and a 35x45 size (about 0.778)
            // is not.
            float rate = Float.parseFloat(mCurrentSizeItem.width) / Float.parseFloat(mCurrentSizeItem.height);
            for (SizeItem item : ProjectManager.getInstance().mSizeList0) {
                if (!item.name.equals(mCurrentSizeItem.name) && !item.hasRightIcon) {
                    float r = Float.parseFloat(item.width) / Float.parseFloat(item.height);
                    if (rate >= r) {
                        PrintItemList addList = new PrintItemList();
                        addList.mTitle = item.name;
                        addList.mSubTitle = "(" + item.getSizeStr() + ")";
                        addList.mDesc = "一版" + item.num + "张";
                        addList.mSubtractFlag = false;
                        // With isPrintAll set to "1", each offered extra size starts at one
                        // edition with its minus button enabled; otherwise it starts at 0.
                        if (IDConfig.getInstance().mConfigData.isPrintAll.equals("1")) {
                            addList.mNum = "1";
                            addList.mSubtractFlag = true;
                        } else {
                            addList.mNum = "0";
                        }
                        addList.mSizeItem = item;
                        PrintItem printItemAdd = new PrintItem(3, addList);
                        data.add(printItemAdd);
                    }
                }
            }
        }

        // 添加封面列表
        int[] coverImages = new int[]{
                R.drawable.print_cover0,
                R.drawable.print_cover1,
                R.drawable.print_cover2,
                R.drawable.print_cover3,
        };
        // Cover rows are display-only: no pricing, product-ID or order code reads type 4.
        for (int i=0;i<coverImages.length;i++) {
            PrintItemCover printItemCover = new PrintItemCover();
            printItemCover.mImageID = coverImages[i];
            PrintItem printItemPrintItemCover = new PrintItem(4, printItemCover);
            data.add(printItemPrintItemCover);
        }

        mDataList = data;
        mPrintAdapter = new PrintAdapter(this, 0, mDataList);
        mListView.setAdapter(mPrintAdapter);
        mPrintAdapter.mPrintInterface = mPrintInterface;

        // 获取最后一个地址
        ReqManager.getInstance().lastAddress((b, response) -> {
            if (b) {
                // Removing and then inserting at index 0 keeps every other row at its index, which
                // the adapter callbacks rely on.
                mDataList.remove(0);

                PrintItemAddress addressItem1 = new PrintItemAddress();
                addressItem1.mAddressFlag = true;
                addressItem1.mName = response.userName;
                addressItem1.mPhone = response.phone;
                addressItem1.mAddress = response.province + response.city + response.district + response.address;
                addressItem1.mAddressID = response.addressID;
                PrintItem printItemAddress1 = new PrintItem(0, addressItem1);
                mDataList.add(0, printItemAddress1);
                mPrintAdapter.notifyDataSetChanged();
            }
        });

        // Computes the first price from the new rows. It does not wait for the address request,
        // which has no effect on the price.
        calculatePrice();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        mBtnPay.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    private void initAd() {
        String adID = "print_banner";
        RelativeLayout parentView = findViewById(R.id.print_ad_bg);
        // The banner is placed at the top centre of print_ad_bg. The width, height and padding
        // values are passed to the ad manager as given, and both callbacks only log.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int w = -1;
        int h = -1;
        int padding = 2;
        DMAdvertiseManager.sharedInstance().presentBannerAd(adID, this, parentView, layoutParams, w, h, padding, new DMAdDefine.AdvertiseListener() {
            @Override
            public void successBlock(DMAdUnit adUnit) {
                Log.i("DMAdvertisement", "successBlock: banner 01 yes");
            }

            @Override
            public void failureBlock(String errorMsg) {
                Log.i("DMAdvertisement", "failureBlock: 01 - " + errorMsg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 500 comes from onItemClick when the address editor closes. The address is
        // reloaded whatever the result code, so row 0 shows the latest saved address.
        if (requestCode == 500) {
            ReqManager.getInstance().lastAddress((b, response) -> {
                if (b) {
                    mDataList.remove(0);

                    PrintItemAddress addressItem1 = new PrintItemAddress();
                    addressItem1.mAddressFlag = true;
                    addressItem1.mName = response.userName;
                    addressItem1.mPhone = response.phone;
                    addressItem1.mAddress = response.province + response.city + response.district + response.address;
                    addressItem1.mAddressID = response.addressID;
                    PrintItem printItemAddress1 = new PrintItem(0, addressItem1);
                    mDataList.add(0, printItemAddress1);
                    mPrintAdapter.notifyDataSetChanged();
                }
            });
        } else if (requestCode == 1000) {
            // Request code 1000 is the one passed to pyLoadRequest, so this runs when the payment
            // flow returns. It shows the check spinner and starts polling at once, regardless of
            // resultCode.
            try {
                mCheckHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.id_pay_check))
                        .setDimAmount(0.5f)
                ;
                mCheckHUD.show();
                mHandler.sendEmptyMessage(291);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void payCheck() {
        // Queries the order placed by placeOrder. An unpaid status and a failed query both retry
        // after 3 s until mPayCheckIndex reaches 5. A payment therefore gets at most six queries
        // with 15 s of delays between them before message 1929 reports failure.
        String orderID = "" + mOrderModel.orderID;
        boolean flag = false;
        PYManager.getInstance().pyQueryOrderDetailBuy(orderID, flag, (b, model) -> {
            if (b) {
                Log.d("pyQueryOrderDetailBuy", "YES");

                // Status 2 is the only value treated as paid.
                if (model.status == 2) {
                    Log.d("pyQueryOrderDetail", "已支付");
                    mHandler.sendEmptyMessage(1110);
                } else {
                    Log.d("pyQueryOrderDetailBuy", "未支付");

                    if (mPayCheckIndex < 5) {
                        mPayCheckIndex ++;
                        mHandler.sendEmptyMessageDelayed(291, 3000);
                    } else {
                        mHandler.sendEmptyMessage(1929);
                    }
                }
            } else {
                Log.d("pyQueryOrderDetailBuy", "NO");

                if (mPayCheckIndex < 5) {
                    mPayCheckIndex ++;
                    mHandler.sendEmptyMessageDelayed(291, 3000);
                } else {
                    mHandler.sendEmptyMessage(1929);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.print_back) {
            backAction();
        } else if (id == R.id.print_pay) {
            payAction();
        }
    }

    /**
     * Only finishes the activity.
     */
    private void backAction() {
        Log.d("action", "back");
        finish();
    }

    private void payAction() {
        Log.d("action", "pay");

        // 判断地址是否已经选择
        if (!mDataList.get(0).mPrintItemAddress.mAddressFlag) {
            Toast.makeText(this, getString(R.string.id_please_fill_address_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // 判断用户ID 提交的ID 数据如果都不是邮箱， 则要提醒用户输入邮箱
        UserIDManager userIDManager = UserIDManager.getInstance();
        // An e-mail is required only when the user ID type is 0 and no temporary e-mail ID exists
        // yet. After emailUserID succeeds, mTempUserIDFlag is 1 and later taps skip this lookup.
        if (userIDManager.mUserIDType == 0 && userIDManager.mTempUserIDFlag == 0) {
            String email = userIDManager.getEmailCacheInfo();
            // An empty cached e-mail stops the flow with a prompt.
            if (email.equals("")) {
                Toast.makeText(this, getString(R.string.id_please_fill_email), Toast.LENGTH_SHORT).show();
                return ;
            }

            userIDManager.emailUserID(email, new UserIDManager.EmailUserIDInterface() {
                @Override
                public void callback(boolean yesOrNo, String userID) {
                    if (yesOrNo) {
                        UserIDManager.getInstance().mTempUserIDFlag = 1;
                        UserIDManager.getInstance().mTempUserID = userID;
                        // Posting through mHandler runs choosePayMethod on the handler's thread
                        // rather than inside the lookup callback. A failed lookup goes to message
                        // 256.
                        mHandler.post(() -> choosePayMethod());
                    } else {
                        mHandler.sendEmptyMessage(256);
                    }
                }
            });
        } else {
            choosePayMethod();
        }
    }

    private void choosePayMethod() {
        // The product ID string is built here only for the log; placeOrder builds it again from
        // the current rows.
        Log.d("print", "payAction: productID - " + productIDStr());
        // Both sheets send the WeChat label to pay type 0 and the Alipay label to type 1. Only the
        // order of the options changes, with WeChat first when it is installed. Example: without
        // WeChat, tapping the first option (Alipay) calls payAction(1).
        if (DTUtils.checkWeChatInstalled()) {
            new AlertView.Builder().setContext(this)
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
            new AlertView.Builder().setContext(this)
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

    private void payAction(int type) {
        // Type 0 needs WeChat and type 1 needs Alipay installed. A missing app stops here, before
        // any spinner or file work; other type values skip both checks.
        if (type == 0) {
            if (!DTUtils.checkWeChatInstalled()) {
                Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (type == 1) {
            if (!DTUtils.checkAliPayInstalled()) {
                Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        mPlaceHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f)
        ;
        mPlaceHUD.show();

        // 先写图片
        String fileName0 = ".idPhoto_print_original_result";
        String fileName1 = ".idPhoto_print_small_result";
        String fileName2 = ".idPhoto_print_original_JPG";
        String fileName3 = ".idPhoto_print_original_PNG";
        // Saving bitmaps runs on a plain worker thread. Results come back through mHandler or the
        // upload callbacks, not through this thread.
        new Thread(() -> {
            ImageManager imageManager = ImageManager.getInstance();
            // 1. 写结果图像
            Bitmap bmp0 = imageManager.mBitmapResult;

            boolean flag0 = DTUtils.imageSave(fileName0, bmp0, Bitmap.CompressFormat.JPEG);

            // 2. 写result_small
            Bitmap bmp1 = DMImageUtils.scale(bmp0, 0.5f, 0.5f);
            boolean flag1 = DTUtils.imageSave(fileName1, bmp1, Bitmap.CompressFormat.JPEG);

            // 3. 写JPG
            Bitmap bmp2 = imageManager.mBitmapCamera;
            boolean flag2 = DTUtils.imageSave(fileName2, bmp2, Bitmap.CompressFormat.JPEG);

            // 4. 写PNG
            Bitmap bmp3 = imageManager.mBitmapEdit;
            boolean flag3 = DTUtils.imageSave(fileName3, bmp3, Bitmap.CompressFormat.PNG);

            // All four saves must succeed before any upload starts. A single failure sends message
            // 256.
            if (flag0 && flag1 && flag2 && flag3) {
                // 写图成功，上传cos
                uploadImage(fileName0, 0, (b0, url0) -> {
                    if (b0) {
                        uploadImage(fileName1, 0, (b1, url1) -> {
                            if (b1) {
                                uploadImage(fileName2, 0, (b2, url2) -> {
                                    if (b2) {
                                        uploadImage(fileName3, 1, (b3, url3) -> {
                                            if (b3) {
                                                // 上传成功
                                                ArrayList<String> urls = new ArrayList<>();
                                                urls.add(url0);
                                                urls.add(url1);
                                                urls.add(url2);
                                                urls.add(url3);
                                                placeOrder(urls, type);
                                            } else {
                                                mHandler.sendEmptyMessage(256);
                                            }
                                        });
                                    } else {
                                        mHandler.sendEmptyMessage(256);
                                    }
                                });
                            } else {
                                mHandler.sendEmptyMessage(256);
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(256);
                    }
                });
            } else {
                mHandler.sendEmptyMessage(256);
            }
        }).start();
    }

    private void placeOrder(ArrayList<String> urls, int type) {
        // Builds the order JSON and takes the address ID from row 0; payAction already checked
        // that this row holds a saved address.
        String dataStr = placeOrderDataStr(urls);

        PrintItemAddress addressItem = mDataList.get(0).mPrintItemAddress;
        String addressID = addressItem.mAddressID;
        String productID = productIDStr();
        boolean isBuy = true;
        // isBuy is always true here. On success the model is stored for payCheck, the retry
        // counter is reset for the new order and the spinner is dismissed. Message 39321 then
        // carries the model and a type code to loadRequest: "1001" for pay type 0, "1002"
        // otherwise.
        PYManager.getInstance().pyPlaceOrder(type, productID, isBuy, addressID, dataStr, (b, model) -> {
            if (b) {
                Log.d("pyPlaceOrder", "YES");
                mOrderModel = model;
                mPayCheckIndex = 0;
                mPlaceHUD.dismiss();

                HashMap<String, Object> map = new HashMap<>();
                map.put("model", model);
                if (type == 0) {
                    map.put("type", "1001");
                } else {
                    map.put("type", "1002");
                }
                Message msg = new Message();
                msg.what = 39321;
                msg.obj = map;
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(256);
            }
        });
    }

    /**
     * Opens the payment flow for the order's jumpurl with request code 1000, which routes its
     * return to onActivityResult. A false callback or an exception reports a network failure
     * through message 256.
     */
    private void loadRequest(PYPlaceOrderModel model, int payType) {
        try {
            PYManager.getInstance().pyLoadRequest(this, 1000, payType, model.jumpurl, b -> {
                if (!b) {
                    mHandler.sendEmptyMessage(256);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(256);
        }
    }

    // 拼接placeOrder 接口需要的data参数
    private String placeOrderDataStr(ArrayList<String> urls) {
        // The keys and nesting of rootMap become the JSON body that DMGsonUtils serialises. The
        // four image entries assume urls is in payAction's upload order.
        Map<String, Object> rootMap = new HashMap<>();
        // version - 固定
        rootMap.put("version", "1");

        // imgUrlBig - 高清原图
        rootMap.put("imgUrlBig", urls.get(0));

        // imgUrlSmall - 清晰展图
        rootMap.put("imgUrlSmall", urls.get(1));

        // imgUrlJpg - 调整后的图
        rootMap.put("imgUrlJpg", urls.get(2));

        // imgUrlPng - 美颜后的图
        rootMap.put("imgUrlPng", urls.get(3));

        // printWidth - 相片横向像素数
        rootMap.put("printWidth", IDConfig.getInstance().mConfigData.printSizeWidth);

        // printHeight - 相片纵向像素数
        rootMap.put("printHeight", IDConfig.getInstance().mConfigData.printSizeHeight);

        // isWhiteBG - 是否是白底
        String isWhite = "0";
        // The background flag is "1" only when mResultColor is 0; 1 and any other value leave it
        // "0".
        if (ImageManager.getInstance().mResultColor == 0) {
            isWhite = "1";
        } else if (ImageManager.getInstance().mResultColor == 1) {
            isWhite = "0";
        }
        rootMap.put("isWhiteBG", isWhite);

        // data - 排版照及快递信息
        List<Map<String, Object>> productList = new ArrayList<>();
        HashMap<String, PYGoodsItem> goodsMap = ProjectManager.getInstance().mGoodsMap;
        String basicID = IDConfig.getInstance().mConfigData.goodsBasicID;
        // A goods entry missing from the map drops its product entry without notice, so the data
        // list can hold fewer entries than the rows on screen.
        PYGoodsItem basicItem = goodsMap.get(basicID);
        // - title
        // - number
        // - imgUrlBig - 空串
        // - imgUrlSmall - 空串
        // - price.priceType
        // - price.priceNum
        // - goodsID
        String freeID = IDConfig.getInstance().mConfigData.goodsFreeID;
        PYGoodsItem freeItem = goodsMap.get(freeID);
        // - 快递 - 非加急
        // - goodsID
        // - title
        // - price.priceType
        // - price.priceNum
        String urgentID = IDConfig.getInstance().mConfigData.goodsUrgentID;
        PYGoodsItem urgentItem = goodsMap.get(urgentID);
        // - 快递 - 加急
        // - goodsID
        // - title
        // - price.priceType
        // - price.priceNum

        // 首版列表
        for (PrintItem printItem : mDataList) {
            // First-edition entries need both the size goods and the basic goods. Their price adds
            // the basic fee once, not once per edition. Example: ppd 20, three editions and a
            // basic ppd of 10 give 20*3+10 = 70.00.
            if (printItem.mType == 2) {
                PrintItemList printList = printItem.mPrintItemList;
                PYGoodsItem goodsItem = goodsMap.get(printList.mSizeItem.goodsID);
                if (goodsItem != null && basicItem != null) {
                    OrderPrintListModel listModel = new OrderPrintListModel();
                    listModel.isUrgent = "0";
                    listModel.title = goodsItem.name_cn + "排版照";
                    listModel.number = printList.mNum;
                    listModel.imgUrlBig = "";
                    listModel.imgUrlSmall = "";
                    // 首版包含基础服务费
                    float priceGoods = Float.parseFloat(goodsItem.ppd);
                    int num = Integer.parseInt(printList.mNum);
                    float priceBasic = Float.parseFloat(basicItem.ppd);
                    float price = priceGoods * num + priceBasic;
                    listModel.priceType = "¥";
                    listModel.priceNum = String.format("%.2f", price);
                    listModel.goodsID = printList.mSizeItem.goodsID;
                    listModel.printNum = String.valueOf(printList.mSizeItem.num);
                    listModel.sizeWidth = printList.mSizeItem.width;
                    listModel.sizeHeight = printList.mSizeItem.height;

                    Map<String, Object> listMap = new HashMap<>(listModel.getMap());
                    productList.add(listMap);
                }
            }
        }

        // 加印列表
        for (PrintItem printItem : mDataList) {
            // Extra-print rows at 0 are left out, and the others cost ppd times count. Example:
            // ppd 15 at 2 editions gives 30.00.
            if (printItem.mType == 3) {
                PrintItemList printList = printItem.mPrintItemList;
                int num = Integer.parseInt(printList.mNum);
                if (num > 0) {
                    PYGoodsItem goodsItem = goodsMap.get(printList.mSizeItem.goodsID);
                    if (goodsItem != null) {
                        OrderPrintListModel listModel = new OrderPrintListModel();
                        listModel.isUrgent = "0";
                        listModel.title = goodsItem.name_cn + "排版照";
                        listModel.number = printList.mNum;
                        listModel.imgUrlBig = "";
                        listModel.imgUrlSmall = "";
                        float priceGoods = Float.parseFloat(goodsItem.ppd);
                        float price = priceGoods * num;
                        listModel.priceType = "¥";
                        listModel.priceNum = String.format("%.2f", price);
                        listModel.goodsID = printList.mSizeItem.goodsID;
                        listModel.printNum = String.valueOf(printList.mSizeItem.num);
                        listModel.sizeWidth = printList.mSizeItem.width;
                        listModel.sizeHeight = printList.mSizeItem.height;

                        Map<String, Object> listMap = new HashMap<>(listModel.getMap());
                        productList.add(listMap);
                    }
                }
            }
        }

        // 快递列表
        for (PrintItem printItem : mDataList) {
            // The courier row adds at most one entry, free or urgent according to mFreeFlag. Print
            // entries carry isUrgent "0" and courier entries "1".
            if (printItem.mType == 1) {
                PrintItemCourier printCourier = printItem.mPrintItemCourier;
                if (printCourier.mFreeFlag) {
                    if (freeItem != null) {
                        OrderPrintListModel listModel = new OrderPrintListModel();
                        listModel.isUrgent = "1";
                        listModel.goodsID = freeItem.goodsID;
                        listModel.title = freeItem.name_cn;
                        float price = Float.parseFloat(freeItem.ppd);
                        listModel.priceType = "¥";
                        listModel.priceNum = String.format("%.2f", price);

                        Map<String, Object> listMap = new HashMap<>(listModel.getMap());
                        productList.add(listMap);
                    }
                } else {
                    if (urgentItem != null) {
                        OrderPrintListModel listModel = new OrderPrintListModel();
                        listModel.isUrgent = "1";
                        listModel.goodsID = urgentItem.goodsID;
                        listModel.title = urgentItem.name_cn;
                        float price = Float.parseFloat(urgentItem.ppd);
                        listModel.priceType = "¥";
                        listModel.priceNum = String.format("%.2f", price);

                        Map<String, Object> listMap = new HashMap<>(listModel.getMap());
                        productList.add(listMap);
                    }
                }
            }
        }

        rootMap.put("data", productList);

        String orderData = DMGsonUtils.toJson(rootMap);

        Log.e("print", "placeOrder: json - " + orderData);
        return orderData;
    }

    private void uploadImage(String fileName, int flag, UploadPrintImageCallbackListener listener) {
        // Uploads one saved file to COS under mImgDir plus a generated name. The value passed back
        // as the URL is objPath itself, and it is null on any failure.
        String imageName = imageName(fileName, flag);

        String imgDir = COSManager.getInstance().mImgDir;
        String objPath = imgDir + imageName;
        String imgPath = DTUtils.imageReadFilePath(fileName);
        Log.e("print", "payAction: " + imgPath);
        // A signature is fetched or reused first. The upload then uses whatever mSign holds at
        // that moment.
        uploadImageSign(objPath, signed -> {
            if (signed) {
                COSManager.getInstance().uploadImage(this, mSign, objPath, imgPath, yesOrNo -> {
                    if (yesOrNo) {
                        listener.callback(true, objPath);
                    } else {
                        listener.callback(false, null);
                    }
                });
            } else {
                listener.callback(false, null);
            }
        });
    }

    private String imageName(String fileName, int flag) {
        // ts, v1 and v2 are added as numbers before the file name is appended. The string is then
        // MD5-hashed, lower-cased and given .jpg for flag 0 or .png otherwise. v1 and v2 each fall
        // in 100..998. Example: ts 1000, v1 150 and v2 200 give "1350.idPhoto_print_small_result"
        // before hashing.
        long ts = System.currentTimeMillis();
        Random r = new Random();
        int v1 = 100 + r.nextInt(899);
        int v2 = 100 + r.nextInt(899);
        String content = ts + v1 + v2 + fileName;
        String md5 = DMEncryptUtils.encryptMD5ToString(content);
        md5 = md5.toLowerCase();
        if (flag == 0) {
            md5 += ".jpg";
        } else {
            md5 += ".png";
        }

        return md5;
    }

    private void uploadImageSign(String objPath, UploadImageSignCallbackListener listener) {
        // Reuses the cached signature while it is non-empty and at most 5000 ms old; otherwise it
        // requests a new one for objPath. mSignTime stores the time taken before the request was
        // sent. Example: a signature fetched at t=0 is reused at t=4000 and refreshed at t=5001.
        long curTime = System.currentTimeMillis();
        if (mSign.equals("") || curTime > (mSignTime + 5000)) {
            ReqManager.getInstance().idUploadSign(objPath, (b, response) -> {
                if (b) {
                    mSignTime = curTime;
                    mSign = response.data;
                    listener.callback(true);
                } else {
                    listener.callback(false);
                }
            });
        } else {
            listener.callback(true);
        }
    }

    /**
     * Result of one upload: true with the object path, or false with null.
     */
    public interface UploadPrintImageCallbackListener {
        void callback(boolean yesOrNo, String url);
    }

    /**
     * Result of getting an upload signature: true once mSign holds a usable value.
     */
    public interface UploadImageSignCallbackListener {
        void callback(boolean yesOrNo);
    }

    // 根据列表拼接productID
    private String productIDStr() {
        // Produces comma-separated goodsID:count pairs in list order: the basic fee once, the
        // chosen courier once, the first edition with its count, and each extra size with a count
        // above 0. The first-edition row is always present, so the builder is never empty when the
        // last comma is cut. Example: basic B, free courier F, first edition S at 3, and extras A
        // at 0 and C at 2 give "B:1,F:1,S:3,C:2".
        StringBuilder sBuilder = new StringBuilder();

        HashMap<String, PYGoodsItem> goodsMap = ProjectManager.getInstance().mGoodsMap;

        // 基础费用
        String basicID = IDConfig.getInstance().mConfigData.goodsBasicID;
        PYGoodsItem basicItem = goodsMap.get(basicID);
        String freeID = IDConfig.getInstance().mConfigData.goodsFreeID;
        PYGoodsItem freeItem = goodsMap.get(freeID);
        String urgentID = IDConfig.getInstance().mConfigData.goodsUrgentID;
        PYGoodsItem urgentItem = goodsMap.get(urgentID);

        if (basicItem != null) {
            sBuilder.append(basicItem.goodsID).append(":1,");
        }

        for (PrintItem printItem : mDataList) {
            // 快递列表
            if (printItem.mType == 1) {
                PrintItemCourier printCourier = printItem.mPrintItemCourier;
                if (printCourier.mFreeFlag) {
                    if (freeItem != null) {
                        sBuilder.append(freeItem.goodsID).append(":1,");
                    }
                } else {
                    if (urgentItem != null) {
                        sBuilder.append(urgentItem.goodsID).append(":1,");
                    }
                }
            }
            // 首版列表
            if (printItem.mType == 2) {
                PrintItemList printList = printItem.mPrintItemList;
                int num = Integer.parseInt(printList.mNum);
                sBuilder.append(printList.mSizeItem.goodsID).append(":").append(num).append(",");
            }
            // 加印列表
            if (printItem.mType == 3) {
                PrintItemList printList = printItem.mPrintItemList;
                int num = Integer.parseInt(printList.mNum);
                if (num > 0) {
                    // 加印数量大于0才拼接goodsID
                    sBuilder.append(printList.mSizeItem.goodsID).append(":").append(num).append(",");
                }
            }
        }
        return sBuilder.substring(0, sBuilder.length() - 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the address row opens the editor. Its result returns to onActivityResult with code
        // 500.
        if (position == 0) {
            Intent intent = new Intent(this, EditAddressActivity.class);
            startActivityForResult(intent, 500);
        }
    }

    // 当前结果尺寸是否在给定的尺寸列表中
    private boolean findSizeItem(SizeItem sizeItem, List<SizeItem> sizeItems) {
        // Compares by name against the result size held by ImageManager and stops at the first
        // match. An empty list gives false.
        boolean flag = false;
        for (SizeItem item : sizeItems) {
            if (item.name.equals(ImageManager.getInstance().mResultSizeItem.name)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    // 计算价格
    private void calculatePrice() {
        // Rebuilds the three breakdown labels and the total from scratch on each call. The total
        // is the basic fee, plus the chosen courier, plus every edition ordered. The first-edition
        // label shows one edition plus the basic fee. The extra label counts every edition beyond
        // the first one of the result size.
        HashMap<String, PYGoodsItem> goodsMap = ProjectManager.getInstance().mGoodsMap;
        // 基础费用
        String basicID = IDConfig.getInstance().mConfigData.goodsBasicID;
        PYGoodsItem basicItem = goodsMap.get(basicID);
        // 快递费用
        String freeID = IDConfig.getInstance().mConfigData.goodsFreeID;
        PYGoodsItem freeItem = goodsMap.get(freeID);
        String urgentID = IDConfig.getInstance().mConfigData.goodsUrgentID;
        PYGoodsItem urgentItem = goodsMap.get(urgentID);

        // 本次订单总费用
        float total = 0.0f;
        // 真正加印的费用
        float price1 = 0.0f;

        // 加印数量
        int num = 0;

        if (basicItem != null) {
            // total += 基础服务费用
            float p = Float.parseFloat(basicItem.ppd);
            total += p;
        }

        // Example: basic 10, free courier 0, the first edition at ppd 20 with 3 editions, and one
        // extra size at ppd 15 with 2 editions. The total is 10+0+60+30 = 100.00, the first label
        // shows 30, and the extra label shows 70 for 4 editions: 2 surplus first editions plus 2
        // extras.
        for (PrintItem printItem : mDataList) {
            // 快递列表
            if (printItem.mType == 1) {
                PrintItemCourier printCourier = printItem.mPrintItemCourier;
                if (printCourier.mFreeFlag) {
                    if (freeItem != null) {
                        // total += 快递费用
                        float p = Float.parseFloat(freeItem.ppd);
                        total += p;
                        String text = String.format("快递: ¥ %.0f", p);
                        // The courier label is set only when the chosen goods exists; otherwise it
                        // keeps its earlier text.
                        mTextView2.setText(text);
                    }
                } else {
                    if (urgentItem != null) {
                        // total += 快递费用
                        float p = Float.parseFloat(urgentItem.ppd);
                        total += p;
                        String text = String.format("快递: ¥ %.0f", p);
                        mTextView2.setText(text);
                    }
                }
            }
            // 首版列表
            if (printItem.mType == 2) {
                PrintItemList printList = printItem.mPrintItemList;
                PYGoodsItem sizeItem = goodsMap.get(printList.mSizeItem.goodsID);
                if (sizeItem != null && basicItem != null) {
                    // total += (sizeItem * num)
                    float p = Float.parseFloat(sizeItem.ppd);
                    int v = Integer.parseInt(printList.mNum);
                    float p2 = p * v;
                    total += p2;
                    String text = String.format("首版: ¥ %.0f", (Float.parseFloat(sizeItem.ppd) + Float.parseFloat(basicItem.ppd)));
                    mTextView0.setText(text);
                    if (v > 1) {
                        // Surplus first editions count as extra prints. For 3 editions at ppd 20,
                        // 2 editions and 40 go to the extra totals.
                        num += (v-1);
                        price1 += (p2-p);
                    }
                }
            }
            // 加印列表
            if (printItem.mType == 3) {
                PrintItemList printList = printItem.mPrintItemList;
                int num0 = Integer.parseInt(printList.mNum);
                if (num0 > 0) {
                    // 数量加入计数
                    num += num0;
                    PYGoodsItem sizeItem = goodsMap.get(printList.mSizeItem.goodsID);
                    if (sizeItem != null) {
                        // total += (sizeItem * num)
                        float p = Float.parseFloat(sizeItem.ppd);
                        float p2 = p * num0;
                        total += p2;
                        price1 += p2;
                    }
                }
            }
        }

        // 加印
        String text = String.format("加印: ¥ %.0f(%d版)", price1, num);
        // The label amounts use %.0f, which rounds to whole units, while the total keeps two
        // decimals.
        mTextView1.setText(text);
        // 本次订单总费用
        text = String.format("¥ %.2f", total);
        mTextViewPrice.setText(text);

        // 根据环境使用中文或繁体
        if (DTUtils.isTraditionalChineseCharacters()) {
            // Conversion runs on the already formatted labels, which carry the Chinese prefixes.
            // The total label holds only the currency sign and digits, so it is not converted.
            String str = ChineseHelper.convertToTraditionalChinese(mTextView0.getText().toString());
            mTextView0.setText(str);
            str = ChineseHelper.convertToTraditionalChinese(mTextView1.getText().toString());
            mTextView1.setText(str);
            str = ChineseHelper.convertToTraditionalChinese(mTextView2.getText().toString());
            mTextView2.setText(str);
        }
    }
}
