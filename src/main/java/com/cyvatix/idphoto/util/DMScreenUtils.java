/*
 * Reads screen size and size class from the application context's resources, so it needs
 * MyApplication.onCreate to have run.
 */
package com.cyvatix.idphoto.util;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.cyvatix.idphoto.MyApplication;

/**
 * 屏幕尺寸相关
 */
public class DMScreenUtils {

    public static int getScreenWidth() {
        // Pixel values follow the current orientation.
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    //屏幕布局至少为large时视为平板
    public static boolean isTablet() {
        int layout = MyApplication.mContext.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits; large and xlarge count as tablets, small and normal do
        // not.
        return (layout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static DisplayMetrics metrics() {
        return MyApplication.mContext.getResources().getDisplayMetrics();
    }
}
