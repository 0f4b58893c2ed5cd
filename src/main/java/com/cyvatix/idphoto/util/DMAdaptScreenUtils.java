/*
 * Converts typographic points to pixels from the horizontal dpi: 10 pt at xdpi 432 gives 60 px.
 */
package com.cyvatix.idphoto.util;

import android.util.DisplayMetrics;

import com.cyvatix.idphoto.MyApplication;

public class DMAdaptScreenUtils {

    //pt（1/72英寸）转px
    public static int pt2Px(float ptValue) {
        DisplayMetrics metrics = MyApplication.mContext.getResources().getDisplayMetrics();
        return (int) (ptValue * metrics.xdpi / 72f + 0.5f);
    }
}
