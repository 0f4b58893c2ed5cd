/*
 * Shows a full-screen splash ad when the activity is created, and closes the activity once the ad
 * is dismissed or fails to load. onCreate records the fetch start time and passes this activity to
 * the SDK as its listener, so every ad callback comes back here; most of them only log. When no ad
 * arrives, onNoAD uses that start time to delay closing until at least mMinSplashTimeWhenNoAD has
 * passed since the fetch began. It posts the close on a main-thread Handler, and onDestroy clears
 * that Handler's pending callbacks.
 */
package com.cyvatix.idphoto;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class SplashActivity extends BaseActivity implements SplashADListener {
    private static final String TAG = "SplashActivity";
    // 开屏广告位ID
    private static final String mPosID = "YOUR_SPLASH_POS_ID";

    private SplashAD mSplashAD;

    private ViewGroup mContainer;

    /**
     * 无广告时，从开始拉取广告起算，开屏页至少展示这么久再跳转，避免视觉上类似于"闪退"的情况。
     */
    private int mMinSplashTimeWhenNoAD = 3000;/** 开屏页最小展示时间 */
    /**
     * Set in onCreate just before the fetch. onNoAD subtracts it from the current time to learn
     * how long the splash has already been visible.
     */
    private long mFetchSplashADTime = 0;// 记录拉取广告的时间

    /**
     * Main-looper handler for the delayed close in onNoAD. onDestroy removes its pending
     * callbacks, so a posted next() does not run after the activity is destroyed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContainer = findViewById(R.id.splash_container);
        mFetchSplashADTime = System.currentTimeMillis();// 记录拉取广告的时间

        fetchSplashAD(this, mContainer, mPosID, this, 0);

    }

    /**
     * 拉取开屏广告并全屏展示。
     *
     * @param activity 展示广告的activity
     * @param container 展示广告的大容器
     * @param posId 广告位ID
     * @param adListener 广告状态监听器
     * @param fetchDelay 拉取广告的超时时长
     */
    private void fetchSplashAD(Activity activity, ViewGroup container, String posId, SplashADListener adListener, int fetchDelay) {
        // The instance is kept in mSplashAD so that onADClicked can later read its ext map.
        mSplashAD = new SplashAD(activity, posId, adListener, fetchDelay);
        mSplashAD.fetchFullScreenAndShowIn(container);
    }

    /**
     * 结束开屏页
     */
    private void next() {
        // This is the shared exit for both the dismissed case and the no-ad case, and it only
        // calls finish().
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 开屏期间屏蔽返回键和Home键
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Returning true consumes the key, so the default Back handling that would close the
            // activity never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i(TAG, "SplashADTick - " + millisUntilFinished + "ms");
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "SplashADExposure");
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.i(TAG, "SplashADLoaded");
    }

    @Override
    public void onADDismissed() {
        Log.i(TAG, "SplashADDismissed");
        // A dismissed ad closes the splash at once; the minimum display time applies only to the
        // no-ad path.
        next();
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i(TAG, String.format("SplashADLoadFail, eCode=%d, errorMsg=%s", error.getErrorCode(), error.getErrorMsg()));
        long alreadyDelayMills = System.currentTimeMillis() - mFetchSplashADTime;// 从拉广告开始到onNoAD已经消耗了多少时间
        // Example: if onNoAD arrives 1200 ms after the fetch, the delay is 3000 - 1200 = 1800 ms.
        // If it arrives after 3500 ms, the delay is 0 and next() runs on the next main-loop pass.
        long shouldDelayMills = alreadyDelayMills > mMinSplashTimeWhenNoAD ? 0 : mMinSplashTimeWhenNoAD - alreadyDelayMills;// 为了防止加载广告失败后立即跳转，导致"闪屏"对用户体验的影响，这里保证了开屏页的最短展示时间
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                next();
            }
        }, shouldDelayMills);
    }

    @Override
    public void onADPresent() {
        Log.i(TAG, "SplashADPresent");
    }

    @Override
    public void onADClicked() {
        // 记录广告点击的链接
        Log.i(TAG, "SplashADClicked clickUrl: " + (mSplashAD.getExt() != null ? mSplashAD.getExt().get("clickUrl") : ""));
    }
}
