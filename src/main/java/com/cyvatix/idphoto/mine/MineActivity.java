/*
 * Builds the account screen: a version label, a five-row menu list, a banner ad and the action
 * behind each row. onCreate runs initUI, initData, initEvent and initAd in that order. initEvent
 * must come after the first two, because it attaches listeners to btnBack and listView, which
 * those steps assign. onItemClick maps list positions straight to actions, so the order in which
 * initData adds rows decides what each tap runs. feedback collects user ids, app, device, install
 * and local-order details into a JSON object, hands it to the feedback SDK and then opens the
 * SDK's feedback screen.
 */
package com.cyvatix.idphoto.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.order.OrderActivity;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.util.DMScreenUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.idphoto.web.WebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageButton btnBack;
    private ListView listView;
    /**
     * Backing list for the adapter. Its indexes 0 to 4 must match the cases in onItemClick.
     */
    private List<MineItem> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);

        initUI();
        initData();
        initEvent();
        initAd();
    }

    private void initUI() {
        btnBack = findViewById(R.id.mine_back);
        TextView tvVersion = findViewById(R.id.mine_version);
        tvVersion.setText("v" + DTUtils.getAppVersionName());

        // Reads an int from the private "getApp" preferences file. When the key is absent the
        // default 1 applies, so the contact line is appended to the version unless a value other
        // than 1 was stored.
        SharedPreferences sharedPreferences = this.getSharedPreferences("getApp", Context.MODE_PRIVATE);
        int getApp = sharedPreferences.getInt("getApp", 1);
        if (getApp == 1) {
            String strVersion = "v" + DTUtils.getAppVersionName() + "\n客服邮箱: support@mail.example";
            tvVersion.setText(strVersion);
        }
    }

    private void initData() {
        // The third argument controls the right arrow on the row. Only the order row and the web
        // row show it.
        MineItem mine0 = new MineItem(R.drawable.mine_order, getString(R.string.id_mine_order), true);

        MineItem mine1 = new MineItem(R.drawable.mine_good, getString(R.string.id_mine_comments), false);
        MineItem mine2 = new MineItem(R.drawable.mine_share, getString(R.string.id_mine_share), false);
        MineItem mine3 = new MineItem(R.drawable.mine_msg, getString(R.string.id_mine_contact_us), false);

        MineItem mine4 = new MineItem(R.drawable.mine_privacy, getString(R.string.id_web), true);

        dataList.add(mine0);
        dataList.add(mine1);
        dataList.add(mine2);
        dataList.add(mine3);
        dataList.add(mine4);
        // mine_item is the row layout that MineAdapter inflates for every entry of dataList.
        MineAdapter mineAdapter = new MineAdapter(MineActivity.this, R.layout.mine_item, dataList);
        listView = findViewById(R.id.mine_list);
        listView.setAdapter(mineAdapter);
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    private void initAd() {
        RelativeLayout rlAdBg = findViewById(R.id.mine_ad_bg);
        RelativeLayout.LayoutParams adLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the "mine_banner" unit inside rlAdBg, aligned to the top and centred horizontally
        // by adLP. Both callbacks only log, so a failed load leaves the container as it was.
        DMAdvertiseManager.sharedInstance().presentBannerAd("mine_banner", this, rlAdBg, adLP, -1, -1, 2, new DMAdDefine.AdvertiseListener() {
            @Override
            public void successBlock(DMAdUnit unit) {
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
        int vId = v.getId();
        // Only the back button is registered with this listener, so any other id does nothing.
        if (vId == R.id.mine_back) {
            backAction();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                // Clearing the shared mOrderFlag tells OrderActivity it was opened from this menu.
                // It then stays on its first tab, and its back action just finishes instead of
                // restarting MainActivity.
                ImageManager.getInstance().mOrderFlag = false;
                startActivity(new Intent(MineActivity.this, OrderActivity.class));
                break;
            case 1:
                comments();
                break;
            case 2:
                share();
                break;
            case 3:
                feedback();
                break;
            case 4:
                startActivity(new Intent(MineActivity.this, WebActivity.class));
                break;
            // Positions outside 0 to 4 are ignored.
            default:
        }
    }

    private void comments() {
        startMarket(this);
    }

    /**
     * Starts the store intent only after checking that a market app is installed, so the view
     * intent is not sent when the check fails. In that case a toast is shown instead.
     */
    private void startMarket(Activity activity) {
        if (DTUtils.checkMarketInstalled()) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, DTUtils.marketUri()));
        } else {
            Toast.makeText(MineActivity.this, getString(R.string.id_unable_open_app_market), Toast.LENGTH_SHORT).show();
        }
    }

    private void feedback() {
        // For example, a screen 1080 wide and 2340 high gives "1080x2340".
        String screenSize = DMScreenUtils.getScreenWidth() + "x" + DMScreenUtils.getScreenHeight();
        // The storage flag built next is "no" only on API 23 and above while the permission is not
        // granted. On older versions the condition short-circuits and the flag is "yes".
        String isTablet = DMScreenUtils.isTablet() ? "yes" : "no";
        //有没有权限
        String writeExternalStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ? "no" : "yes";
        String wxInstalled = DTUtils.checkWeChatInstalled() ? "yes" : "no";
        String aliInstalled = DTUtils.checkAliPayInstalled() ? "yes" : "no";
        //本地订单数据
        StringBuilder strOrders = new StringBuilder();
        // Each stored local order becomes one segment ending in "; " from orderInfo, and the
        // segments are joined into one string. With no orders the field is an empty string.
        List<OrderLocalItem> orderItems = LocalOrderUtil.getInstance().selectAllLocalOrder();
        for (OrderLocalItem item: orderItems) {
            strOrders.append(orderInfo(item));
        }

        JSONObject info = new JSONObject();
        // If a put throws, the trace is printed and the object built so far is still passed on.
        try {
            info.put("user_type", String.valueOf(UserIDManager.getInstance().mUserIDType));
            info.put("user_id_current", UserIDManager.getInstance().mCurrentUserID);
            info.put("user_id_temp", UserIDManager.getInstance().mTempUserID);
            info.put("app_name", DTUtils.getAppName());
            info.put("app_version_name", DTUtils.getAppVersionName());
            info.put("app_version_code", DTUtils.getAppVersionCode());
            info.put("screen_size", screenSize);
            info.put("is_tablet", isTablet);
            info.put("write_external_storage", writeExternalStorage);
            info.put("wx_installed", wxInstalled);
            info.put("ali_installed", aliInstalled);
            info.put("local_order", strOrders.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The extra info is set before the feedback screen is opened.
        FeedbackAPI.setAppExtInfo(info);
        // 打开意见反馈界面
        FeedbackAPI.openFeedbackActivity(new Callable() {
            // The success callback only logs.
            @Override //处理成功的回调
            public Object call() throws Exception {
                Log.e("feedback", "call yes");
                return null;
            }
        }, new Callable() {
            @Override //处理失败的回调
            public Object call() throws Exception {
                Log.e("feedback", "call no");
                // The toast is posted to a main-looper Handler, so it is shown on the UI thread
                // whichever thread runs this failure callback.
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    public void run(){
                        Toast.makeText(MineActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
        });
    }

    /**
     * Formats one local order as a text segment for the feedback info. Version "1.3" orders carry
     * a list of goods names and a colour flag, and each name is followed by ", ". Any other
     * version prints the single title with width, height and white-background fields. For example,
     * goods A and B give "... title = A, B, colorFlag = ...; ".
     */
    private String orderInfo(OrderLocalItem item) {
        String str;
        String version = item.getMVersion();
        if (version.equals("1.3")) {
            StringBuilder strTitle = new StringBuilder();
            strTitle.append(" ----- orderID = ").append(item.getMOrderID()).append(", ");
            strTitle.append("payType = ").append(item.getMPayType()).append(", ");
            strTitle.append("pay = ").append(item.getMPay()).append(", ");
            strTitle.append("time = ").append(item.getMTime()).append(", ");
            strTitle.append("title = ");
            for (String titleItem : item.getMGoodsNameArr()) {
                strTitle.append(titleItem).append(", ");
            }
            strTitle.append("colorFlag = ").append(item.getMColorFlag()).append("; ");
            str = strTitle.toString();
        } else {
            str = " ----- orderID = " + item.getMOrderID() + ", " +
                    "payType = " + item.getMPayType() + ", " +
                    "pay = " + item.getMPay() + ", " +
                    "time = " + item.getMTime() + ", " +
                    "title = " + item.getMTitle() + ", " +
                    "width = " + item.getMWidth() + ", " +
                    "height = " + item.getMHeight() + ", " +
                    "whiteBG = " + item.getMWhiteBG() + "; ";
        }
        return str;
    }

    private void share() {
        // Builds a plain-text send intent and wraps it in a chooser, so the user picks the target
        // app each time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String content = "美颜证件照(专业的证件照制作APP，支持签证/身份证照片等多尺寸照片打印)";
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(intent, "share"));
    }

    /**
     * Exit path for the back button. It only finishes, which returns to the screen below.
     */
    private void backAction() {
        Log.d("action", "back");
        finish();
    }
}
