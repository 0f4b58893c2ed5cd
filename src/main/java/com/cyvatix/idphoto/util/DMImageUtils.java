/*
 * Static crop, scale and rotate helpers, each built on Bitmap.createBitmap or createScaledBitmap.
 */
package com.cyvatix.idphoto.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片裁剪、缩放、旋转
 */
public class DMImageUtils {

    public static Bitmap clip(Bitmap src, int x, int y, int width, int height) {
        // The rectangle must lie inside src, or createBitmap throws IllegalArgumentException.
        return Bitmap.createBitmap(src, x, y, width, height);
    }

    public static Bitmap scale(Bitmap src, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }

    /**
     * Takes factors, not sizes: 0.5f, 0.5f halves both sides.
     */
    public static Bitmap scale(Bitmap src, float scaleWidth, float scaleHeight) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * The output is sized to the rotated bounds, so 90 degrees turns 400x300 into 300x400.
     */
    public static Bitmap rotate(Bitmap src, int degrees, float px, float py) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, px, py);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
