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

    // The first two-finger event is ignored until a drag or zoom has happened once
    private boolean firstZoomFlag = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This runs before the mEnable check, so even ignored touches switch the view to matrix
        // scaling.
        imgViewEdit.setScaleType(ImageView.ScaleType.MATRIX); // Set the scale type to MATRIX
        if (!mEnable) {
            return false;
        }
        // ACTION_MASK strips the pointer-index bits so second-finger events match POINTER_DOWN and
        // POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                currentMatrix.set(imgViewEdit.getImageMatrix());// Record the image matrix at this event
                matrix.set(currentMatrix);
                startPoint.set(event.getX(), event.getY());// Set the start point where the finger pressed
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The first second-finger press is ignored and mode stays MODE_DRAG, so the
                // gesture keeps dragging by the first finger. Any drag move clears the flag.
                if (firstZoomFlag) {
                    firstZoomFlag = false;
                    break;
                }
                mode = MODE_ZOOM;
                startDis = distance(event); // Starting distance of the two fingers
                // If the fingers start 10 px apart or closer, midPoint and currentMatrix keep
                // their previous values.
                if (startDis > 10f) { // When the two fingers are more than 10 apart
                    midPoint = mid(event); // Midpoint of the two fingers
                    currentMatrix.set(imgViewEdit.getImageMatrix()); // Record the image matrix at this event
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
                    float dx = event.getX() - startPoint.x; // Offset
                    float dy = event.getY() - startPoint.y;
                    matrix.set(currentMatrix);// Start from the initial matrix
                    matrix.postTranslate(dx, dy);// Move along the X and Y axes
                    if (firstZoomFlag) {
                        firstZoomFlag = false;
                    }
                } else if (mode == MODE_ZOOM) {
                    float endDis = distance(event); // End distance
                    if (endDis > 10f) {
                        // Ratio to the starting spread: 200 px growing to 300 px gives 1.5, scaled
                        // about the starting midpoint.
                        float scale = endDis / startDis;// Scale
                        matrix.set(currentMatrix);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);// Scale the image
                    }
                }
                break;
        }
        // Applied after every event; DOWN first takes the view's own matrix, so touching never moves it.
        imgViewEdit.setImageMatrix(matrix);// Apply the working matrix to the image
        return true;
    }

    // Distance between the two fingers
    private float distance(MotionEvent event) {
        // Needs at least two pointers. It is only reached on POINTER_DOWN or in MODE_ZOOM.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the two fingers
     */
    private PointF mid(MotionEvent event) {
        float midX = (event.getX(1) + event.getX(0)) / 2;
        float midY = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(midX, midY);
    }
}
