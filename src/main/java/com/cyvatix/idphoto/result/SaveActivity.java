/*
 * Runs the checkout screen for a finished ID photo: a list holding the photo's own size plus any
 * compatible extra sizes, a running price, and a pay flow that ends by writing the photos to the
 * gallery. Steps cross worker threads and payment callbacks by posting codes to mHandler, which
 * chains them: an email-based user ID check, the pay-method sheet, a local order save on a worker
 * thread, remote order placement, the payment page started for request 1000, repeated status
 * checks, and finally image export. mDataList is read by the list, the price, the product ID
 * string and the saved order, so its ticks decide what is paid for and exported. mLocalOrderItem
 * and mOrderModel carry one order across these steps, so a status check relies on an order having
 * been placed and saved first.
 */
package com.cyvatix.idphoto.result;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.idphoto.util.DMAlertDialog;
import com.cyvatix.idphoto.util.DMAlertFillDialog;
import com.cyvatix.idphoto.util.DMImageUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYGoodsItem;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener so the back, done and pay buttons share one onClick, which
 * dispatches by view ID.
 */
public class SaveActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;
    private Button mBtnDone;

    /**
     * Rows of the list: index 0 is the result photo's own size (mType 0), followed by any extra
     * sizes (mType 1). The same list is handed to the adapter and read again by calculatePrice,
     * productIDStr and localOrderSave.
     */
    private List<SaveItem> mDataList;
    private SaveAdapter mSaveAdapter;

    private ListView mListView;

    private Button mBtnPay;
    private TextView mTextViewPrice;
    private TextView mTextView0;
    private TextView mTextView1;

    /**
     * Shown while an order is being placed; message 153 dismisses it. mCheckHUD covers the status
     * polling and mSaveHUD covers the gallery export.
     */
    private KProgressHUD mPlaceHUD;
    private KProgressHUD mCheckHUD;
    /**
     * Order returned by the pay service when placement succeeds; payCheck reads its orderID.
     */
    private PYPlaceOrderModel mOrderModel;
    /**
     * Number of status retries made so far for the current order; reset to 0 when an order is
     * placed and compared against 5 in payCheck.
     */
    private int mPayCheckIndex = 0;
    private KProgressHUD mSaveHUD;

    /**
     * Order record built by localOrderSave; later given the remote order ID, then marked paid
     * before export.
     */
    private OrderLocalItem mLocalOrderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        // initUI has to run first, because initData sets the adapter on mListView and
        // calculatePrice writes into the price text views.
        initUI();
        initData();
        initEvent();
        initAd();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.save_button_back);
        mBtnDone = findViewById(R.id.save_button_done);
        mListView = findViewById(R.id.save_list_view);
        mBtnPay = findViewById(R.id.save_button_pay);
        mTextViewPrice = findViewById(R.id.save_text_view_price);
        mTextView0 = findViewById(R.id.save_text_view0);
        mTextView1 = findViewById(R.id.save_text_view1);
    }

    private void initData() {
        // The size the result photo was made for; this method expects it to be set and its width
        // and height to parse as numbers.
        SizeItem item = ImageManager.getInstance().mResultSizeItem;

        List<SaveItem> list = new ArrayList<>();

        SaveItem saveItem = new SaveItem();
        saveItem.mType = 0;
        saveItem.mTitle = item.name;
        saveItem.mSubTitle = "(" + item.getSizeStr() + ")";
        saveItem.mImgIndex = 0;
        saveItem.mSizeItem = item;
        saveItem.mIsClick = true;
        list.add(saveItem);

        {
            // Extra sizes are offered only when the result size's name appears in either of the
            // two project size lists; otherwise the list holds just row 0.
            boolean hadFlag = false;
            List<SizeItem> sizeList = ProjectManager.getInstance().mSizeList0;
            for (SizeItem sizeItem : sizeList) {
                if (sizeItem.name.equals(item.name)) {
                    hadFlag = true;
                    break;
                }
            }
            sizeList = ProjectManager.getInstance().mSizeList1;
            for (SizeItem sizeItem : sizeList) {
                if (sizeItem.name.equals(item.name)) {
                    hadFlag = true;
                    break;
                }
            }

            if (hadFlag) {
                saveItem.mTipEnable = true;

                // Only sizes whose width/height ratio is at most the result's are added. Example:
                // a 35x45 result (about 0.78) admits a 22x32 size (about 0.69) but not a 33x33 one
                // (1.0). The export crops these sizes at full height and narrower width, which
                // stays inside the image when the image has the result's proportions.
                float ratio = Float.parseFloat(item.width) / Float.parseFloat(item.height);
                List<SaveItem> itemExtraList = new ArrayList<>();
                List<SizeItem> sizeList0 = ProjectManager.getInstance().mSizeList0;
                for (SizeItem sizeItem : sizeList0) {
                    // The result size itself and sizes flagged hasRightIcon are never offered as
                    // extras.
                    if (!sizeItem.name.equals(item.name) && !sizeItem.hasRightIcon) {
                        float ratio1 = Float.parseFloat(sizeItem.width) / Float.parseFloat(sizeItem.height);
                        if (ratio >= ratio1) {
                            SaveItem saveItem1 = new SaveItem();
                            saveItem1.mType = 1;
                            saveItem1.mTitle = sizeItem.name;
                            saveItem1.mSubTitle = "(" + sizeItem.getSizeStr() + ")";
                            // Extra rows start ticked only when the config's isSaveAll is exactly
                            // "1"; otherwise they start unticked.
                            saveItem1.mIsClick = IDConfig.getInstance().mConfigData.isSaveAll.equals("1");
                            saveItem1.mSizeItem = sizeItem;
                            saveItem1.mTipEnable = false;
                            itemExtraList.add(saveItem1);
                        }
                    }
                }

                // Position images mark the first (1), middle (2) and last (3) rows of the extra
                // run; with exactly one extra row its mImgIndex is not set here.
                if (itemExtraList.size() > 1) {
                    for (int i = 0; i < itemExtraList.size(); i++) {
                        SaveItem item1 = itemExtraList.get(i);
                        if (i == 0) {
                            item1.mImgIndex = 1;
                        } else if (i == itemExtraList.size() - 1) {
                            item1.mImgIndex = 3;
                        } else {
                            item1.mImgIndex = 2;
                        }
                    }
                }

                // Extras follow row 0, so index 0 stays the result size that the export treats
                // specially.
                list.addAll(itemExtraList);
            }
        }

        mDataList = list;

        mSaveAdapter = new SaveAdapter(this, 0, mDataList);
        mListView.setAdapter(mSaveAdapter);
        // Row taps from the adapter reach mSaveInterface, which toggles the row and reprices.
        mSaveAdapter.mSaveInterface = mSaveInterface;

        // Prices the default ticks so the labels are filled before the first tap.
        calculatePrice();
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mBtnPay.setOnClickListener(this);
    }

    /**
     * Flips the tapped row's tick, including row 0. Only ticked mType 1 rows change the price, but
     * every ticked row counts in productIDStr and goes into the saved order.
     */
    SaveAdapter.SaveInterface mSaveInterface = new SaveAdapter.SaveInterface() {
        @Override
        public void saveListClick(int position) {
            SaveItem saveItem = mDataList.get(position);
            saveItem.mIsClick = !saveItem.mIsClick;
            mSaveAdapter.notifyDataSetChanged();

            calculatePrice();
        }
    };

    /**
     * The first copy always costs the goods item's ppd; each ticked extra costs ppd, or ppd minus
     * the preferential item's ppd when that item exists. Example: ppd 10, two extras, preferential
     * ppd 3 gives extras 2*(10-3)=14 and total 24; without the preferential item, 20 and 30. If
     * goodsPayID has no entry in mGoodsMap, the labels keep their previous text.
     */
    private void calculatePrice() {
        String productID = IDConfig.getInstance().mConfigData.goodsPayID;
        PYGoodsItem goodsItem = ProjectManager.getInstance().mGoodsMap.get(productID);
        if (goodsItem != null) {
            float pricePy = Float.parseFloat(goodsItem.ppd);

            // Counts only mType 1 rows, so ticking or unticking row 0 never changes the price.
            int cCount = 0;
            for (SaveItem item : mDataList) {
                if (item.mType == 1 && item.mIsClick) {
                    cCount++;
                }
            }

            float cPrice = cCount * pricePy;

            PYGoodsItem goodsItemPreferential = ProjectManager.getInstance().mGoodsItemPreferential;
            if (goodsItemPreferential != null) {
                float pricePreferential = Float.parseFloat(goodsItemPreferential.ppd);
                cPrice = cCount * (pricePy - pricePreferential);
            }

            float total = pricePy + cPrice;

            String price = String.format("¥ %.2f", total);
            String price0 = String.format("首版: ¥ %.2f", pricePy);
            String price1 = String.format("再版: ¥ %.2f (%d版)", cPrice, cCount);

            mTextViewPrice.setText(price);
            mTextView0.setText(price0);
            mTextView1.setText(price1);

            // Only the two breakdown labels are converted; the total label holds just the currency
            // sign and digits.
            if (DTUtils.isTraditionalChineseCharacters()) {
                mTextView0.setText(ChineseHelper.convertToTraditionalChinese(mTextView0.getText().toString()));
                mTextView1.setText(ChineseHelper.convertToTraditionalChinese(mTextView1.getText().toString()));
            }
        }
    }

    /**
     * Places a banner at the top centre of save_ad_bg; both callbacks only log the outcome.
     */
    private void initAd() {
        RelativeLayout parentView = findViewById(R.id.save_ad_bg);

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        DMAdvertiseManager.sharedInstance().presentBannerAd("save_banner", this, parentView, adParams, -1, -1, 2, new DMAdDefine.AdvertiseListener() {
            @Override
            public void successBlock(DMAdUnit adUnit) {
                Log.i("DMAdvertisement", "successBlock: banner 01 yes");
            }

            @Override
            public void failureBlock(String error) {
                Log.i("DMAdvertisement", "failureBlock: 01 - " + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.save_button_back) {
            backAction();
        } else if (viewId == R.id.save_button_pay) {
            payAction();
        } else if (viewId == R.id.save_button_done) {
            doneAction();
        }
    }

    private void backAction() {
        finish();
    }

    /**
     * Asks before leaving for the main screen; the negative button just closes the dialog.
     */
    private void doneAction() {
        Log.d("action", "done");
        new DMAlertDialog(SaveActivity.this).builder()
                .setTitle(getString(R.string.id_go_main_title))
                .setMsg(getString(R.string.id_go_main_desc))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.id_cancle), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton(getString(R.string.id_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goMain();
                    }
                }).show();
    }

    /**
     * NEW_TASK with CLEAR_TASK drops the current task's activities so the main screen starts
     * alone; if starting it throws, this screen just closes.
     */
    private void goMain() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * A user with mUserIDType 0 and mTempUserIDFlag 0 has to be tied to an email first: the cached
     * one when it is not empty, else one typed into a dialog. Any other user goes straight to the
     * pay sheet through message 39319.
     */
    private void payAction() {
        UserIDManager userIDManager = UserIDManager.getInstance();
        if (userIDManager.mUserIDType == 0) {
            if (userIDManager.mTempUserIDFlag == 0) {
                String email = UserIDManager.getInstance().getEmailCacheInfo();
                if (email.equals("")) {
                    new DMAlertFillDialog(this).builder()
                            .setTitle(getString(R.string.id_fill_email_title))
                            .setDesc(getString(R.string.id_fill_email_desc))
                            .setEditTextFillHint(getString(R.string.id_fill_email_tip))
                            .setEditTextFillText("")
                            .setCancelable(false)
                            .setCancleButton(getString(R.string.id_cancle), new DMAlertFillDialog.DialogClickButtonListener() {
                                @Override
                                public void callback(View v, String inputStr) {
                                }
                            })
                            .setDoneButton(getString(R.string.id_done), new DMAlertFillDialog.DialogClickButtonListener() {
                                @Override
                                public void callback(View v, String inputStr) {
                                    // An invalid address shows a toast and returns without calling
                                    // emailUserID.
                                    boolean b = DTUtils.checkEmailString(inputStr);
                                    if (!b) {
                                        Toast.makeText(SaveActivity.this, getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    emailUserID(inputStr);
                                }
                            }).show();
                } else {
                    emailUserID(email);
                }
            } else {
                mHandler.sendEmptyMessage(39319);
            }
        } else {
            mHandler.sendEmptyMessage(39319);
        }
    }

    /**
     * On success, stores the returned ID, sets mTempUserIDFlag to 1 so later payAction calls skip
     * the email step, caches the email and opens the pay sheet; on failure only the network toast
     * appears. Both paths post to mHandler, so the follow-up runs on the main thread whatever
     * thread the callback arrives on.
     */
    private void emailUserID(String email) {
        UserIDManager instance = UserIDManager.getInstance();
        instance.emailUserID(email, new UserIDManager.EmailUserIDInterface() {
            @Override
            public void callback(boolean isOK, String userID) {
                if (isOK) {
                    UserIDManager.getInstance().mTempUserIDFlag = 1;
                    UserIDManager.getInstance().mTempUserID = userID;
                    UserIDManager.getInstance().setEmailInfo(email);
                    mHandler.sendEmptyMessage(39319);
                } else {
                    mHandler.sendEmptyMessage(256);
                }
            }
        });
    }

    /**
     * Both sheets offer the same two methods; whether WeChat is installed only decides which comes
     * first, and each listener maps its positions to match. Positions other than 0 and 1 do
     * nothing here.
     */
    private void choosePayMethod() {
        boolean installedWX = DTUtils.checkWeChatInstalled();
        if (installedWX) {
            new AlertView.Builder().setContext(this)
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)})
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                payWXAction();
                            } else if (position == 1) {
                                payAliAction();
                            }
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
                    .setOthers(new String[]{ getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)})
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                payAliAction();
                            } else if (position == 1) {
                                payWXAction();
                            }
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * Re-checks that WeChat is installed, shows the placing HUD, then saves the local order on a
     * worker thread with pay type 2. On success it posts type "1001" and productIDStr as message
     * 39320; a failed save or an exception posts 153 and 256, which dismiss the HUD and show the
     * network toast.
     */
    private void payWXAction() {
        Log.d("pay", "wx");
        boolean installedWX = DTUtils.checkWeChatInstalled();
        if (!installedWX) {
            Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
            return;
        }
        mPlaceHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f);
        mPlaceHUD.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Writing three bitmaps to storage happens here on the worker thread; all UI
                    // work is left to mHandler.
                    boolean isSave = localOrderSave(2);
                    if(isSave) {
                        Log.i("save", "payAction: save yes");
                        HashMap<String, String> map = new HashMap<>();
                        map.put("type", "1001");
                        map.put("productID", productIDStr());

                        Message message = new Message();
                        message.what = 39320;
                        message.obj = map;
                        mHandler.sendMessage(message);
                    } else {
                        Log.i("save", "payAction: save no");
                        mHandler.sendEmptyMessage(153);
                        mHandler.sendEmptyMessage(256);
                    }
                } catch (Exception e) {
                    Log.i("save", "payAction: save no ex");
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(153);
                    mHandler.sendEmptyMessage(256);
                }
            }
        }).start();
    }

    /**
     * Same flow as payWXAction for Alipay, using pay type 3 and type "1002".
     */
    private void payAliAction() {
        Log.d("pay", "ali");
        boolean installedAli = DTUtils.checkAliPayInstalled();
        if (!installedAli) {
            Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
            return;
        }
        mPlaceHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f);
        mPlaceHUD.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isSave = localOrderSave(3);
                    if(isSave) {
                        Log.i("save", "payAction: save yes");
                        HashMap<String, String> map = new HashMap<>();
                        map.put("type", "1002");
                        map.put("productID", productIDStr());

                        Message message = new Message();
                        message.what = 39320;
                        message.obj = map;
                        mHandler.sendMessage(message);
                    } else {
                        Log.i("save", "payAction: save no");
                        mHandler.sendEmptyMessage(153);
                        mHandler.sendEmptyMessage(256);
                    }
                } catch (Exception e) {
                    Log.i("save", "payAction: save no ex");
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(153);
                    mHandler.sendEmptyMessage(256);
                }
            }
        }).start();
    }

    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * creates the activity, so every case below runs on the main thread, even when posted from
     * worker threads or service callbacks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 153:
                    // Dismisses the placing HUD that payWXAction or payAliAction created.
                    mPlaceHUD.dismiss();
                    break;
                case 256:
                    Toast.makeText(SaveActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    break;
                case 291:
                    // One status query; the first comes from onActivityResult and later ones are
                    // re-posted by payCheck after 3000 ms.
                    payCheck();
                    break;
                case 1110:
                    // The order is marked paid and stored before the export starts, so the record
                    // shows paid even if the export later fails.
                    mLocalOrderItem.setMPay(true);
                    LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);

                    mCheckHUD.dismiss();

                    mSaveHUD = KProgressHUD.create(SaveActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.id_order_save_tip))
                            .setDimAmount(0.5f);
                    mSaveHUD.show();

                    // Export runs on its own thread; it posts 39317 when every write succeeded and
                    // 39316 otherwise, both of which dismiss mSaveHUD.
                    new Thread(() -> {
                        try {
                            OrderLocalItem localOrderItem = mLocalOrderItem;
                            // Reads the PNG saved under mImgName by localOrderSave; a null result
                            // skips the export and reports failure.
                            Bitmap bitmap = DTUtils.imageRead(localOrderItem.getMImgName());
                            if (bitmap != null) {
                                boolean isOK = true;
                                // For each ticked size i, two gallery images are written: the
                                // single photo (the whole bitmap for i 0, a centre crop for the
                                // others) and a print layout sheet. A failed write only clears
                                // isOK, so the loop still tries the remaining images.
                                for (int i = 0; i < localOrderItem.getMWidthArr().size(); i++) {
                                    String widthStr = localOrderItem.getMWidthArr().get(i);
                                    String heightStr = localOrderItem.getMHeightArr().get(i);
                                    int widthMM = Integer.parseInt(widthStr);
                                    int heightMM = Integer.parseInt(heightStr);
                                    if (i == 0) {
                                        boolean b = DTUtils.saveImagePngToGallery(bitmap);
                                        if (!b) {
                                            isOK = false;
                                        }
                                    } else {
                                        int h = bitmap.getHeight();
                                        // The crop keeps full height and scales the width to the
                                        // size's proportion. Example: height 600 for a 22x32 mm
                                        // size gives w=(600/32)*22=412 after truncating 412.5;
                                        // with a bitmap width of 450, x=(450-412)/2=19.
                                        int w = (int) ((1.0 * h / heightMM) * widthMM);
                                        int x = (bitmap.getWidth() - w) / 2;
                                        Bitmap clip = DMImageUtils.clip(bitmap, x, 0, w, h);
                                        boolean b = DTUtils.saveImagePngToGallery(clip);
                                        clip.recycle();
                                        if (!b) {
                                            isOK = false;
                                        }
                                    }

                                    // Colour flag 0 is passed to the print layout as whiteFlag
                                    // true; any other value gives false.
                                    boolean whiteFlag = localOrderItem.getMColorFlag() == 0;
                                    Bitmap printBitmap = DTUtils.processPrintImage(
                                            bitmap, widthMM, heightMM,
                                            localOrderItem.getMPrintWidth(),
                                            localOrderItem.getMPrintHeight(),
                                            whiteFlag);
                                    boolean b = DTUtils.saveImagePngToGallery(printBitmap);
                                    printBitmap.recycle();
                                    if (!b) {
                                        isOK = false;
                                    }
                                }

                                if (isOK) {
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
                    break;
                case 1929:
                    // Reached after the status queries run out without a paid status; only an
                    // informational dialog follows.
                    mCheckHUD.dismiss();

                    new DMAlertDialog(SaveActivity.this).builder()
                            .setTitle(getString(R.string.id_pay_failure_title))
                            .setMsg(getString(R.string.id_pay_failure_desc1))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.id_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                    break;
                case 39317:
                    mSaveHUD.dismiss();

                    new DMAlertDialog(SaveActivity.this).builder()
                            .setTitle(getString(R.string.id_go_main_title))
                            .setMsg(getString(R.string.id_go_main_save_desc))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.id_cancle), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .setPositiveButton(getString(R.string.id_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goMain();
                                }
                            }).show();
                    break;
                case 39316:
                    mSaveHUD.dismiss();

                    new DMAlertDialog(SaveActivity.this).builder()
                            .setTitle(getString(R.string.id_pay_save_fail_title))
                            .setMsg(getString(R.string.id_pay_save_fail_desc))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.id_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                    break;
                case 39319:
                    // Routed through the handler so callers on other threads, such as the email
                    // callback, open the sheet on the main thread.
                    choosePayMethod();
                    break;
                case 39320: {
                    // The worker thread's map carries the pay type and product ID; "1001" becomes
                    // nType 0 and any other type becomes 1, the values pyPlaceOrder and
                    // loadRequest take.
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String type = map.get("type");
                    String productID = map.get("productID");
                    if (type != null && productID != null) {
                        int nType = 0;
                        if (type.equals("1001")) {
                            nType = 0;
                        } else {
                            nType = 1;
                        }
                        int finalNType = nType;
                        // On success, the poll counter is reset, the remote order ID is stored in
                        // the local record, and the model is re-posted as 39321 so loadRequest
                        // runs on the main thread. On failure, 153 and 256 dismiss the HUD and
                        // show the network toast.
                        PYManager.getInstance().pyPlaceOrder(nType, productID, (b, pyPlaceOrderModel) -> {
                            if (b) {
                                mOrderModel = pyPlaceOrderModel;
                                mPayCheckIndex = 0;

                                mLocalOrderItem.setMOrderID(pyPlaceOrderModel.orderID);
                                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);

                                HashMap<String, Object> map1 = new HashMap<>();
                                map1.put("model", pyPlaceOrderModel);
                                if (finalNType == 0) {
                                    map1.put("type", "1001");
                                } else {
                                    map1.put("type", "1002");
                                }

                                Message message = new Message();
                                message.what = 39321;
                                message.obj = map1;
                                mHandler.sendMessage(message);
                            } else {
                                mHandler.sendEmptyMessage(153);
                                mHandler.sendEmptyMessage(256);
                            }
                        });
                    }
                    break;
                }
                case 39321: {
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    PYPlaceOrderModel model = (PYPlaceOrderModel) map.get("model");
                    String type = (String) map.get("type");
                    // A missing type ends the flow with the same dismiss-and-toast pair as other
                    // failures.
                    if (type != null) {
                        int nType = 0;
                        if (type.equals("1001")) {
                            nType = 0;
                        } else {
                            nType = 1;
                        }
                        loadRequest(model, nType);
                    } else {
                        mHandler.sendEmptyMessage(153);
                        mHandler.sendEmptyMessage(256);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Opens the order's jumpurl with request code 1000, the code onActivityResult checks for. The
     * callback always dismisses the placing HUD and adds the network toast only when b is false.
     */
    private void loadRequest(PYPlaceOrderModel model, int payType) {
        try {
            PYManager.getInstance().pyLoadRequest(SaveActivity.this, 1000, payType, model.jumpurl, b -> {
                mHandler.sendEmptyMessage(153);
                if (!b) {
                    mHandler.sendEmptyMessage(256);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(153);
            mHandler.sendEmptyMessage(256);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return with code 1000, whatever resultCode, starts the polling; whether the order
        // was paid comes only from the status query.
        if (requestCode == 1000) {
            mCheckHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.id_pay_check))
                    .setDimAmount(0.5f);
            mCheckHUD.show();
            mHandler.sendEmptyMessage(291);
        }
    }

    /**
     * Queries the order by mOrderModel.orderID; status 2 posts 1110 to export. Any other status or
     * a failed query retries after 3000 ms while mPayCheckIndex is below 5, so at most six queries
     * run (one plus five retries, with about 15 s of delay in all) before 1929 reports failure.
     */
    private void payCheck() {
        PYManager.getInstance().pyQueryOrderDetailCBuy(mOrderModel.orderID + "", false, (b, pyOrderDetailModel) -> {
            if (b) {
                Log.d("pyQueryOrderDetailCBuy", "YES");
                if (pyOrderDetailModel.status == 2) {
                    Log.d("pyQueryOrderDetailCBuy", "已支付");
                    mHandler.sendEmptyMessage(1110);
                } else {
                    Log.d("pyQueryOrderDetailCBuy", "未支付");
                    if (mPayCheckIndex < 5) {
                        mPayCheckIndex = mPayCheckIndex + 1;
                        mHandler.sendEmptyMessageDelayed(291, 3000);
                    } else {
                        mHandler.sendEmptyMessage(1929);
                    }
                }
            } else {
                Log.d("pyQueryOrderDetailCBuy", "NO");
                if (mPayCheckIndex < 5) {
                    mPayCheckIndex = mPayCheckIndex + 1;
                    mHandler.sendEmptyMessageDelayed(291, 3000);
                } else {
                    mHandler.sendEmptyMessage(1929);
                }
            }
        });
    }

    /**
     * Appends the count of ticked rows, row 0 included, to goodsPayID: with three rows ticked the
     * result is goodsPayID followed by ":3".
     */
    private String productIDStr() {
        String productID = IDConfig.getInstance().mConfigData.goodsPayID;
        int appendNum = 0;
        for (SaveItem item : mDataList) {
            if (item.mIsClick) {
                appendNum++;
            }
        }
        return productID + ":" + appendNum;
    }

    /**
     * Called on a worker thread. Builds an order record from the ticked rows and saves three
     * bitmaps under names sharing one timestamp. Only when all three saves succeed is the order
     * registered and mLocalOrderItem pointed at it; otherwise false is returned and
     * mLocalOrderItem is left as it was.
     */
    private boolean localOrderSave(int payType) {
        ImageManager instance = ImageManager.getInstance();

        OrderLocalItem localItem = new OrderLocalItem();
        localItem.initData();

        localItem.setMPayType(payType);
        // The colour flag stored here becomes whiteFlag in the export.
        localItem.setMColorFlag(instance.mResultColor);

        for (SaveItem item : mDataList) {
            if (item.mIsClick) {
                localItem.getMGoodsNameArr().add(item.mTitle);
                localItem.getMWidthArr().add(item.mSizeItem.width);
                localItem.getMHeightArr().add(item.mSizeItem.height);
                // Each ticked row adds one name, width and height entry but two title and info
                // pairs (single photo, then layout), so the title and info lists end up twice as
                // long as the width list.
                localItem.getMTitleArr().add(item.mTitle + "单张照");
                localItem.getMInfoArr().add("(" + item.mSizeItem.width + "x" + item.mSizeItem.height + "mm)");
                localItem.getMTitleArr().add(item.mTitle + "排版照");
                localItem.getMInfoArr().add("(每版" + item.mSizeItem.num + "张)");
            }
        }

        String time = String.valueOf(System.currentTimeMillis());
        // The three names share the same millisecond time, tying the files to one order; the first
        // becomes mImgName, which the export reads back.
        String imgName0 = ".idPhoto_0_" + time;
        boolean isOK0 = DTUtils.imageSave(imgName0, instance.mBitmapResult, Bitmap.CompressFormat.PNG);

        String imgName1 = ".idPhoto_1_" + time;
        boolean isOK1 = DTUtils.imageSave(imgName1, instance.mBitmapCamera, Bitmap.CompressFormat.JPEG);

        String imgName2 = ".idPhoto_2_" + time;
        boolean isOK2 = DTUtils.imageSave(imgName2, instance.mBitmapEdit, Bitmap.CompressFormat.PNG);

        // All three saves must succeed before the names are recorded, so a registered order never
        // points at a file that failed to save.
        if (isOK0 && isOK1 && isOK2) {
            localItem.setMImgName(imgName0);
            localItem.setMImgNameJpg(imgName1);
            localItem.setMImgNamePng(imgName2);
            LocalOrderUtil.getInstance().addLocalOrder(localItem);

            mLocalOrderItem = localItem;
            return true;
        } else {
            return false;
        }
    }

}
