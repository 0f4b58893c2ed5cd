/*
 * Performs each editor job with real input and checks what it changes: touches go through the
 * window's root view, seek bars are dragged and list cells are clicked. openEditor opens the
 * editor through ScreensTest on a portrait that shows 1:1 in the face view, so face view
 * coordinates are bitmap coordinates. Checks read the shown bitmaps, image matrices and cell
 * fills, plus two private editor fields through ReflectionHelpers. The garment and size tests rely
 * on the catalogue and size lists the app loads over the network.
 */
package com.cyvatix.idphoto.edit;

import static com.cyvatix.idphoto.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.ScreensTest;
import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.result.ResultActivity;
import com.cyvatix.idphoto.size.SizeActivity;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.clothes.ClothesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The editing jobs, each done from the home screen the way a user does it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditJobsTest {

    /**
     * Set by openEditor, which every test except the failed-pick one calls first.
     */
    private EditActivity edit;
    private ImageView face, clothing;

    @Before
    public void setUp() {
        TestSupport.resetSingleton(IDConfig.class, ProjectManager.class, ClothesManager.class, LocalOrderUtil.class);
    }

    /**
     * The portrait scales to 1080 x 1476, the face view's size, so it shows 1:1. Its left half is
     * transparent (the background colour shows there), its right half a fine two-tone texture.
     */
    private void openEditor() throws Exception {
        // A new ARGB_8888 bitmap starts fully transparent, so columns 0 to 134 stay clear; scaled
        // by 4, 270 x 369 becomes 1080 x 1476.
        Bitmap portrait = Bitmap.createBitmap(270, 369, Bitmap.Config.ARGB_8888);
        // Choosing the colour by the parity of x + y gives a pixel checkerboard, which any
        // smoothing filter changes, unlike a flat area.
        for (int x = 135; x < 270; x++)
            for (int y = 0; y < 369; y++)
                portrait.setPixel(x, y, (x + y) % 2 == 0 ? Color.rgb(210, 170, 150) : Color.rgb(180, 140, 120));
        edit = ScreensTest.openEditor(portrait);
        face = edit.findViewById(R.id.edit_image_view_original);
        clothing = edit.findViewById(R.id.edit_image_view_clothing);
        // An identity matrix means no scale or offset in the face view, which every pixel position
        // used below relies on.
        assertTrue(face.getImageMatrix().isIdentity());
    }

    /**
     * In these tests tab 1 shows the women's garments and the eraser, tab 2 the men's garments and
     * tab 3 the colours, and tab 4 opens the size screen.
     */
    private void tab(int index) {
        ((BottomNavigationBar) edit.findViewById(R.id.edit_bottom_navigation_bar)).selectTab(index);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fingers at the given points of v (x, y pairs), sent through the window as a user's. */
    private static void touch(View v, int action, float... xy) {
        // The points are given relative to v but dispatched at the root, so v's offset in the
        // window is added to each.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids are the indexes 0 to n - 1, so a second finger always has id 1.
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = at[0] + xy[2 * i];
            points[i].y = at[1] + xy[2 * i + 1];
        }
        // Down and event times are 0, meta and button state 0, precision 1, and device, edge
        // flags, source and flags 0. Dispatch from the root lets parents and hit testing handle
        // the event as they would a user's touch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, n, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
        v.getRootView().dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event lets posted updates land before the caller asserts.
        idle();
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // One move between down and up, so the whole offset arrives in one step.
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void slide(View seekBar, float to) {
        // Presses the bar's middle and drags along its centre line to the fraction to of its
        // width: 0 ends at the left edge, 1 at the right.
        float y = seekBar.getHeight() / 2f;
        drag(seekBar, seekBar.getWidth() / 2f, y, to * seekBar.getWidth(), y);
    }

    private static View cell(View list, int position) {
        // Idles first so the recycler has laid out; a cell that is not laid out comes back null.
        idle();
        return ((RecyclerView) list).getLayoutManager().findViewByPosition(position);
    }

    private static View row(ListView list, int position) {
        // populateItems makes the shadow list create its rows; getChildAt counts from the first
        // visible row, which matches the position because these lists are never scrolled.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private int swatch(int image) {
        // A swatch's colour is taken as one pixel of its decoded drawable.
        return BitmapFactory.decodeResource(edit.getResources(), image).getPixel(24, 24);
    }

    private Bitmap eraserLayer() {
        return ReflectionHelpers.getField(edit, "mBitmapEraser");
    }

    /**
     * Columns 600 to 799 of the face view lie in the textured right half, which starts at 135 x 4
     * = 540, so any filtering shows there.
     */
    private static boolean rowDiffers(Bitmap a, Bitmap b, int y) {
        for (int x = 600; x < 800; x++)
            if (a.getPixel(x, y) != b.getPixel(x, y))
                return true;
        return false;
    }

    /** A cell is marked by the selected style's fill. */
    private static boolean marked(View cell) {
        // The no-garment cell has a text view in place of the image view, so the text view is
        // checked when the image view is absent.
        View mark = cell.findViewById(R.id.edit_clothing_image_view);
        if (mark == null)
            mark = cell.findViewById(R.id.edit_clothing_text_view_no);
        return ((GradientDrawable) mark.getBackground()).getColor().getDefaultColor() == 0xFF90CAF9;
    }

    @Test
    public void pickedFileThatDoesNotDecodeShowsFailureAndOpensNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = new File(main.getCacheDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        }
        main.findViewById(R.id.main_pick).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The home screen must report the decode failure as a toast and must not start the editor.
        assertEquals(main.getString(R.string.id_image_deal_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void skinCareBarsFilterTheFaceAndZeroShowsTheEraserLayer() throws Exception {
        openEditor();
        View bar0 = edit.findViewById(R.id.edit_filter_seek_bar0);
        View bar1 = edit.findViewById(R.id.edit_filter_seek_bar1);
        slide(bar0, 0);
        slide(bar1, 0);
        // With both bars at 0 the face view must show the eraser layer object itself, not a
        // filtered copy.
        assertSame(eraserLayer(), shown(face));

        slide(bar0, 1);
        // Each bar alone at its top, with the other at 0, must change the texture along row 700.
        assertTrue(rowDiffers(shown(face), eraserLayer(), 700));
        slide(bar0, 0);
        slide(bar1, 1);
        assertTrue(rowDiffers(shown(face), eraserLayer(), 700));
    }

    @Test
    public void garmentFromEitherBarIsMarkedInBothListsAndFirstCellRemovesIt() throws Exception {
        openEditor();
        View women = ((EditClothingView) edit.findViewById(R.id.edit_clothing_view_women)).mRecyclerViewClothes;
        View men = ((EditClothingView) edit.findViewById(R.id.edit_clothing_view_man)).mRecyclerViewClothes;
        // the remote catalogue adds a downloaded garment at the head of the men's bar
        await(() -> ((RecyclerView) men).getAdapter().getItemCount() == 4);

        // Cell 1 is the first garment in the list, because cell 0 is the no-garment cell used
        // below.
        tab(1);
        cell(women, 1).performClick();
        // The chosen garment shows at its bitmap width of 300, and only its own list marks it.
        assertEquals(300, shown(clothing).getWidth());
        assertTrue(marked(cell(women, 1)));
        assertFalse(marked(cell(men, 0)) || marked(cell(men, 1)));

        // A garment chosen in the men's bar must clear the mark in the women's list.
        tab(2);
        cell(men, 1).performClick();
        assertEquals(300, shown(clothing).getWidth());
        assertTrue(marked(cell(men, 1)));
        assertFalse(marked(cell(women, 0)) || marked(cell(women, 1)));

        cell(men, 0).performClick();
        // The first cell of either list sets the current id to -1 and marks the first cell in both
        // lists, and the clothing view then shows a transparent bitmap.
        assertEquals("-1", ClothesManager.getInstance().mCurrentClothesID);
        assertTrue(marked(cell(men, 0)) && marked(cell(women, 0)));
        assertEquals(0, Color.alpha(shown(clothing).getPixel(4, 4)));
        Matrix before = new Matrix(clothing.getImageMatrix());
        // With no garment, dragging the clothing view must leave its matrix unchanged.
        drag(clothing, 540, 1000, 600, 1050);
        assertEquals(before, clothing.getImageMatrix());
    }

    @Test
    public void garmentDragsAndPinchesFromWhereItIs() throws Exception {
        openEditor();
        tab(1);
        cell(((EditClothingView) edit.findViewById(R.id.edit_clothing_view_women)).mRecyclerViewClothes, 1).performClick();
        // Copied, because the expected matrix is built up step by step and compared with the
        // view's after each gesture.
        Matrix expected = new Matrix(clothing.getImageMatrix());

        // first drag: touching down must not move the garment
        touch(clothing, MotionEvent.ACTION_DOWN, 540, 1000);
        assertEquals(expected, clothing.getImageMatrix());
        touch(clothing, MotionEvent.ACTION_MOVE, 600, 1050);
        touch(clothing, MotionEvent.ACTION_UP, 600, 1050);
        // The drag from (540, 1000) to (600, 1050) moves the garment by 600 - 540 = 60 and 1050 -
        // 1000 = 50.
        expected.postTranslate(60, 50);
        assertEquals(expected, clothing.getImageMatrix());

        // pinch 200 px apart to 300 px: 1.5 times about the fingers' first midpoint
        touch(clothing, MotionEvent.ACTION_DOWN, 500, 1000);
        // A second finger, pointer index 1, goes down at (700, 1000), which is 200 px from the
        // first, with the midpoint at (600, 1000).
        touch(clothing, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 1000, 700, 1000);
        // It moves to (800, 1000), so the gap grows to 300 px, a ratio of 300 / 200 = 1.5.
        touch(clothing, MotionEvent.ACTION_MOVE, 500, 1000, 800, 1000);
        touch(clothing, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 1000, 800, 1000);
        touch(clothing, MotionEvent.ACTION_UP, 500, 1000);
        // The scale pivots on the first midpoint (600, 1000), not the current one at (650, 1000).
        expected.postScale(1.5f, 1.5f, 600, 1000);
        assertEquals(expected, clothing.getImageMatrix());

        drag(clothing, 400, 900, 380, 940);
        // The next drag starts from the scaled state: going from (400, 900) to (380, 940) adds -20
        // and 40 in view pixels.
        expected.postTranslate(-20, 40);
        assertEquals(expected, clothing.getImageMatrix());
    }

    @Test
    public void eraserClearsItsRadiusWithMagnifierAndRestoreKeepsItOn() throws Exception {
        openEditor();
        tab(1);
        EditEraserView eraser = edit.findViewById(R.id.edit_eraser_view);
        View magnifier = edit.findViewById(R.id.edit_magnification_bg);
        eraser.mBtnEraser.performClick();

        View[] sizes = {eraser.mBtnSize0, eraser.mBtnSize1, eraser.mBtnSize2};
        // Expected radii of the three size buttons, in face view pixels.
        int[] radius = {10, 15, 25};
        for (int i = 0; i < 3; i++) {
            sizes[i].performClick();
            // Rows 500, 700 and 900 are 200 px apart, more than twice the largest radius, so the
            // circles never overlap; x = 600 lies in the opaque half.
            int x = 600, y = 500 + 200 * i;
            touch(face, MotionEvent.ACTION_DOWN, x, y);
            // The magnifier shows while the finger is down and hides on up.
            assertEquals(View.VISIBLE, magnifier.getVisibility());
            assertEquals(0, Color.alpha(eraserLayer().getPixel(x - radius[i], y)));
            assertEquals(0, Color.alpha(eraserLayer().getPixel(x, y - radius[i])));
            // A pixel exactly at the radius is cleared and the next one out is not; for radius 25
            // that means x = 575 is cleared and x = 574 is kept, still right of 540.
            assertEquals(255, Color.alpha(eraserLayer().getPixel(x - radius[i] - 1, y)));
            touch(face, MotionEvent.ACTION_UP, x, y);
            assertEquals(View.INVISIBLE, magnifier.getVisibility());
        }

        // Restore makes the whole layer opaque again, yet the eraser stays on, so the next touch
        // clears the same pixel.
        eraser.mBtnRestore.performClick();
        assertEquals(255, Color.alpha(eraserLayer().getPixel(600, 500)));
        touch(face, MotionEvent.ACTION_DOWN, 600, 500);
        assertEquals(0, Color.alpha(eraserLayer().getPixel(600, 500)));
    }

    @Test
    public void swatchesOfTheSizeColourTheFrame() throws Exception {
        openEditor();
        tab(3);
        ImageView frame = edit.findViewById(R.id.edit_image_view_color);
        View swatches = ((EditColorView) edit.findViewById(R.id.edit_color_view)).recyclerView;
        SizeItem size = ProjectManager.getInstance().mSizeList0.get(0);
        // The swatch count must match the colours of the first entry in the first size list.
        assertEquals(size.getColorArr().size(), ((RecyclerView) swatches).getAdapter().getItemCount());
        for (int i = size.getColorArr().size() - 1; i >= 0; i--) {
            cell(swatches, i).performClick();
            // Draws the frame view into a bitmap of its own size and takes the centre pixel, which
            // must match the swatch.
            Bitmap drawn = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            frame.draw(new Canvas(drawn));
            assertEquals(swatch(size.getColorArr().get(i).mImage), drawn.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        }
    }

    @Test
    public void sizeListsReachBothSublistsAndTheChosenSizeReshapesTheFrame() throws Exception {
        openEditor();
        tab(4);
        SizeActivity size = ScreensTest.follow(edit, SizeActivity.class);
        ListView list = size.findViewById(R.id.size_list);
        // The last two rows lead to the sublists: certificates at count - 2 and visas at count -
        // 1, with Chinese titles.
        int certificates = list.getCount() - 2;
        assertEquals("各类证件", ((TextView) row(list, certificates).findViewById(R.id.size_textView_title)).getText());
        list.performItemClick(row(list, certificates), certificates, 0);
        // Clicking it replaces the rows with the certificate list, mSizeList1.
        assertEquals(ProjectManager.getInstance().mSizeList1.size(), list.getCount());
        size.findViewById(R.id.size_close).performClick();
        // The first close returns from the sublist without finishing; the second finishes with
        // RESULT_CANCELED.
        assertFalse(size.isFinishing());
        size.findViewById(R.id.size_close).performClick();
        assertTrue(size.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(size).getResultCode());
        // Robolectric does not pass results between activities built apart, so the cancel is
        // handed to the editor by hand.
        shadowOf(edit).receiveResult(size.getIntent(), Activity.RESULT_CANCELED, null);

        tab(4);
        size = ScreensTest.follow(edit, SizeActivity.class);
        list = size.findViewById(R.id.size_list);
        assertEquals("各类签证", ((TextView) row(list, certificates + 1).findViewById(R.id.size_textView_title)).getText());
        list.performItemClick(row(list, certificates + 1), certificates + 1, 0);
        // Row 1 of the visa list is entry 1 of mSizeList2, read before the click so it can be
        // compared later.
        SizeItem visa = ProjectManager.getInstance().mSizeList2.get(1);
        list.performItemClick(row(list, 1), 1, 0);
        assertTrue(size.isFinishing());
        // The size screen's real result code and intent are forwarded the same way.
        shadowOf(edit).receiveResult(size.getIntent(), shadowOf(size).getResultCode(), shadowOf(size).getResultIntent());
        idle();

        View photo = edit.findViewById(R.id.edit_image_bg_layout);
        assertEquals(648, photo.getWidth());
        // The frame keeps width 648 and scales its height by the size's ratio with integer
        // division; for a 35 x 45 size that gives 648 * 45 / 35 = 833.
        assertEquals(648 * Integer.parseInt(visa.height) / Integer.parseInt(visa.width), photo.getHeight());
        // The subtitle is the size's name, two spaces, then its size string.
        assertEquals(visa.name + "  " + visa.getSizeStr(), ((TextView) edit.findViewById(R.id.edit_sub_title)).getText().toString());
        assertEquals(visa.getColorArr().size(), ((EditColorView) edit.findViewById(R.id.edit_color_view)).recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void backAsksFirstAndOnlyConfirmCloses() throws Exception {
        openEditor();
        edit.findViewById(R.id.edit_back).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_neg).performClick();
        // The negative button only closes the dialog; the editor stays open.
        assertFalse(dialog.isShowing() || edit.isFinishing());

        // System back raises the same dialog, and only its positive button finishes the editor.
        edit.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_pos).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void nextComposesColourFaceAndGarmentInTheFrame() throws Exception {
        openEditor();
        tab(3);
        // Picks swatch 1, which ImageManager must record as result colour 1.
        cell(((EditColorView) edit.findViewById(R.id.edit_color_view)).recyclerView, 1).performClick();
        tab(1);
        cell(((EditClothingView) edit.findViewById(R.id.edit_clothing_view_women)).mRecyclerViewClothes, 1).performClick();
        edit.findViewById(R.id.edit_next).performClick();
        // Consumes the result screen's intent; the composed image is then read from ImageManager.
        ScreensTest.follow(edit, ResultActivity.class);

        ImageManager images = ImageManager.getInstance();
        View frame = edit.findViewById(R.id.edit_image_view_color);
        Bitmap result = images.mBitmapResult;
        // The composed bitmap has the frame view's size, and the result keeps the editor's own
        // size item object.
        assertEquals(frame.getWidth(), result.getWidth());
        assertEquals(frame.getHeight(), result.getHeight());
        assertEquals(1, images.mResultColor);
        assertSame(ReflectionHelpers.getField(edit, "mCurrentSizeItem"), images.mResultSizeItem);

        // the frame's top left corner in the face view
        Rect inFace = new Rect(), inFrame = new Rect();
        face.getHitRect(inFace);
        frame.getHitRect(inFrame);
        // Hit rects are in parent coordinates; their difference is taken as the frame's offset in
        // the face view.
        int left = inFrame.left - inFace.left, top = inFrame.top - inFace.top;
        // the colour the user saw on the blue swatch
        assertEquals(swatch(R.drawable.color_blue), result.getPixel(300 - left, 500 - top));
        // Point (700, 500) is in the textured half, where the face's own pixel must come through.
        assertEquals(shown(face).getPixel(700, 500), result.getPixel(700 - left, 500 - top));
        float[] garment = {150, 100};
        clothing.getImageMatrix().mapPoints(garment);
        // The garment's pixel (150, 100) is mapped through its image matrix into face view
        // coordinates and then shifted into the result.
        assertEquals(shown(clothing).getPixel(150, 100), result.getPixel((int) garment[0] - left, (int) garment[1] - top));
    }
}
