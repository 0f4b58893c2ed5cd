/*
 * Process-wide holder for the bitmaps, chosen size, result color and flags that screens of the
 * photo flow hand to one another. getInstance creates the single instance lazily with
 * double-checked locking on the volatile field; the public fields themselves have no
 * synchronization.
 */
package com.cyvatix.idphoto.util;

import android.graphics.Bitmap;

import com.cyvatix.idphoto.size.SizeItem;

/*
  图片处理相关数据管理者
 */

public class ImageManager {
    private static volatile ImageManager instance;

    public SizeItem mResultSizeItem;

    public Bitmap mBitmapResult;

    public Bitmap mBitmapPrint;

    public Bitmap mBitmapCamera;
    public Bitmap mBitmapAdjustment;
    public Bitmap mBitmapEdit;

    public int mResultColor;

    public boolean mOrderFlag = false;
    public boolean mCameraTipFlag = false;

    public static ImageManager getInstance() {
        if (instance == null)
            synchronized (ImageManager.class) {
                if (instance == null)
                    instance = new ImageManager();
            }

        return instance;
    }

    private ImageManager() {

    }
}
