// Stand-in for the GDT ad SDK's splash ad (com.qq.e.ads.splash, not served). Ads are not rebuilt:
// a fetch shows nothing and reports no ad through onNoAD, posted on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public class SplashAD {
    // GDT's code for "no ad to show"
    private static final int NO_AD = 5004;

    private final String mPosID;
    private final SplashADListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SplashAD(Activity activity, String posID, SplashADListener listener, int fetchDelay) {
        mPosID = posID;
        mListener = listener;
    }

    /** Would fetch an ad and show it in container; reports no ad and leaves the container untouched. */
    public void fetchFullScreenAndShowIn(ViewGroup container) {
        if (mListener != null)
            mHandler.post(() -> mListener.onNoAD(new AdError(NO_AD, "no ad: advertising is not available in this build (" + mPosID + ")")));
    }

    /** Extra details of the shown ad, such as its click url; none without an ad. */
    public Map<String, String> getExt() {
        return null;
    }
}
