/*
 * Compound bottom-bar view for an eraser tool: it inflates its layout, wires one click listener
 * for a toggle button, a restore button and three brush-size buttons, and restyles them from two
 * private state fields. Each state change goes through btnActionEraser or btnActionSize, which
 * repaint the buttons and then report the new state to the EditEraserInterface callback if one is
 * set. During construction the callback is still null, so the initial state (eraser off, size
 * index 1) is drawn but not reported. The owner sets mHasErase and calls restoreDisplay to show or
 * hide the restore button.
 */
package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.util.DMAdaptScreenUtils;

public class EditEraserView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives toggle, size and restore events; it is set from outside after construction, so
     * calls made inside the constructor reach no listener.
     */
    public EditEraserInterface      mEditEraserInterface;
    public Button                   mBtnRestore;
    public LinearLayout             mSizeBG;
    public Button                   mBtnSize0, mBtnSize1, mBtnSize2;
    public Button                   mBtnEraser;
    /**
     * Set by the owner; restoreDisplay reads it to decide whether the restore button is shown
     * while the eraser is on.
     */
    public boolean                  mHasErase = false;
    /**
     * Selected brush size: 0, 1 or 2, matching mBtnSize0 to mBtnSize2.
     */
    private int                     mSizeIndex;
    private boolean                 mEraserEnable;

    public EditEraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_eraser, this);
        mBtnRestore = findViewById(R.id.edit_eraser_restore);
        int size = DMAdaptScreenUtils.pt2Px(16.0f);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.edit_restore);
        // setCompoundDrawables draws the drawable at its own bounds, so bounds must be set first,
        // here a 16pt square, or the icon would not show at the intended size.
        drawable.setBounds(0,0,size,size);
        mBtnRestore.setCompoundDrawables(drawable, null, null, null);
        mSizeBG = findViewById(R.id.edit_eraser_size_bg);
        mBtnSize0 = findViewById(R.id.edit_eraser_size0);
        mBtnSize1 = findViewById(R.id.edit_eraser_size1);
        mBtnSize2 = findViewById(R.id.edit_eraser_size2);
        mBtnEraser = findViewById(R.id.edit_eraser);

        mEraserEnable = false;
        // Draws the off state before the listeners are attached; with no callback set yet, nothing
        // is reported.
        btnActionEraser();

        mBtnRestore.setOnClickListener(this);
        mBtnEraser.setOnClickListener(this);
        mBtnSize0.setOnClickListener(this);
        mBtnSize1.setOnClickListener(this);
        mBtnSize2.setOnClickListener(this);

        // The middle size is selected by default.
        mSizeIndex = 1;
        btnActionSize();
    }

    public void eraserOpen() {
        mEraserEnable = true;
        btnActionEraser();
    }

    public void eraserClose() {
        mEraserEnable = false;
        btnActionEraser();
    }

    /**
     * Restore is visible only when something has been erased; INVISIBLE rather than GONE keeps its
     * space in the layout.
     */
    public void restoreDisplay() {
        if (mHasErase) {
            mBtnRestore.setVisibility(VISIBLE);
        }
        else {
            mBtnRestore.setVisibility(INVISIBLE);
        }
    }

    /**
     * Repaints the toggle for mEraserEnable: when on, it shows the size row, white icon and text,
     * the style1 background, and a restore button that depends on mHasErase; when off, it hides
     * the size row and restore button and uses the grey icon and style0 background.
     */
    private void btnActionEraser() {
        int size = DMAdaptScreenUtils.pt2Px(20.0f);
        if (mEraserEnable) {
            mSizeBG.setVisibility(VISIBLE);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.edit_eraser_white);
            drawable.setBounds(0,0,size,size);
            mBtnEraser.setCompoundDrawables(drawable, null, null, null);
            mBtnEraser.setTextColor(Color.WHITE);
            mBtnEraser.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_eraser_style1));
            restoreDisplay();
        }
        else {
            mSizeBG.setVisibility(INVISIBLE);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.edit_eraser);
            drawable.setBounds(0,0,size,size);
            mBtnEraser.setCompoundDrawables(drawable, null, null, null);
            mBtnEraser.setTextColor(Color.parseColor("#494949"));
            mBtnEraser.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.edit_eraser_style0));
            // Restore is hidden outright while the eraser is off, whatever mHasErase holds.
            mBtnRestore.setVisibility(INVISIBLE);
        }

        if (mEditEraserInterface != null) {
            mEditEraserInterface.viewEraserClick(mEraserEnable);
        }
    }

    /**
     * Highlights the selected size button with the accent colour and white text and greys out the
     * other two; any index other than 0 or 1 selects the third button.
     */
    private void btnActionSize() {
        if (mSizeIndex == 0) {
            mBtnSize0.setBackground(ContextCompat.getDrawable(getContext(), R.color.colorAccent));
            mBtnSize0.setTextColor(Color.WHITE);
            mBtnSize1.setBackgroundColor(Color.parseColor("#D8D8D8"));
            mBtnSize1.setTextColor(Color.parseColor("#646464"));
            mBtnSize2.setBackgroundColor(Color.parseColor("#D8D8D8"));
            mBtnSize2.setTextColor(Color.parseColor("#646464"));
        }
        else if (mSizeIndex == 1) {
            mBtnSize0.setBackgroundColor(Color.parseColor("#D8D8D8"));
            mBtnSize0.setTextColor(Color.parseColor("#646464"));
            mBtnSize1.setBackground(ContextCompat.getDrawable(getContext(), R.color.colorAccent));
            mBtnSize1.setTextColor(Color.WHITE);
            mBtnSize2.setBackgroundColor(Color.parseColor("#D8D8D8"));
            mBtnSize2.setTextColor(Color.parseColor("#646464"));
        }
        else {
            mBtnSize0.setBackgroundColor(Color.parseColor("#D8D8D8"));
            mBtnSize0.setTextColor(Color.parseColor("#646464"));
            mBtnSize1.setBackgroundColor(Color.parseColor("#D8D8D8"));
            mBtnSize1.setTextColor(Color.parseColor("#646464"));
            mBtnSize2.setBackground(ContextCompat.getDrawable(getContext(), R.color.colorAccent));
            mBtnSize2.setTextColor(Color.WHITE);
        }

        if (mEditEraserInterface != null) {
            mEditEraserInterface.viewEraserSize(mSizeIndex);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.edit_eraser_restore) {
            mEditEraserInterface.viewEraserRestore();
        }
        else if (id == R.id.edit_eraser) {
            // The eraser button flips the state, so successive taps alternate between on and off.
            mEraserEnable = !mEraserEnable;
            btnActionEraser();
        }
        else if (id == R.id.edit_eraser_size0) {
            mSizeIndex = 0;
            btnActionSize();
        }
        else if (id == R.id.edit_eraser_size1) {
            mSizeIndex = 1;
            btnActionSize();
        }
        else if (id == R.id.edit_eraser_size2) {
            mSizeIndex = 2;
            btnActionSize();
        }
    }

    /**
     * Callbacks from the bar: viewEraserClick gets the new on/off state, viewEraserSize gets the
     * index 0 to 2, and viewEraserRestore fires when restore is tapped.
     */
    public interface EditEraserInterface {
        void viewEraserClick(boolean enable);
        void viewEraserRestore();
        void viewEraserSize(int sizeIndex);
    }
}
