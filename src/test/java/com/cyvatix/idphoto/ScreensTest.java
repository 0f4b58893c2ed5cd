/*
 * Walks the app under Robolectric from the home screen through the editor to the size, result,
 * save, print and address screens, and opens the order screen, checking the key views of each.
 * openEditor answers the home screen's content pick with a PNG from the cache, then builds the
 * editor from the intent the home screen starts. follow builds whichever activity another one
 * started next. EditJobsTest reuses both static helpers.
 */
package com.cyvatix.idphoto;

import static com.cyvatix.idphoto.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.edit.EditActivity;
import com.cyvatix.idphoto.order.OrderActivity;
import com.cyvatix.idphoto.result.EditAddressActivity;
import com.cyvatix.idphoto.result.PrintActivity;
import com.cyvatix.idphoto.result.ResultActivity;
import com.cyvatix.idphoto.result.SaveActivity;
import com.cyvatix.idphoto.size.SizeActivity;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.clothes.ClothesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Each screen opens the way the app reaches it, with its layout, and no exception. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Before
    public void setUp() {
        // Runs before any activity is built, so each getInstance in the test creates a fresh
        // object instead of returning one made in an earlier test.
        TestSupport.resetSingleton(IDConfig.class, ProjectManager.class, ClothesManager.class, LocalOrderUtil.class);
    }

    /** Home, pick a portrait: the editor opens on it. */
    public static EditActivity openEditor() throws Exception {
        Bitmap portrait = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.rgb(200, 160, 140));
        return openEditor(portrait);
    }

    public static EditActivity openEditor(Bitmap portrait) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // await pumps the main looper until the network answer fills the first size list, and
        // fails after 15 s; the size data then exists before the editor and size screens open.
        await(() -> !ProjectManager.getInstance().mSizeList0.isEmpty());

        // PNG is lossless and keeps alpha, so the editor gets exactly the pixels passed in; the
        // quality argument has no effect for it.
        File file = new File(main.getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            portrait.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.main_pick).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The test plays the picker: it answers the GET_CONTENT request with the file's URI, and
        // receiveResult hands that to the home screen's result callback.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, next).setup();
        // setup sends no window focus change, so one is sent here; idling the looper then runs
        // what the editor posted before it is returned.
        controller.windowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Pops the next started intent, checks its target and builds that activity through setup.
     * Calls must follow the order in which activities were started; if none was started, next is
     * null and getComponent throws.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void editorSizeAndResultScreensOpen() throws Exception {
        EditActivity edit = openEditor();
        assertNotNull(((ImageView) edit.findViewById(R.id.edit_image_view_original)).getDrawable());

        ((BottomNavigationBar) edit.findViewById(R.id.edit_bottom_navigation_bar)).selectTab(4);
        SizeActivity size = follow(edit, SizeActivity.class);
        assertTrue(((ListView) size.findViewById(R.id.size_list)).getCount() > 0);

        edit.findViewById(R.id.edit_next).performClick();
        ResultActivity result = follow(edit, ResultActivity.class);
        assertNotNull(((ImageView) result.findViewById(R.id.result_image_view_Print)).getDrawable());

        // commit writes synchronously, so the save click already sees getApp as 2, the value for
        // which this test expects SaveActivity to open.
        result.getSharedPreferences("getApp", 0).edit().putInt("getApp", 2).commit();
        result.findViewById(R.id.result_btn_save).performClick();
        follow(result, SaveActivity.class);

        result.findViewById(R.id.result_btn_print).performClick();
        PrintActivity print = follow(result, PrintActivity.class);
        ListView rows = print.findViewById(R.id.print_list_view);
        // setup has laid the list out, so child 0 exists to click.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        follow(print, EditAddressActivity.class);
    }

    @Test
    public void orderScreenShowsBothTabs() {
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ViewPager pager = order.findViewById(R.id.order_view_page);
        // The order screen, built without extras, must hold two pages, and the switch to the
        // second must stick once posted work has run.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }
}
