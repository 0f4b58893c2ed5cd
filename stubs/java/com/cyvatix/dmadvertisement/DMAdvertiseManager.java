// Stand-in for the maker's ad SDK (DMAdvertisement). Ads are not rebuilt: every call shows
// nothing and reports "no ad" through the failure callback, posted on the main thread.
package com.cyvatix.dmadvertisement;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class DMAdvertiseManager {

    private static final String NO_AD = "no ad: advertising is not available in this build";
    private static final DMAdvertiseManager INSTANCE = new DMAdvertiseManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static DMAdvertiseManager sharedInstance() {
        return INSTANCE;
    }

    /** Would put a banner into container; reports no ad and leaves the container untouched. */
    public void presentBannerAd(String adId, Activity activity, ViewGroup container, ViewGroup.LayoutParams params,
                                int width, int height, int padding, DMAdDefine.AdvertiseListener listener) {
        fail(adId, listener);
    }

    public void loadTencentInterstitialAD(String adId, Activity activity, DMAdDefine.AdvertiseLoadListener listener) {
        if (listener != null) {
            mainHandler.post(() -> listener.failureBlock(NO_AD + " (" + adId + ")"));
        }
    }

    public void presentFullScreenAD(String adId, Activity activity, DMAdDefine.AdvertiseListener listener) {
        fail(adId, listener);
    }

    private void fail(String adId, DMAdDefine.AdvertiseListener listener) {
        if (listener != null) {
            mainHandler.post(() -> listener.failureBlock(NO_AD + " (" + adId + ")"));
        }
    }
}
