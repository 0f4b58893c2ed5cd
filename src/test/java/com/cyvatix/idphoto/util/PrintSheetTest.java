package com.cyvatix.idphoto.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintSheetTest {
    private static final int GRAY = Color.parseColor("#DCDCDC");

    @Before
    public void setUp() {
        TestSupport.resetSingleton(IDConfig.class);
    }

    /** 上红下蓝的照片 */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 100, 70, paint);
        return bitmap;
    }

    @Test
    public void smallPhotoIsRotatedFourByThree() {
        // 152x102 sheet less 3 each side: 25x35 fits 4x3 rotated against 5x2 upright
        Bitmap sheet = DTUtils.processPrintImage(photo(), 25, 35, 152, 102, true);

        assertEquals(152 * 21, sheet.getWidth());
        assertEquals(102 * 21, sheet.getHeight());
        // first copy at x 50..785, y 141..666, turned clockwise: its top is on the right
        assertEquals(Color.RED, sheet.getPixel(700, 400));
        assertEquals(Color.BLUE, sheet.getPixel(100, 400));
        // fourth column and third row hold copies, nothing lies beyond them
        assertEquals(Color.RED, sheet.getPixel(3100, 1700));
        assertEquals(GRAY, sheet.getPixel(3170, 400));
        assertEquals(GRAY, sheet.getPixel(400, 2100));
    }

    @Test
    public void passportPhotoStaysUprightFourByTwo() {
        // 33x48: 3x2 rotated against 4x2 upright
        Bitmap sheet = DTUtils.processPrintImage(photo(), 33, 48, 152, 102, false);

        // first copy at x 84..777, y 42..1050, upright
        assertEquals(Color.RED, sheet.getPixel(400, 100));
        assertEquals(Color.BLUE, sheet.getPixel(400, 1000));
        // fourth copy of the second row, and white around it
        assertEquals(Color.BLUE, sheet.getPixel(3000, 2050));
        assertEquals(Color.WHITE, sheet.getPixel(3160, 400));
    }
}
