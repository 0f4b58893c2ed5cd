/*
 * Shows orders in two fragment tabs, local and print, inside a ViewPager linked to a TabLayout.
 * ImageManager's shared mOrderFlag, set by the screen that opened this one, picks the starting
 * tab. The same flag decides whether going back restarts MainActivity in a fresh task or simply
 * finishes. Results for request codes 1000 and 2000 show a spinner on the matching fragment and
 * send message 291 to that fragment's handler. onActivityResult therefore depends on the fragment
 * fields that initUI resolves.
 */
package com.cyvatix.idphoto.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.ImageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderActivity extends BaseActivity implements View.OnClickListener {

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> fragmentTitles = new ArrayList<>();
    private ImageButton mBtnBack;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private OrderLocalFragment mLocalFragment;
    private OrderPrintFragment mPrintFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        initData();
        initUI();
        initEvent();
    }

    private void initData() {
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.order_back);
        mTabLayout = findViewById(R.id.order_tab_layout);
        mViewPager = findViewById(R.id.order_view_page);

        mLocalFragment = new OrderLocalFragment();
        mPrintFragment = new OrderPrintFragment();
        // After the activity is rebuilt the pager shows the fragments the manager restored, so
        // those are the ones that get the payment results.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderLocalFragment) {
                mLocalFragment = (OrderLocalFragment) fragment;
            } else if (fragment instanceof OrderPrintFragment) {
                mPrintFragment = (OrderPrintFragment) fragment;
            }
        }

        // This order fixes the tab indexes: 0 is the local fragment and 1 is the print fragment.
        // The tab selection below and the parallel titles list both rely on it.
        fragments.add(mLocalFragment);
        fragments.add(mPrintFragment);

        String strLocal = getString(R.string.id_order_electronic);
        String strPrint = getString(R.string.id_order_print);
        fragmentTitles.add(strLocal);
        fragmentTitles.add(strPrint);

        OrderAdapter adapter = new OrderAdapter(getSupportFragmentManager(), fragments, fragmentTitles);
        mViewPager.setAdapter(adapter);
        // A limit of 2 covers both pages, so neither page is destroyed while the other is shown.
        mViewPager.setOffscreenPageLimit(2);
        mTabLayout.setupWithViewPager(mViewPager);

        //判断页面之前是否是订单提交页，如果是则跳转到相应页面
        if (ImageManager.getInstance().mOrderFlag) {
            // Tab 1 exists because two fragments were added above, so requireNonNull does not
            // throw here.
            Objects.requireNonNull(mTabLayout.getTabAt(1)).select();
        }
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.order_back) {
            backAction();
        }
    }

    private void backAction() {
        Log.d("action", "back");
        //判断页面是否是订单提交页，如果是则跳转到相应页面
        if (ImageManager.getInstance().mOrderFlag) {
            try {
                Intent intent = new Intent(OrderActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the task, including this screen, and
                // leaves MainActivity as the only activity. If starting it fails, this screen just
                // finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception e){
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For each request code, a dimmed, indeterminate spinner is stored in the matching
        // fragment's mCheckHUD and shown, then message 291 is sent to that fragment's handler. Any
        // other code is ignored.
        switch (requestCode) {
            case 1000:
                mLocalFragment.mCheckHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.id_pay_check))
                        .setDimAmount(0.5f);
                mLocalFragment.mCheckHUD.show();
                mLocalFragment.mHandler.sendEmptyMessage(291);
                break;
            case 2000:
                mPrintFragment.mCheckHUD = KProgressHUD.create(OrderActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.id_pay_check))
                        .setDimAmount(0.5f);
                mPrintFragment.mCheckHUD.show();
                mPrintFragment.mHandler.sendEmptyMessage(291);
                break;
            default:
        }
    }
}
