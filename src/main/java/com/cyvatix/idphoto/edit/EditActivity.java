/*
 * Runs the ID-photo editing screen. It copies the shared edit bitmap from ImageManager, then lets
 * the user apply a beauty filter, erase pixels, lay a movable clothing image over the photo and
 * pick a background colour. When the user goes on, it composites and crops the result and hands it
 * to ResultActivity through ImageManager. Editing works on two bitmaps: mBitmapOriginal is never
 * painted on and serves as the restore source, while mBitmapEraser receives the erasures and is
 * what getGPUImage filters for display. The bottom navigation bar chooses which tool panel is
 * visible and which of the two touch listeners is active. initUI must run before initData, and
 * initData before initEvent, because each step wires onto views or adapters the previous one
 * created.
 */
package com.cyvatix.idphoto.edit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.scwang.smartrefresh.layout.util.DensityUtil;
import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.photo.ImageTouchListener;
import com.cyvatix.idphoto.result.ResultActivity;
import com.cyvatix.idphoto.size.SizeActivity;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.idphoto.util.ColorItem;
import com.cyvatix.idphoto.util.DMAlertDialog;
import com.cyvatix.idphoto.util.DMImageUtils;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.ReqManager;
import com.cyvatix.idphoto.util.clothes.ClothesManager;
import com.cyvatix.idphoto.util.clothes.ClothingItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for back and next and as the tab listener for the bottom bar. It
 * holds all editing state for the session and passes its output on through ImageManager fields.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener, BottomNavigationBar.OnTabSelectedListener {

    private Button mBtnNext;
    private ImageButton mBtnBack;

    private ImageView mImgViewOriginal;
    private ImageView mImgViewColor;
    private ImageView mImgViewClothing;

    /**
     * Tool panels below the photo. onTabSelected hides all of them and then shows one, except that
     * the two clothing tabs also show the eraser panel beside the clothing panel.
     */
    private EditFilterView mEditFilterView;
    private EditClothingView mEditClothingViewWomen;
    private EditClothingView mEditClothingViewMan;
    private EditColorView mEditColorView;
    private EditEraserView mEraserView;
    private BottomNavigationBar mBottomNavigationBar;

    private TextView mTextViewSubTitle;

    /**
     * One bar adapter and one grid adapter per gender. Every grid list built here starts with that
     * gender's placeholder item, followed by one category's clothes.
     */
    private EditClothingBarAdapter mEditClothingBarAdapterMan;
    private EditClothingBarAdapter mEditClothingBarAdapterWomen;
    private EditClothingAdapter mEditClothingAdapterMan;
    private EditClothingAdapter mEditClothingAdapterWomen;
    private EditColorAdapter mEditColorAdapter;

    /**
     * Placeholder items with mType 0 that head each clothing grid. The same instances are
     * reinserted on every reload and on every category change.
     */
    private ClothingItem mClothingItemMan = new ClothingItem();
    private ClothingItem mClothingItemWomen = new ClothingItem();
    /**
     * Stays true until the first garment is shown. changeClothing then shifts the clothing matrix
     * down once and clears the flag.
     */
    private boolean mFirstClothingFlag = true;

    /**
     * Measured size of edit_bg_layout. It stays zero until changeSize first runs, which happens on
     * window focus or after a size is chosen.
     */
    private int mBGWidth;
    private int mBGHeight;

    /**
     * The current photo spec. changeSize parses its display, width, height and offset strings as
     * floats, and resetColor builds the colour list from it.
     */
    private SizeItem mCurrentSizeItem;
    private ImageTouchListener mImageTouchListener;

    /**
     * Clears pixels in mBitmapEraser. It is separate from mImageTouchListener, which moves the
     * clothing layer, and viewEraserClick turns clothing dragging off while the eraser is on.
     */
    private EraserOnTouchListoner mEraserOnTouchListoner;
    /**
     * mBitmapOriginal is a mutable ARGB_8888 copy used only as the restore source. mBitmapEraser
     * is the ARGB_4444 working copy whose pixels the eraser sets to transparent.
     */
    private Bitmap mBitmapOriginal;
    private Bitmap mBitmapEraser;

    /**
     * Magnifier overlay shown while erasing inside the photo frame. mMagnificationSize is the
     * brush outline, sized to three times the brush radius on each press.
     */
    private RelativeLayout mMagnification;
    private FrameLayout mMagnificationSize;
    private ImageView mMagnificationImage;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // The order matters: initData fills views found by initUI, and initEvent sets listeners on
        // adapters created by initData.
        initUI();
        initData();
        initEvent();

        // Fetches an app code asynchronously and stores it under the getApp key in the getApp
        // preferences. apply writes it without blocking the callback.
        ReqManager.getInstance().getApp((res, appCode) -> {
            Log.e("xxx", "getApp - " + res + " - " + appCode);
            SharedPreferences preferences = getSharedPreferences("getApp", MODE_PRIVATE);
            SharedPreferences.Editor getAppEditor = preferences.edit();
            getAppEditor.putInt("getApp", appCode);
            getAppEditor.apply();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Recomputes the photo frame on each focus change, because by then the containers have
        // been measured; before the first layout getWidth returns 0.
        super.onWindowFocusChanged(hasFocus);
        changeSize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from SizeActivity, started with request code 100 by tab 4. The bar is
        // first reset to mBarIndex because the size tab has no panel, and this happens even when
        // the user cancels. A returned SizeItem replaces the current one, and the frame and colour
        // list are then rebuilt from it.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100){
            mBottomNavigationBar.setFirstSelectedPosition(mBarIndex).initialise();
            if(resultCode == RESULT_OK && data != null){
                SizeItem sizeItem = (SizeItem) data.getSerializableExtra("sizeItem");
                // A missing extra leaves the previous size in place.
                if(sizeItem == null){
                    return;
                }
                Log.d("Edit", "" + sizeItem.name);
                mCurrentSizeItem = sizeItem;
                changeSize();
                resetColor();
            }
        }
    }

    private void initUI(){
        mBtnBack = findViewById(R.id.edit_back);
        mBtnNext = findViewById(R.id.edit_next);

        mTextViewSubTitle = findViewById(R.id.edit_sub_title);

        // Every tool panel except the filter view is hidden here, so the filter panel is what
        // shows first.
        mEditFilterView = findViewById(R.id.edit_filter_view);

        mEditClothingViewWomen = findViewById(R.id.edit_clothing_view_women);
        mEditClothingViewWomen.setVisibility(View.INVISIBLE);
        mEditClothingViewMan = findViewById(R.id.edit_clothing_view_man);
        mEditClothingViewMan.setVisibility(View.INVISIBLE);
        mEditColorView = findViewById(R.id.edit_color_view);
        mEditColorView.setVisibility(View.INVISIBLE);
        mEraserView = findViewById(R.id.edit_eraser_view);
        mEraserView.setVisibility(View.INVISIBLE);

        initNavigationBar();


        mImgViewOriginal = findViewById(R.id.edit_image_view_original);
        mImgViewColor = findViewById(R.id.edit_image_view_color);
        mImgViewClothing = findViewById(R.id.edit_image_view_clothing);
        mMagnificationImage = findViewById(R.id.edit_magnification_image);
        mMagnification = findViewById(R.id.edit_magnification_bg);
        mMagnification.setVisibility(View.INVISIBLE);
        mMagnificationSize = findViewById(R.id.edit_magnification_size);

        // Works on a mutable copy so erasing never draws into ImageManager's bitmap. If the copy
        // is null, the eraser bitmap and the first display are skipped.
        mBitmapOriginal = ImageManager.getInstance().mBitmapEdit.copy(Bitmap.Config.ARGB_8888, true);
        if(mBitmapOriginal == null){
            return;
        }

        // initEraserBitmap needs both mBitmapOriginal and mImgViewOriginal, so it runs after both
        // are set.
        initEraserBitmap();
        mImgViewOriginal.setImageBitmap(getGPUImage());
    }

    private void initEraserBitmap(){
        // Rebuilds the working bitmap as a fresh ARGB_4444 copy of the original, drawn through a
        // canvas. Each call also installs a new eraser listener whose mEnable starts false, so
        // viewEraserRestore saves that flag and reapplies it around the call.
        mBitmapEraser = Bitmap.createBitmap(mBitmapOriginal.getWidth(), mBitmapOriginal.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(mBitmapEraser);
        canvas.drawBitmap(mBitmapOriginal, 0, 0, null);

        mEraserOnTouchListoner = new EraserOnTouchListoner();
        mImgViewOriginal.setOnTouchListener(mEraserOnTouchListoner);
    }

    /**
     * Brush choice set by the eraser panel. 0 gives radius 10, 1 gives 15 and any other value
     * gives 25, used both in bitmap pixels and for the magnifier outline.
     */
    public int mEraserSizeIndex = 1;

    private void initData(){

        // Builds both adapter pairs from the first category of ClothesManager's data, registers a
        // reload for when remote clothes arrive, and picks the first size. mBarArrMan,
        // mBarArrWomen and mSizeList0 must each be non-empty, or get(0) throws.
        mEditClothingBarAdapterMan = new EditClothingBarAdapter(this, ClothesManager.getInstance().mClothesData.mBarArrMan);
        mEditClothingViewMan.mRecyclerViewBar.setAdapter(mEditClothingBarAdapterMan);
        mEditClothingBarAdapterWomen = new EditClothingBarAdapter(this, ClothesManager.getInstance().mClothesData.mBarArrWomen);
        mEditClothingViewWomen.mRecyclerViewBar.setAdapter(mEditClothingBarAdapterWomen);

        mClothingItemMan.mType = 0;
        List<ClothingItem> dataClothingMan = new ArrayList<>();
        dataClothingMan.add(mClothingItemMan);
        dataClothingMan.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan.get(0).mClothesArr);
        mClothingItemWomen.mType = 0;
        List<ClothingItem> dataClothingWomen = new ArrayList<>();
        dataClothingWomen.add(mClothingItemWomen);
        dataClothingWomen.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen.get(0).mClothesArr);

        mEditClothingAdapterMan = new EditClothingAdapter(this, dataClothingMan);
        mEditClothingViewMan.mRecyclerViewClothes.setAdapter(mEditClothingAdapterMan);
        mEditClothingAdapterWomen = new EditClothingAdapter(this, dataClothingWomen);
        mEditClothingViewWomen.mRecyclerViewClothes.setAdapter(mEditClothingAdapterWomen);

        ClothesManager.getInstance().resetCurrentClothesID();

        // The reload is posted to the main looper so the adapters are changed on the UI thread,
        // whatever thread callBack runs on.
        ClothesManager.getInstance().mLoadRemoteDataInterface = new ClothesManager.ClothesManagerLoadRemoteDataInterface() {
            @Override
            public void callBack() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        reloadClothes();
                    }
                });
            }
        };
        ProjectManager.getInstance().loadRemoteData();
        // resetColor below needs this size to build the colour adapter.
        mCurrentSizeItem = ProjectManager.getInstance().mSizeList0.get(0);
        resetColor();
    }

    private void reloadClothes(){
        // Refills the existing adapters in place, which keeps the listeners set in initEvent; new
        // adapters would not carry them. Both grids go back to the first category, with the
        // placeholder first. Calling removeAll with the list itself empties it.
        mEditClothingBarAdapterMan.mData.removeAll(mEditClothingBarAdapterMan.mData);
        mEditClothingBarAdapterMan.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan);
        mEditClothingBarAdapterMan.notifyDataSetChanged();
        mEditClothingBarAdapterWomen.mData.removeAll(mEditClothingBarAdapterWomen.mData);
        mEditClothingBarAdapterWomen.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen);
        mEditClothingBarAdapterWomen.notifyDataSetChanged();

        List<ClothingItem> dataClothingMan = new ArrayList<>();
        dataClothingMan.add(mClothingItemMan);
        dataClothingMan.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan.get(0).mClothesArr);
        mEditClothingAdapterMan.mData.removeAll(mEditClothingAdapterMan.mData);
        mEditClothingAdapterMan.mData.addAll(dataClothingMan);
        mEditClothingAdapterMan.notifyDataSetChanged();
        List<ClothingItem> dataClothingWomen = new ArrayList<>();
        dataClothingWomen.add(mClothingItemWomen);
        dataClothingWomen.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen.get(0).mClothesArr);
        mEditClothingAdapterWomen.mData.removeAll(mEditClothingAdapterWomen.mData);
        mEditClothingAdapterWomen.mData.addAll(dataClothingWomen);
        mEditClothingAdapterWomen.notifyDataSetChanged();
    }

    /**
     * The last tab that showed a panel, either 0 or 3, defaulting to 0. The clothing tabs never
     * set it, so leaving a clothing panel or SizeActivity returns to the filter or background tab.
     */
    private int mBarIndex;
    /**
     * Beauty filter strengths, passed as the two arguments to GPUImageBeautyFilter. When both are
     * zero, getGPUImage skips filtering.
     */
    private float mValue0 = 0.15f;
    private float mValue1 = 0.5f;
    private void initEvent(){
        mBtnBack.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        // Each slider change filters the whole eraser bitmap again and replaces the displayed
        // image.
        mEditFilterView.mEditFilterViewInterface = (value0, value1) -> {
            mValue0 = value0;
            mValue1 = value1;
            mImgViewOriginal.setImageBitmap(getGPUImage());
        };
        // A category tap keeps the placeholder first and then lists that category's clothes.
        mEditClothingBarAdapterMan.mEditClothingBarInterface = index -> {
            mEditClothingAdapterMan.mData.removeAll(mEditClothingAdapterMan.mData);
            mEditClothingAdapterMan.mData.add(mClothingItemMan);
            mEditClothingAdapterMan.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan.get(index).mClothesArr);
            mEditClothingAdapterMan.notifyDataSetChanged();
        };
        mEditClothingBarAdapterWomen.mEditClothingBarInterface = index -> {
            mEditClothingAdapterWomen.mData.removeAll(mEditClothingAdapterWomen.mData);
            mEditClothingAdapterWomen.mData.add(mClothingItemWomen);
            mEditClothingAdapterWomen.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen.get(index).mClothesArr);
            mEditClothingAdapterWomen.notifyDataSetChanged();
        };

        // Picking a garment in one grid redraws the other gender's grid, then shows whatever
        // garment ClothesManager now has selected.
        mEditClothingAdapterMan.mEditClothingInterface = () -> {
            mEditClothingAdapterWomen.notifyDataSetChanged();
            changeClothing();
        };
        mEditClothingAdapterWomen.mEditClothingInterface = () -> {
            mEditClothingAdapterMan.notifyDataSetChanged();
            changeClothing();
        };

        // Drag listener for the clothing layer. nextAction reads mImgViewClothing's image matrix
        // to place the garment in the output.
        mImageTouchListener = new ImageTouchListener();
        mImageTouchListener.imgViewEdit = mImgViewClothing;
        mImgViewClothing.setOnTouchListener(mImageTouchListener);

        // Hides this clothing panel and returns to the tab recorded in mBarIndex, showing its
        // panel again.
        mEditClothingViewMan.mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("xxx", "initEvent: ");
                mEditClothingViewMan.setVisibility(View.INVISIBLE);
                mBottomNavigationBar.setFirstSelectedPosition(mBarIndex).initialise();
                if(mBarIndex == 0){
                    mEditFilterView.setVisibility(View.VISIBLE);
                }else if(mBarIndex == 3){
                    mEditColorView.setVisibility(View.VISIBLE);
                }
            }
        });
        mEditClothingViewWomen.mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("xxx", "initEvent: ");
                mEditClothingViewWomen.setVisibility(View.INVISIBLE);
                mBottomNavigationBar.setFirstSelectedPosition(mBarIndex).initialise();
                if(mBarIndex == 0){
                    mEditFilterView.setVisibility(View.VISIBLE);
                }else if(mBarIndex == 3){
                    mEditColorView.setVisibility(View.VISIBLE);
                }
            }
        });

        mEraserView.mEditEraserInterface = new EditEraserView.EditEraserInterface() {
            @Override
            public void viewEraserRestore() {
                // Discards every erasure by rebuilding mBitmapEraser from mBitmapOriginal, then
                // shows it filtered. The enable flag is carried over because initEraserBitmap
                // creates a new listener with the flag off.
                mEraserView.mHasErase = false;
                mEraserView.restoreDisplay();
                mImgViewOriginal.setImageBitmap(mBitmapOriginal);
                //复原到未删除的初始状态
                boolean isEnable = mEraserOnTouchListoner.mEnable;
                initEraserBitmap();
                mImgViewOriginal.setImageBitmap(getGPUImage());
                mEraserOnTouchListoner.mEnable = isEnable;
            }

            @Override
            public void viewEraserClick(boolean enable) {
                // Erasing and dragging clothes exclude each other. Turning the eraser on stops
                // dragging, and turning it off resumes dragging only when a garment is selected,
                // that is, when the ID is not "-1".
                mEraserOnTouchListoner.mEnable = enable;
                if(enable){
                    mImageTouchListener.mEnable = false;
                }else{
                    if(!ClothesManager.getInstance().mCurrentClothesID.equals("-1")){
                        mImageTouchListener.mEnable = true;
                    }
                }
            }

            @Override
            public void viewEraserSize(int index) {
                mEraserSizeIndex = index;
            }
        };
    }

    private void initNavigationBar(){
        // Five fixed tabs: 0 filter, 1 women's clothes, 2 men's clothes, 3 background and 4 size.
        // onTabSelected and the panel back handlers rely on these positions.
        mBottomNavigationBar = findViewById(R.id.edit_bottom_navigation_bar);
        mBottomNavigationBar.setTabSelectedListener(this);
        mBottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        mBottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
        mBottomNavigationBar.setElevation(0);

        mBottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.edit_filter, getString(R.string.id_skin_care)))
                .addItem(new BottomNavigationItem(R.drawable.edit_woman, getString(R.string.id_clothes_women)))
                .addItem(new BottomNavigationItem(R.drawable.edit_man, getString(R.string.id_clothes_man)))
                .addItem(new BottomNavigationItem(R.drawable.edit_bg, getString(R.string.id_background)))
                .addItem(new BottomNavigationItem(R.drawable.edit_size, getString(R.string.id_size2)))
                .setFirstSelectedPosition(0)
                .initialise();
    }

    @Override
    public void onTabSelected(int position) {
        Log.d("onTabSelected", "onTabSelected: " + position);
        // The size tab opens SizeActivity and leaves the panels as they are; onActivityResult
        // restores the selection afterwards.
        if(position == 4){
            Intent intent = new Intent(this, SizeActivity.class);
            startActivityForResult(intent, 100);
            return;
        }
        mEditFilterView.setVisibility(View.INVISIBLE);
        mEditClothingViewWomen.setVisibility(View.INVISIBLE);
        mEditClothingViewMan.setVisibility(View.INVISIBLE);
        mEditColorView.setVisibility(View.INVISIBLE);
        mEraserView.setVisibility(View.INVISIBLE);
        switch (position){
            case 0:
                mEditFilterView.setVisibility(View.VISIBLE);
                // The filter and background tabs turn off both clothing dragging and the eraser,
                // and record themselves in mBarIndex.
                mImageTouchListener.mEnable = false;
                mEraserView.eraserClose();
                mBarIndex = 0;
                break;
            case 1:
                // The clothing tabs also show the eraser panel and allow dragging only while a
                // garment is chosen. They leave mBarIndex unchanged.
                mEditClothingViewWomen.setVisibility(View.VISIBLE);
                mImageTouchListener.mEnable = !ClothesManager.getInstance().mCurrentClothesID.equals("-1");
                mEraserView.setVisibility(View.VISIBLE);
                break;
            case 2:
                mEditClothingViewMan.setVisibility(View.VISIBLE);
                mImageTouchListener.mEnable = !ClothesManager.getInstance().mCurrentClothesID.equals("-1");
                mEraserView.setVisibility(View.VISIBLE);
                break;
            case 3:
                mEditColorView.setVisibility(View.VISIBLE);
                mImageTouchListener.mEnable = false;
                mEraserView.eraserClose();
                mBarIndex = 3;
                break;
        }
    }

    @Override
    public void onTabUnselected(int position) {
        Log.d("onTabUnselected", "onTabUnselected: " + position);
    }

    @Override
    public void onTabReselected(int position) {
        Log.d("onTabReselected", "onTabReselected: " + position);
    }

    @Override
    public void onClick(View view) {
        // Only back and next are registered with this listener.
        int id = view.getId();
        if (id == R.id.edit_back) {
            backAction();
        } else if (id == R.id.edit_next) {
            nextAction();
        }
    }

    private void backAction(){
        Log.d("action", "back");
        // Asks for confirmation. Only the positive button finishes the activity; cancel does
        // nothing.
        new DMAlertDialog(this).builder().setTitle(getString(R.string.id_back_title))
                .setMsg(getString(R.string.id_back_desc)).setCancelable(true)
                .setNegativeButton(getString(R.string.id_cancle), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }).setPositiveButton(getString(R.string.id_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same confirmation instead of closing at once.
        backAction();
    }

    private void nextAction(){
        Log.d("action", "next");
        Log.d("Edit", "size - " + mBGWidth + " x " + mBGHeight);

        Rect rectClipMain = new Rect();
        Rect rectClipColor = new Rect();
        Rect rectClipResult = new Rect();

        mImgViewOriginal.getHitRect(rectClipMain);
        mImgViewColor.getHitRect(rectClipColor);
        // Expresses the colour frame's hit rectangle in the photo view's coordinates. Example: a
        // photo view at left -100, top -300 and a 600x800 frame at 0,0 give 100,300 to 700,1100.
        rectClipResult.left = rectClipColor.left - rectClipMain.left;
        rectClipResult.right = rectClipResult.left + rectClipColor.width();
        rectClipResult.top = rectClipColor.top - rectClipMain.top;
        rectClipResult.bottom = rectClipResult.top + rectClipColor.height();

        Bitmap bitmapFace = getGPUImage();

        // The composite is the photo view's full size. Face and garment are drawn with their
        // views' image matrices, so they land where they appear on screen.
        Bitmap bitmapAll = Bitmap.createBitmap(mImgViewOriginal.getWidth(), mImgViewOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmapAll);


        canvas.drawColor(Color.WHITE);

        // The background follows the selected colour item's drawable. Gray draws its image into
        // the crop frame only, white and red fill the canvas, and any other item fills it with a
        // fixed hex colour.
        ColorItem color = mEditColorAdapter.mDatas.get(mEditColorAdapter.mClickIndex);
        if (color.mImage == R.drawable.color_gray){
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),  color.mImage);
            canvas.drawBitmap(bitmap, null, rectClipResult, paint);
        }else if(color.mImage == R.drawable.color_white){
            canvas.drawColor(Color.WHITE);
        }else if (color.mImage == R.drawable.color_red){
            canvas.drawColor(Color.RED);
        }else{
            canvas.drawColor(Color.parseColor("#00BFF3"));
        }


        // Erased pixels are transparent, so the background drawn above shows through them.
        canvas.drawBitmap(bitmapFace, mImgViewOriginal.getImageMatrix(), paint);

        // A garment is drawn only when the ID is not "-1" and the item is in the clothes map.
        // Local items load from a relative clothes/ path and others from the first external files
        // directory, each decoded with the item's key, which must parse as an int.
        if(!ClothesManager.getInstance().mCurrentClothesID.equals("-1")){
            Matrix matrixClothing = mImgViewClothing.getImageMatrix();
            Bitmap bitmapIn = null;
            ClothesManager mgr = ClothesManager.getInstance();
            ClothingItem clothingItem = mgr.mClothesData.mClothesMap.get(mgr.mCurrentClothesID);
            if (clothingItem != null) {
                if(clothingItem.mIsLocal){
                    String clothesFilePath = "clothes/" + clothingItem.mFileName + ".png.dat";
                    bitmapIn  = DTUtils.readClotheBitmap(clothesFilePath, Integer.parseInt(clothingItem.mKey));
                }else {
                    File[] filesDirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                    File file = new File(filesDirs[0], clothingItem.mFileName + ".png.dat");
                    bitmapIn  = DTUtils.readClotheBitmap(file, Integer.parseInt(clothingItem.mKey));
                }
                mImageTouchListener.mEnable = true;
                canvas.drawBitmap(bitmapIn , matrixClothing, paint);
            }
        }

        RectF rectF = new RectF();
        rectF.top = 0;
        rectF.left = 0;
        rectF.right = rectClipResult.width();
        rectF.bottom = rectClipResult.height();


        // Crops the composite to the colour frame. The result, the colour index and the size are
        // all stored in ImageManager before ResultActivity starts, since that is how they reach
        // it.
        ImageManager.getInstance().mBitmapResult = DMImageUtils.clip(bitmapAll, rectClipResult.left , rectClipResult.top ,rectClipResult.width() , rectClipResult.height());
        ImageManager.getInstance().mResultColor = color.mIndex;
        ImageManager.getInstance().mResultSizeItem = mCurrentSizeItem;



        Intent intent = new Intent(this, ResultActivity.class);
        startActivity(intent);
    }

    private Bitmap getGPUImage() {
        // With both strengths at zero this returns mBitmapEraser itself, so later setPixel calls
        // change what is displayed. Otherwise it returns the bitmap GPUImageBeautyFilter produces.
        if(mValue0 == 0.f && mValue1 == 0.f){
            return mBitmapEraser;
        }
        return GPUImageBeautyFilter.getGPUImage(this, mBitmapEraser, mValue0, mValue1);
    }

    private void changeClothing(){
        // For a real garment, closes the eraser, shows the garment bitmap and allows dragging. For
        // "-1" it shows a transparent drawable and blocks dragging.
        if(!ClothesManager.getInstance().mCurrentClothesID.equals("-1")){
            mEraserView.eraserClose();
            ClothesManager mgr = ClothesManager.getInstance();
            ClothingItem clothingItem = mgr.mClothesData.mClothesMap.get(mgr.mCurrentClothesID);
            if (clothingItem != null) {
                if(clothingItem.mIsLocal){
                    String clothesFilePath = "clothes/" + clothingItem.mFileName + ".png.dat";
                    Bitmap bitmapIn  = DTUtils.readClotheBitmap(clothesFilePath, Integer.parseInt(clothingItem.mKey));
                    mImgViewClothing.setImageBitmap(bitmapIn);
                }else {
                    File[] filesDirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                    File file = new File(filesDirs[0], clothingItem.mFileName + ".png.dat");
                    Bitmap bitmapIn  = DTUtils.readClotheBitmap(file, Integer.parseInt(clothingItem.mKey));
                    mImgViewClothing.setImageBitmap(bitmapIn);
                }
                mImageTouchListener.mEnable = true;
            }

            if(mFirstClothingFlag){
                mFirstClothingFlag = false;
                // Example: a 1080 px wide container gives 1080/1024*618*0.645, about 420.4 px
                // down. The current matrix is shifted, and the scale type is set to MATRIX so the
                // view keeps the offset.
                float firstDefaultOffset = mBGWidth / 1024f * 618f * 0.645f; // 第一次上衣默认偏移
                Matrix matrix = mImgViewClothing.getImageMatrix();
                matrix.postTranslate(0, firstDefaultOffset);
                mImgViewClothing.setScaleType(ImageView.ScaleType.MATRIX);
                mImgViewClothing.setImageMatrix(matrix);
            }
        }else{
            mImageTouchListener.mEnable = false;
            mImgViewClothing.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.clothing_transparent));
        }
    }

    private void changeSize(){
        // Sets the frame width to display times the container width and derives the height from
        // the spec's width:height ratio. Negative margins then stretch the photo views across the
        // container. Example: a 1000 px container with display 0.6, width 35 and height 45 gives a
        // 600 by 771 px frame.
        RelativeLayout relative = findViewById(R.id.edit_bg_layout);

        mBGWidth = relative.getWidth();
        mBGHeight = relative.getHeight();

        int photoWidth = (int)((float)mBGWidth * Float.parseFloat(mCurrentSizeItem.display));
        int photoHeight = (int)((float)photoWidth / Float.parseFloat(mCurrentSizeItem.width) * Float.parseFloat(mCurrentSizeItem.height));

        RelativeLayout relativeImgBG = findViewById(R.id.edit_image_bg_layout);
        RelativeLayout.LayoutParams lpImageBG = (RelativeLayout.LayoutParams) relativeImgBG.getLayoutParams();
        lpImageBG.width = photoWidth;
        lpImageBG.height = photoHeight;
        relativeImgBG.setLayoutParams(lpImageBG);

        // The color view fills the frame; its own size is only updated by the next layout pass.
        int camViewWidth = photoWidth;
        int camViewHeight = photoHeight;


        // The margin that centres the frame; with 1000 and 600 it is 200. It is applied negatively
        // on both sides to widen the photo view to the container.
        int camMargin = (mBGWidth - camViewWidth)/2;

        // mainMargin pulls the photo view up by a share of the container height, less 3.6 times
        // the spec offset. Example: height 1600, proportion 0.2 and offset 10 give 36 and
        // -(320-36) = -284.
        int anMargin = (int)(3.6 * Float.parseFloat(mCurrentSizeItem.offset));
        float anTotal = DTUtils.idPhotoTopOffsetProportion();
        int mainMargin =  - ( (int)((float)mBGHeight * anTotal) - anMargin);

        RelativeLayout.LayoutParams lpMainRes = (RelativeLayout.LayoutParams) mImgViewOriginal.getLayoutParams();
        // This bottom margin makes the view exactly mBGHeight tall. With 1600, -284 and 771 it is
        // -545, and 771+284+545 = 1600.
        lpMainRes.setMargins(-camMargin, mainMargin, -camMargin, - (mBGHeight + mainMargin - camViewHeight));
        mImgViewOriginal.setLayoutParams(lpMainRes);



        // The clothing view receives the photo view's own params object, so both views carry
        // identical margins.
        RelativeLayout.LayoutParams lpClothe = (RelativeLayout.LayoutParams) mImgViewOriginal.getLayoutParams();
        lpClothe.setMargins(-camMargin, mainMargin, -camMargin, - (mBGHeight + mainMargin - camViewHeight));
        mImgViewClothing.setLayoutParams(lpClothe);
    }

    private void resetColor(){
        // Shows the first colour of the current size in the frame, sets the subtitle and rebuilds
        // the colour adapter with index 0 selected. getColorArr must not be empty. The subtitle is
        // converted to traditional characters when DTUtils.isTraditionalChineseCharacters returns
        // true.
        mImgViewColor.setImageDrawable(ContextCompat.getDrawable(this, mCurrentSizeItem.getColorArr().get(0).mImage));

        String subTitle = mCurrentSizeItem.name + "  " + mCurrentSizeItem.getSizeStr();
        mTextViewSubTitle.setText(subTitle);
        if(DTUtils.isTraditionalChineseCharacters()) {
            mTextViewSubTitle.setText(ChineseHelper.convertToTraditionalChinese(subTitle));
        }
        mEditColorAdapter = new EditColorAdapter(this, mCurrentSizeItem.getColorArr(), 0);
        mEditColorView.recyclerView.setAdapter(mEditColorAdapter);
        mEditColorAdapter.mEditColorInterface = index ->
                mImgViewColor.setImageDrawable(ContextCompat.getDrawable(EditActivity.this, mEditColorAdapter.mDatas.get(index).mImage));
    }

    /**
     * 获取控件的截图
     */
    private Bitmap getScreenBm(View view) {

		// Captures the view as rendered, so the magnifier shows screen pixels rather than raw
		// bitmap pixels.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
    }
    private boolean isInEditView(MotionEvent event) {
        // Builds the same frame rectangle as nextAction. The touch coordinates are relative to the
        // photo view, so this tests whether the finger is inside the visible frame.
        Rect rectClipMain = new Rect();
        Rect rectClipColor = new Rect();
        Rect rectClipResult = new Rect();

        mImgViewOriginal.getHitRect(rectClipMain);
        mImgViewColor.getHitRect(rectClipColor);
        rectClipResult.left = rectClipColor.left - rectClipMain.left;
        rectClipResult.right = rectClipResult.left + rectClipColor.width();
        rectClipResult.top = rectClipColor.top - rectClipMain.top;
        rectClipResult.bottom = rectClipResult.top + rectClipColor.height();

        if(rectClipResult.contains((int)event.getX(), (int)event.getY())){
            return true;
        }
        return false;
    }

    public static Bitmap getUMImage(Bitmap bitmap, MotionEvent event) {
        // Cuts a 60 dp square around the touch from the rendered view, clamped to stay inside it.
        // Example: at 3x density the square is 180 px and the half 90, so a touch at x 50 gives
        // left -40, which is clamped to 0. The 1:1 matrix leaves the crop unscaled.
        Matrix matrix = new Matrix();     //缩放比计算
        matrix.setScale(1f, 1f);

        float halfSize = 60 / 2.f;
        int left = (int) (event.getX() - DensityUtil.dp2px(halfSize));
        int top = (int) (event.getY() - DensityUtil.dp2px(halfSize));
        int size = DensityUtil.dp2px(60);
        int sLength = DensityUtil.dp2px(60);
        if(left < 0){
            left = 0;
        }
        if(top < 0){
            top = 0;
        }
        if(left + size >= bitmap.getWidth()){
            left = bitmap.getWidth() - size;
        }
        if(top + sLength >= bitmap.getHeight()){
            top = bitmap.getHeight() - sLength;
        }
        return Bitmap.createBitmap(bitmap, left, top, size, sLength, matrix, true);
    }

    /**
     * Clears transparent discs along the finger path and drives the magnifier. While enabled it
     * consumes every event on the photo view; otherwise it returns false.
     */
    class EraserOnTouchListoner implements View.OnTouchListener{

        boolean mEnable = false;


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(view != mImgViewOriginal || !mEnable){
                return false;
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                // The first erase after a restore marks the panel as having erasures.
                if(!mEraserView.mHasErase){
                    mEraserView.mHasErase = true;
                    mEraserView.restoreDisplay();
                }

                int px = (int) event.getX();
                int py = (int) event.getY();

                int size = 10;
                if(mEraserSizeIndex == 0){
                    size = 10;
                }else if(mEraserSizeIndex == 1){
                    size = 15;
                }else{
                    size = 25;
                }
                // Scans the square around the touch and clears pixels within the radius. Example:
                // with radius 15 at 100,100, pixel 100,85 at distance 15 is cleared, but 111,111
                // at about 15.56 is not.
                for (int i = px - size; i < px + size; i++) {
                    for (int j = py - size; j < py + size; j++) {
                        if (j > 0 && j < mBitmapEraser.getHeight() && i > 0 && i < mBitmapEraser.getWidth()) {
                            int interiorRadius = (i - px) * (i - px) + (j - py) * (j - py);
                            if (Math.sqrt(interiorRadius) <= size) {
                                mBitmapEraser.setPixel(i, j, Color.TRANSPARENT);
                            }
                        }
                    }
                }
                // During a stroke the unfiltered eraser bitmap is shown; the filtered image
                // returns on ACTION_UP.
                mImgViewOriginal.setImageBitmap(mBitmapEraser);
                //判断当前手势是不是在真实区域,放大
                if(isInEditView(event)){
                    mMagnification.setVisibility(View.VISIBLE);
                }else {
                    mMagnification.setVisibility(View.INVISIBLE);
                }
                // The magnifier samples the view after this move's erasure has been applied.
                mMagnificationImage.setImageBitmap(getUMImage(getScreenBm(mImgViewOriginal), event));
            }
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMagnificationSize.getLayoutParams();
                int size = 10;
                if(mEraserSizeIndex == 0){
                    size = 10;
                }else if(mEraserSizeIndex == 1){
                    size = 15;
                }else{
                    size = 25;
                }
                // Outline side is three times the radius: 30, 45 or 75.
                lp.width = size * 3;
                lp.height = size * 3;
                mMagnificationSize.setLayoutParams(lp);
            }
            if(event.getAction() == MotionEvent.ACTION_UP) {
                //放大image停止
                mMagnification.setVisibility(View.INVISIBLE);
                // The beauty filter runs again once per stroke, not on every move.
                mImgViewOriginal.setImageBitmap(getGPUImage());
            }
            return true;
        }
    }
}
