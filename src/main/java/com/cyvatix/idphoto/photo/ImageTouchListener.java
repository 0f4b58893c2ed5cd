package com.cyvatix.idphoto.photo;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Drag-to-move and pinch-to-zoom for imgViewEdit. Each move starts again from the matrix captured
 * at gesture start, so moves replace each other instead of adding up.
 */
public class ImageTouchListener implements View.OnTouchListener {

    public ImageView imgViewEdit; // 需要操作的图片

    // 拖拉照片模式
    private static final int MODE_DRAG = 1;
    // 放大缩小照片模式
    private static final int MODE_ZOOM = 2;

    // 初始事件
    private int mode = 0;

    private float startDis;// 两个手指的开始距离
    private PointF startPoint = new PointF(); // 初始位置
    private PointF midPoint;// 两个手指的中间点
    public Matrix matrix = new Matrix();// 对图片进行移动和缩放的矩阵
    private Matrix currentMatrix = new Matrix();// 记录图片要进行拖拉时候的矩阵

    public boolean mEnable = false;

    // Das erste Zwei-Finger-Ereignis wird ignoriert, bis einmal gezogen oder gezoomt wurde
    private boolean firstZoomFlag = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This runs before the mEnable check, so even ignored touches switch the view to matrix
        // scaling.
        imgViewEdit.setScaleType(ImageView.ScaleType.MATRIX); // Stellen Sie den Skalentyp auf MATRIX ein
        if (!mEnable) {
            return false;
        }
        // ACTION_MASK strips the pointer-index bits so second-finger events match POINTER_DOWN and
        // POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                currentMatrix.set(imgViewEdit.getImageMatrix());// Aufzeichnen der Bildmatrix des aktuellen Ereignisses
                matrix.set(currentMatrix);
                startPoint.set(event.getX(), event.getY());// Stellen Sie den Startpunkt ein, auf den die Finger klicken
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The first second-finger press is ignored and mode stays MODE_DRAG, so the
                // gesture keeps dragging by the first finger. Any drag move clears the flag.
                if (firstZoomFlag) {
                    firstZoomFlag = false;
                    break;
                }
                mode = MODE_ZOOM;
                startDis = distance(event); // Ausgangsentfernung zweier Finger
                // If the fingers start 10 px apart or closer, midPoint and currentMatrix keep
                // their previous values.
                if (startDis > 10f) { // Wenn der Abstand der zwei Finger > 10 ist
                    midPoint = mid(event); // Mittlere Koordinaten der beiden Finger
                    currentMatrix.set(imgViewEdit.getImageMatrix()); // Zeichnet die Bildmatrix des aktuellen Ereignisses auf
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, and nothing moves until the next
                // ACTION_DOWN.
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    float dx = event.getX() - startPoint.x; // Verschiebung
                    float dy = event.getY() - startPoint.y;
                    matrix.set(currentMatrix);// Initialmatrix initialisieren
                    matrix.postTranslate(dx, dy);// Stellen Sie die Bewegung entlang der X- und Y-Achse ein
                    if (firstZoomFlag) {
                        firstZoomFlag = false;
                    }
                } else if (mode == MODE_ZOOM) {
                    float endDis = distance(event); // Endabstand
                    if (endDis > 10f) {
                        // Ratio to the starting spread: 200 px growing to 300 px gives 1.5, scaled
                        // about the starting midpoint.
                        float scale = endDis / startDis;// Maßstab
                        matrix.set(currentMatrix);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);// Stellen Sie die Skalierung des Bildes ein
                    }
                }
                break;
        }
        // Applied after every event; DOWN first takes the view's own matrix, so touching never moves it.
        imgViewEdit.setImageMatrix(matrix);// Vorgangsmatrix auf Bildmatrix setzen
        return true;
    }

    // Berechnen Sie den Abstand der zwei Finger
    private float distance(MotionEvent event) {
        // Needs at least two pointers. It is only reached on POINTER_DOWN or in MODE_ZOOM.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Berechnen Sie die Mittelpunktkoordinaten der beiden Finger
     */
    private PointF mid(MotionEvent event) {
        float midX = (event.getX(1) + event.getX(0)) / 2;
        float midY = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(midX, midY);
    }
}
