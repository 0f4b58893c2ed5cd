/*
 * Shows the finished ID photo and its print-sheet layout, and lets the user leave, print, save for
 * free, pay to save, or earn a free save by leaving a market review. onCreate runs initUI,
 * initData, initEvent and initAd in that order. initData copies the result bitmap from the
 * ImageManager singleton and builds the print sheet from it. The save button branches on the
 * stored "getApp" value into an immediate local save, a SaveActivity screen, or a paid flow: get
 * an email-based user ID, place an order through PYManager, open the payment request, then poll
 * the order status. Background threads and SDK callbacks post numeric codes to mHandler, which
 * does the view and dialog work. mLocalOrderItem, mOrderModel and mPayCheckIndex are shared by
 * these steps.
 */
package com.cyvatix.idphoto.result;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.idphoto.util.DMAlertDialog;
import com.cyvatix.idphoto.util.DMAlertFillDialog;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.HashMap;
import java.util.Objects;

/**
 * One OnClickListener serves all five buttons registered in initEvent; onClick tells them apart by
 * view ID.
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;
    private Button mBtnDone;

    /**
     * Immutable ARGB_8888 copy of ImageManager's result bitmap; it is shown in the small preview
     * and is the source for the print sheet.
     */
    private Bitmap mBitmapResult;
    /**
     * Set only in the order-placed callbacks; payCheck reads its orderID, so status polling
     * assumes an order has already been placed.
     */
    private PYPlaceOrderModel mOrderModel;
    /**
     * Order record from the last successful localOrderSave; it stays null until one succeeds, and
     * doneAction uses that null to warn before leaving.
     */
    private OrderLocalItem mLocalOrderItem;

    private ImageView mImageViewSmall;
    private ImageView mImageViewPrint;
    private Button mBtnSave;
    private Button mBtnPrint;
    private RelativeLayout mBtnGoodBG;
    private Button mBtnGood;
    private RelativeLayout mBGBtnPay;
    private RelativeLayout mBGSaveTip;
    private TextView mTextViewSave;
    private TextView mTextViewPrint0;
    private TextView mTextViewPrint1;

    /**
     * mPlaceHUD is not used in this class; mCheckHUD is created in onActivityResult and dismissed
     * by the 1110 or 1929 branch; mSaveHUD is created by the 768 branch and dismissed by 152.
     */
    private KProgressHUD mPlaceHUD;
    private KProgressHUD mCheckHUD;
    private KProgressHUD mSaveHUD;

    /**
     * Reset to 0 whenever an order is placed; payCheck retries while it is below 5, so one order
     * gets up to 6 queries with five 3000 ms waits, about 15 s, before the failure dialog.
     */
    private int mPayCheckIndex = 0;
    /**
     * Time in ms when goodAction opened the market; 0 means it was never opened in this activity
     * instance.
     */
    private long mGoodMills = 0;
    /**
     * A return from the market counts as a review only if more than 25000 ms have passed since
     * mGoodMills.
     */
    public static final long mGoodTime = 25*1000;

    /**
     * Created on the main thread with no looper argument, so it runs there; each msg.what value
     * selects one step of the save or pay flow.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replaces both the review button area and the pay button area with the save-success
            // tip.
            if (msg.what == 1092) {
                // 显示保存成功提示
                mBtnGoodBG.setVisibility(View.INVISIBLE);
                mBGBtnPay.setVisibility(View.INVISIBLE);
                mBGSaveTip.setVisibility(View.VISIBLE);
            } else {
                // Free save: msg.obj carries a String tag, where "save" comes from saveAction and
                // "good" also records the free-review flag through 769.
                if (msg.what == 768) {
                    mSaveHUD = KProgressHUD.create(ResultActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.id_order_save_tip))
                            .setDimAmount(0.5f);
                    // The HUD is shown on the main thread before the worker starts; every outcome
                    // of the worker, including exceptions, sends 152 to dismiss it.
                    mSaveHUD.show();
                    // Read before the thread starts, because the Message is recycled once
                    // handleMessage returns.
                    String type = (String) msg.obj;
                    new Thread(() -> {
                        try {
                            // Pay type 0 is used for saves that involve no payment, here and in
                            // the review branch of onActivityResult.
                            boolean saved = localOrderSave(0);
                            if (saved) {
                                // No server order exists on this path, so the current time in ms
                                // becomes the order ID.
                                long currMills = System.currentTimeMillis();
                                mLocalOrderItem.setMOrderID(String.valueOf(currMills));
                                mLocalOrderItem.setMPay(true);
                                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                                // Writes the single photo as PNG and the print sheet as JPEG to
                                // the gallery; both come from ImageManager, not from this
                                // activity's copy.
                                DTUtils.saveImagePngToGallery(ImageManager.getInstance().mBitmapResult);
                                DTUtils.saveImageJpgToGallery(ImageManager.getInstance().mBitmapPrint);

                                // msg.obj must be a non-null String or this throws inside the
                                // worker and ends in the failure branch.
                                if (type.equals("good")) {
                                    mHandler.sendEmptyMessage(769);
                                }

                                // 152 is queued before 1092, and the handler processes them in
                                // send order, so the HUD is dismissed before the tip appears.
                                mHandler.sendEmptyMessage(152);
                                mHandler.sendEmptyMessage(1092);
                            } else {
                                // On a failed save the HUD is dismissed and the shared
                                // network-failure toast is shown.
                                mHandler.sendEmptyMessage(152);
                                mHandler.sendEmptyMessage(39320);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(152);
                            mHandler.sendEmptyMessage(39320);
                        }
                    }).start();
                } else if (msg.what == 152) {
                    mSaveHUD.dismiss();
                } else if (msg.what == 39319) {
                    // 选择支付方式
                    choosePayMethod();
                } else if (msg.what == 39321) {
                    // Payload built by payWXAction or payAliAction: "type" is "1001" for the
                    // WeChat path or "1002" for the Alipay path, and "jumpurl" comes from the
                    // placed order.
                    HashMap<String, String> param = (HashMap<String, String>) msg.obj;
                    String type = param.get("type");
                    String jumpurl = param.get("jumpurl");
                    if (type != null) {
                        // "1001" maps to 0 and any other non-null type to 1; request code 1000 is
                        // what onActivityResult matches to start status polling, and a false
                        // callback shows the failure toast.
                        int nType = type.equals("1001") ? 0 : 1;
                        PYManager.getInstance().pyLoadRequest(ResultActivity.this, 1000, nType,
                                jumpurl, b -> {
                                    if (!b) {
                                        mHandler.sendEmptyMessage(39320);
                                    }
                                });
                    } else {
                        mHandler.sendEmptyMessage(39320);
                    }
                } else if (msg.what == 39320) {
                    // Shared failure toast for the save, registration, order placement and
                    // payment-load steps.
                    Toast.makeText(ResultActivity.this, getString(R.string.id_network_failure),
                            Toast.LENGTH_SHORT).show();
                } else if (msg.what == 291) {
                    // One status query; the first comes from onActivityResult and later ones from
                    // payCheck's own delayed retries.
                    payCheck();
                } else if (msg.what == 1110) {
                    Log.d("result", "已支付");
                    // Payment confirmed: marks the stored order paid, persists it, then copies
                    // both images to the gallery.
                    mLocalOrderItem.setMPay(true);
                    LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                    DTUtils.saveImagePngToGallery(ImageManager.getInstance().mBitmapResult);
                    DTUtils.saveImageJpgToGallery(ImageManager.getInstance().mBitmapPrint);

                    mCheckHUD.dismiss();
                    Toast.makeText(ResultActivity.this, getString(R.string.id_pay_success),
                            Toast.LENGTH_SHORT).show();
                    // 延迟2秒显示保存成功提示
                    mHandler.sendEmptyMessageDelayed(1092, 2000);
                } else if (msg.what == 1929) {
                    Log.d("result", "未支付");
                    // Reached only after the retry limit; the dialog's OK button only closes it.
                    mCheckHUD.dismiss();
                    new DMAlertDialog(ResultActivity.this).builder()
                            .setTitle(getString(R.string.id_pay_failure_title))
                            .setMsg(getString(R.string.id_pay_failure_desc1))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.id_ok), view -> {
                            })
                            .show();
                } else if (msg.what == 769) {
                    // Persists the review credit; initUI reads this flag the next time the
                    // activity is created and keeps the review button hidden. apply writes
                    // asynchronously.
                    SharedPreferences sharedPreferences = getSharedPreferences("freeGood", 0);
                    SharedPreferences.Editor goodInfoEdit = sharedPreferences.edit();
                    goodInfoEdit.putBoolean("freeGood", true);
                    goodInfoEdit.apply();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // initUI must run first, because initData puts bitmaps into the views it looks up.
        initUI();
        // initData may call finish(), but finish does not return early, so initEvent and initAd
        // still run.
        initData();
        initEvent();
        initAd();
    }

    private void initUI() {
        // The light-status-bar flag and setStatusBarColor need API 23 or higher; with false the
        // bar keeps light icons on a fixed color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setLightStatusBar(getWindow(), false);
        }
        // requireNonNull throws if the theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        mBtnBack = findViewById(R.id.result_back);
        mBtnDone = findViewById(R.id.result_done);

        mImageViewSmall = findViewById(R.id.result_image_view_small);
        mImageViewPrint = findViewById(R.id.result_image_view_Print);
        mBtnSave = findViewById(R.id.result_btn_save);
        mBtnPrint = findViewById(R.id.result_btn_print);
        mBtnGoodBG = findViewById(R.id.result_good_bg);
        mBtnGood = findViewById(R.id.result_good_button);
        // A missing "getApp" value reads as 3; the review button is visible only for stored values
        // 2 or 4, and only until the freeGood flag has been recorded.
        SharedPreferences preferences = getSharedPreferences("getApp", 0);
        int appStore = preferences.getInt("getApp", 3);
        if (appStore == 2 || appStore == 4) {
            SharedPreferences sharedPreferences = getSharedPreferences("freeGood", 0);
            boolean freeGood = sharedPreferences.getBoolean("freeGood", false);
            if (!freeGood) {
                mBtnGoodBG.setVisibility(View.VISIBLE);
            } else {
                mBtnGoodBG.setVisibility(View.INVISIBLE);
            }
        } else {
            mBtnGoodBG.setVisibility(View.INVISIBLE);
        }
        mBGBtnPay = findViewById(R.id.result_btn_save_bg);
        mBGSaveTip = findViewById(R.id.result_tip_save_success);
        mTextViewSave = findViewById(R.id.result_text_view_save);
        // The three tip texts come from IDConfig and are converted to traditional characters after
        // being set, when DTUtils reports that script.
        mTextViewSave.setText(IDConfig.getInstance().mConfigData.printTip0);
        mTextViewPrint0 = findViewById(R.id.result_text_view_print0);
        mTextViewPrint0.setText(IDConfig.getInstance().mConfigData.printTip1);
        mTextViewPrint1 = findViewById(R.id.result_text_view_print1);
        mTextViewPrint1.setText(IDConfig.getInstance().mConfigData.printTip2);
        if (DTUtils.isTraditionalChineseCharacters()) {
            mTextViewSave.setText(ChineseHelper.convertToTraditionalChinese(mTextViewSave.getText().toString()));
            mTextViewPrint0.setText(ChineseHelper.convertToTraditionalChinese(mTextViewPrint0.getText().toString()));
            mTextViewPrint1.setText(ChineseHelper.convertToTraditionalChinese(mTextViewPrint1.getText().toString()));
        }
    }

    private void initData() {
        ImageManager imgManager = ImageManager.getInstance();
        SizeItem sizeItem = imgManager.mResultSizeItem;

        // Yields null when ImageManager holds no result, which the check below handles.
        mBitmapResult = imgManager.mBitmapResult == null ? null : imgManager.mBitmapResult.copy(Bitmap.Config.ARGB_8888, false);
        // A missing bitmap or size item closes the screen with a toast, and processPrintImage is
        // skipped because it parses the size item's numbers.
        if (mBitmapResult == null || sizeItem == null) {
            Toast.makeText(ResultActivity.this, getString(R.string.id_image_deal_failure),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mImageViewSmall.setImageBitmap(mBitmapResult);
            // Also stores the sheet in ImageManager.mBitmapPrint, which every later gallery save
            // reads.
            processPrintImage();
        }
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        mBtnPrint.setOnClickListener(this);
        mBtnGood.setOnClickListener(this);
    }

    private void initAd() {
        // The banner is placed at the top of result_ad_bg and centered horizontally; both
        // callbacks only log the outcome.
        RelativeLayout adBg = findViewById(R.id.result_ad_bg);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        DMAdvertiseManager.sharedInstance().presentBannerAd("result_banner", ResultActivity.this, adBg, adParams, -1, -1, 2, new DMAdDefine.AdvertiseListener() {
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

    /**
     * With bDark true, only the light-status-bar flag is set; with false, the flag is cleared, and
     * the window must draw system bar backgrounds for setStatusBarColor to take effect.
     */
    private void setLightStatusBar(Window window, boolean bDark) {
        View decorView = window.getDecorView();
        int ui = decorView.getSystemUiVisibility();
        if (bDark) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ff7074"));
        }
        decorView.setSystemUiVisibility(ui);
    }

    @Override
    public void onClick(View v) {
        // Views whose IDs are not listed here are ignored.
        int vID = v.getId();
        if (vID == R.id.result_back) {
            backAction();
        } else if (vID == R.id.result_done){
            doneAction();
        } else if (vID == R.id.result_btn_save) {
            saveAction();
        } else if (vID == R.id.result_btn_print) {
            printAction();
        } else if (vID == R.id.result_good_button) {
            goodAction();
        }
    }

    private void backAction() {
        Log.d("action", "back");
        finish();
    }

    private void doneAction() {
        Log.d("action", "done");
        // Null means no local order was saved from this screen, so the user confirms before
        // leaving; OK goes to the main screen and cancel does nothing.
        if (mLocalOrderItem == null) {
            new DMAlertDialog(this).builder()
                    .setTitle(getString(R.string.id_no_save_title))
                    .setMsg(getString(R.string.id_no_save_desc))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.id_cancle), v -> {})
                    .setPositiveButton(getString(R.string.id_ok), v -> {
                        goMain();
                    })
                    .show();
        } else {
            goMain();
        }
    }

    private void goMain() {
        Log.d("action", "done");
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the current back stack so MainActivity
            // starts as the root of a fresh task; if starting it throws, this screen just closes.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
            finish();
        }
    }

    private void goodAction() {
        Log.d("action", "good");
        // Taken before launching the market so onActivityResult can measure how long the user
        // stayed away.
        mGoodMills = System.currentTimeMillis();
        if (DTUtils.checkMarketInstalled()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, DTUtils.marketUri());
            // Request code 2000 routes the return to the review branch of onActivityResult.
            startActivityForResult(intent, 2000);
        } else {
            Toast.makeText(this, getString(R.string.id_unable_open_app_market),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void printAction() {
        Log.d("action", "print");
        // Starts PrintActivity with no extras; this activity stays on the back stack.
        Intent intent = new Intent(this, PrintActivity.class);
        startActivity(intent);
    }

    private void saveAction() {
        Log.d("action", "save");
        // Stored value 1 saves immediately through the 768 message tagged "save"; 2 or 3, which
        // includes the unset default, opens SaveActivity; any other value runs the paid flow,
        // which first needs a user ID.
        SharedPreferences preferences = getSharedPreferences("getApp", 0);
        int appStore = preferences.getInt("getApp", 3);
        if (appStore == 1) {
            Message msg = new Message();
            msg.what = 768;
            msg.obj = "save";
            mHandler.sendMessage(msg);
        } else if (appStore == 2 || appStore == 3) {
            Intent intent = new Intent(this, SaveActivity.class);
            startActivity(intent);
        } else {
            UserIDManager userIDManager = UserIDManager.getInstance();
            if (userIDManager.mUserIDType == 0) {       //如果未注册
                if (userIDManager.mTempUserIDFlag == 0) {       // 1. 如果没有临时本地用户ID
                    String email = userIDManager.getEmailCacheInfo();              // 1.1 检查是否有绑定信息

                    // getEmailCacheInfo must return non-null; the dialog cannot be dismissed by
                    // tapping outside, its cancel button does nothing, and done validates the text
                    // with checkEmailString before requesting an ID.
                    if (email.equals("")) {                                        // 1.2 如果没有曾经绑定，提示绑定
                        // 弹出账号
                        new DMAlertFillDialog(this).builder()
                                .setTitle(getString(R.string.id_fill_email_title))
                                .setDesc(getString(R.string.id_fill_email_desc))
                                .setEditTextFillHint(getString(R.string.id_fill_email_tip))
                                .setEditTextFillText("")        // 默认填充
                                .setCancelable(false)
                                .setCancleButton(getString(R.string.id_cancle), new DMAlertFillDialog.DialogClickButtonListener() {
                                    @Override
                                    public void callback(View v, String text) {

                                    }
                                })
                                .setDoneButton(getString(R.string.id_done), new DMAlertFillDialog.DialogClickButtonListener() {
                                    @Override
                                    public void callback(View v, String text) {
                                        if (DTUtils.checkEmailString(text)) {
                                            emailUserID(text);  // 请求接口
                                        } else {
                                            Toast.makeText(ResultActivity.this,
                                                    getString(R.string.id_wrong_email),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .show();
                    } else {                                                              // 1.3 有曾经绑定信息
                        emailUserID(email);  // 请求接口
                    }
                } else {                                                           // 2. 本地有临时正式注册用户ID
                    // A temporary ID from an earlier emailUserID success skips registration and
                    // goes straight to choosing a payment method.
                    mHandler.sendEmptyMessage(39319);             // 2.1 继续支付逻辑
                }
            } else {                                                               // 3. 正式注册
                mHandler.sendEmptyMessage(39319);
            }
        }
    }

    /**
     * 向服务器请求注册ID
     * @param email 用户输入email
     */
    private void emailUserID(String email) {
        // On success, this stores flag 1, the returned ID and the email, so later saves in this
        // process take the 39319 branch without asking again; failure shows the network toast.
        UserIDManager.getInstance().emailUserID(email, new UserIDManager.EmailUserIDInterface() {
            @Override
            public void callback(boolean b, String userID) {
                if (b) {
                    //成功后，将ID与邮箱缓存
                    UserIDManager.getInstance().mTempUserIDFlag = 1;
                    UserIDManager.getInstance().mTempUserID = userID;
                    UserIDManager.getInstance().setEmailInfo(email);
                    mHandler.sendEmptyMessage(39319);
                } else {
                    mHandler.sendEmptyMessage(39320);
                }
            }
        });
    }

    private void choosePayMethod() {
        // When WeChat is installed it is listed first, otherwise Alipay is; each listener maps
        // positions to its own array order, so position 0 is always the top entry.
        if (DTUtils.checkWeChatInstalled()) {
            new AlertView.Builder()
                    .setContext(ResultActivity.this)
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)})
                    .setOnItemClickListener((o, position) -> {
                        if (position == 0) {            // 微信
                            payWXAction();
                        } else if (position == 1) {     // 支付宝
                            payAliAction();
                        }
                    }).build()
                    .show();
        } else {
            new AlertView.Builder()
                    .setContext(ResultActivity.this)
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)})
                    .setOnItemClickListener((o, position) -> {
                        if (position == 0) {            // 支付宝
                            payAliAction();
                        } else if (position == 1) {     // 微信
                            payWXAction();
                        }
                    }).build()
                    .show();
        }
    }

    private void payWXAction() {
        Log.d("pay", "wx");
        // Checked again because the list without WeChat still offers it as the second entry;
        // choosing it then shows the no-environment toast.
        if (!DTUtils.checkWeChatInstalled()) {
            Toast.makeText(ResultActivity.this,
                    getString(R.string.id_pay_no_environment),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The local record, pay type 2, is written before the server order exists; its
            // time-based ID is replaced with the server order ID once the order is placed, and a
            // failed local save stops the flow with the failure toast.
            boolean lRes = localOrderSave(2);
            if (lRes) {
                String productId = productIDStr();
                // The code string passed to the order call is chosen by the same
                // traditional-characters check used for the tip texts.
                String countryCode = DTUtils.isTraditionalChineseCharacters() ? "0404" : "0804";
                // Channel 0 is used on the WeChat path; on success the callback resets the retry
                // count, persists the server order ID, and sends 39321 so the payment request
                // loads on the main thread.
                PYManager.getInstance().pyPlaceOrder(0,
                        productId,
                        countryCode,
                        (b, model) -> {
                            if (b) {
                                Log.d("pyPlaceOrder", "YES");
                                mOrderModel = model;
                                mPayCheckIndex = 0;
                                //更新到本地
                                mLocalOrderItem.setMOrderID(mOrderModel.orderID);
                                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                                Message msg = new Message();
                                msg.what = 39321;
                                HashMap<String, String> param = new HashMap<>();
                                param.put("type", "1001");
                                param.put("jumpurl", mOrderModel.jumpurl);
                                msg.obj = param;
                                mHandler.sendMessage(msg);
                            } else {
                                Log.d("pyPlaceOrder", "NO");
                                mHandler.sendEmptyMessage(39320);
                            }
                        });
            } else {
                Log.d("pyPlaceOrder", "NO");
                mHandler.sendEmptyMessage(39320);
            }
        }
    }

    private void payAliAction() {
        Log.d("pay", "ali");
        if (!DTUtils.checkAliPayInstalled()) {
            Toast.makeText(ResultActivity.this,
                    getString(R.string.id_pay_no_environment),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Same sequence as payWXAction, with pay type 3, order channel 1, and "1002" as the
            // type sent to the 39321 branch.
            boolean lRes = localOrderSave(3);
            if (lRes) {
                String productId = productIDStr();
                String countryCode = DTUtils.isTraditionalChineseCharacters() ? "0404" : "0804";
                PYManager.getInstance().pyPlaceOrder(1,
                        productId,
                        countryCode,
                        (b, model) -> {
                            if (b) {
                                Log.d("pyPlaceOrder", "YES");
                                mOrderModel = model;
                                mPayCheckIndex = 0;
                                //更新本地
                                mLocalOrderItem.setMOrderID(mOrderModel.orderID);
                                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                                Message msg = new Message();
                                msg.what = 39321;
                                HashMap<String, String> param = new HashMap<>();
                                param.put("type", "1002");
                                param.put("jumpurl", mOrderModel.jumpurl);
                                msg.obj = param;
                                mHandler.sendMessage(msg);
                            } else {
                                Log.d("pyPlaceOrder", "NO");
                                mHandler.sendEmptyMessage(39320);
                            }
                        });
            } else {
                Log.d("pyPlaceOrder", "NO");
                mHandler.sendEmptyMessage(39320);
            }
        }
    }

    // 支付校验
    private void payCheck() {
        // String concatenation gives a String even if orderID is not one.
        String orderID = "" + mOrderModel.orderID;
        PYManager.getInstance().pyQueryOrderDetailCBuy(orderID, false,
                (b, model) -> {
                    if (b) {
                        Log.d("pyQueryOrderDetailCBuy", "YES");
                        // Only status 2 counts as paid; any other status and any failed query
                        // share the same retry path. For example, after the sixth unpaid answer
                        // mPayCheckIndex is already 5, so 1929 is sent instead of another delayed
                        // 291.
                        if (model.status == 2) {
                            Log.d("pyQueryOrderDetail", "已支付");
                            mHandler.sendEmptyMessage(1110);
                        } else {
                            Log.d("pyQueryOrderDetailCBuy", "未支付");
                            if (mPayCheckIndex < 5) {
                                mPayCheckIndex++;
                                mHandler.sendEmptyMessageDelayed(291, 3000);
                            } else {
                                mHandler.sendEmptyMessage(1929);
                            }
                        }
                    } else {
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

    private String productIDStr() {
        // Appends ":1" to the configured goods ID; for a goods ID of X the product ID is X:1.
        return IDConfig.getInstance().mConfigData.goodsPayID + ":" + 1;
    }

    public void processPrintImage() {
        ImageManager imgManager = ImageManager.getInstance();
        SizeItem sizeItem = imgManager.mResultSizeItem;
        // A result color of 0 selects the white flag; any other value clears it.
        boolean whiteFlag = imgManager.mResultColor == 0;
        // The source size comes from the chosen SizeItem and the sheet size from config; all four
        // are strings, and parseInt throws NumberFormatException if one is not an integer.
        int srcWidth = Integer.parseInt(sizeItem.width);
        int srcHeight = Integer.parseInt(sizeItem.height);
        int dstWidth = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeWidth);
        int dstHeight = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeHeight);
        Bitmap printBitmap = DTUtils.processPrintImage(mBitmapResult, srcWidth, srcHeight, dstWidth, dstHeight, whiteFlag);
        mImageViewPrint.setImageBitmap(printBitmap);
        ImageManager.getInstance().mBitmapPrint = printBitmap;
    }

    /**
     * 本地订单存储
     * @param payType 支付类型
     */
    private boolean localOrderSave(int payType) {
        ImageManager imgManager = ImageManager.getInstance();
        // Requires a non-null size item and the three ImageManager bitmaps; the record gets two
        // title and info pairs, one for the single photo and one for the layout sheet, so a 35 by
        // 45 item gets the info string "(35x45mm)".
        SizeItem szItem = imgManager.mResultSizeItem;

        // 本地存储订单信息与图片
        OrderLocalItem orderItem = new OrderLocalItem();
        orderItem.initData();
        orderItem.setMPayType(payType);
        orderItem.setMColorFlag(imgManager.mResultColor);

        orderItem.getMGoodsNameArr().add(szItem.name);
        orderItem.getMWidthArr().add(szItem.width);
        orderItem.getMHeightArr().add(szItem.height);
        orderItem.getMTitleArr().add(szItem.name + "单张照");
        orderItem.getMInfoArr().add("(" + szItem.width + "x" + szItem.height + "mm)");
        orderItem.getMTitleArr().add(szItem.name + "排版照");
        orderItem.getMInfoArr().add("(每版" + szItem.num + "张)");
        // 图片名称
        String nameTS = String.valueOf(System.currentTimeMillis());
        String imgNamePng = ".idPhoto_" + 0 + "_" + nameTS;
        boolean lRes0 = DTUtils.imageSave(imgNamePng,
                imgManager.mBitmapResult, Bitmap.CompressFormat.PNG);

        String imgNameJpg = ".idPhoto_" + 1 + "_" + nameTS;
        boolean lRes1 = DTUtils.imageSave(imgNameJpg,
                imgManager.mBitmapCamera, Bitmap.CompressFormat.JPEG);

        String imgNamePng2 = ".idPhoto_" + 2 + "_" + nameTS;
        boolean lRes2 = DTUtils.imageSave(imgNamePng2,
                imgManager.mBitmapEdit, Bitmap.CompressFormat.PNG);

        // Only when all three writes succeed is the record added and mLocalOrderItem replaced;
        // otherwise it returns false and mLocalOrderItem keeps its previous value.
        if (lRes0 && lRes1 && lRes2) {
            //图片替换成文件名
            orderItem.setMImgName(imgNamePng);
            orderItem.setMImgNameJpg(imgNameJpg);
            orderItem.setMImgNamePng(imgNamePng2);
            LocalOrderUtil.getInstance().addLocalOrder(orderItem);
            mLocalOrderItem = orderItem;
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so polling starts however the payment screen returned, and
        // the HUD stays up until 1110 or 1929.
        if (requestCode == 1000) {
            mCheckHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.id_pay_check))
                    .setDimAmount(0.5f);
            mCheckHUD.show();
            mHandler.sendEmptyMessage(291);
        } else if (requestCode == 2000) {
            long currMills = System.currentTimeMillis();
            // Example: opened at 100000 ms and returned at 130000, then 130000 minus 25000 is
            // 105000, which exceeds 100000, so credit is granted; returning at 120000 gives 95000,
            // so the dialog is shown instead.
            boolean isMore = currMills - mGoodTime > mGoodMills;
            if (mGoodMills > 0 && isMore) {
                Log.e("test", "好评 yes");
                // The order record is written on a background thread, while the gallery copies,
                // the freeGood flag and the 1092 tip run on the main thread without waiting for
                // it.
                new Thread(() -> {
                    localOrderSave(0);
                    mLocalOrderItem.setMOrderID(String.valueOf(currMills));
                    mLocalOrderItem.setMPay(true);
                    LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                }).start();

                DTUtils.saveImagePngToGallery(ImageManager.getInstance().mBitmapResult);
                DTUtils.saveImageJpgToGallery(ImageManager.getInstance().mBitmapPrint);

                SharedPreferences sharedPreferences = getSharedPreferences("freeGood", 0);
                SharedPreferences.Editor goodInfoEdit = sharedPreferences.edit();
                goodInfoEdit.putBoolean("freeGood", true);
                goodInfoEdit.apply();

                mHandler.sendEmptyMessage(1092);
            } else {
                Log.e("test", "好评 no");
                new DMAlertDialog(ResultActivity.this).builder()
                        .setTitle(getString(R.string.id_free_no_good_title))
                        .setMsg(getString(R.string.id_free_no_good_desc))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.id_ok), view -> {
                        })
                        .show();
            }
        }
    }
}
