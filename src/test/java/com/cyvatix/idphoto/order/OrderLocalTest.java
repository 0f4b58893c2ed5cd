/*
 * Robolectric tests of the orders screen's electronic tab, which lists orders stored through
 * LocalOrderUtil; native graphics mode gives bitmaps real pixels. setUp resets the shared
 * singletons, gives PYManager a fresh user id, marks the id type as known and waits for
 * ProjectManager's remote size list so that two SizeItem values exist. Each test stores orders
 * with saveOrder, opens the screen with openOrders, and drives rows, dialogs and pull gestures
 * through the static helpers, which OrderPrintTest imports too. Payment tests install a package
 * under the payment app's name and follow the payment page started for a result. They then either
 * come back cancelled and see the unpaid dialog, or first swap in PaidPYManager so the status
 * checks report the order paid.
 */
package com.cyvatix.idphoto.order;

import static com.cyvatix.idphoto.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.result.PrintActivity;
import com.cyvatix.idphoto.size.SizeItem;
import com.cyvatix.idphoto.util.DTUtils;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The orders screen and its electronic (local orders) tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderLocalTest {
    /**
     * The colours differ widely in every channel, so gallery's summed-distance threshold of 12 can
     * tell them apart even after JPEG shifts a channel slightly.
     */
    private static final int RED = Color.rgb(200, 30, 30), BLUE = Color.rgb(30, 60, 200), GREEN = Color.rgb(40, 160, 60);
    private Application app;
    /**
     * The first and second entries of ProjectManager's mSizeList0, taken in setUp after the remote
     * load; the tests use them as the one-inch and two-inch sizes.
     */
    private SizeItem mOneInch, mTwoInch;

    @Before
    public void setUp() {
        // Resetting these singletons drops the images, stored orders, ids and payment manager left
        // behind by an earlier test.
        TestSupport.resetSingleton(IDConfig.class, ProjectManager.class, LocalOrderUtil.class, ImageManager.class, UserIDManager.class, PYManager.class);
        app = RuntimeEnvironment.getApplication();
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // as on a device
        // A new id per run keeps the payment orders this test places apart from those of other
        // runs.
        PYManager.getInstance().mUserID = "L" + System.nanoTime();
        UserIDManager.getInstance().mUserIDType = 1; // an id is known: the print tab asks for no e-mail
        // The size list arrives asynchronously, so the test waits until at least two entries exist
        // before it reads indexes 0 and 1.
        ProjectManager.getInstance().loadRemoteData();
        await(() -> ProjectManager.getInstance().mSizeList0.size() > 1);
        mOneInch = ProjectManager.getInstance().mSizeList0.get(0);
        mTwoInch = ProjectManager.getInstance().mSizeList0.get(1);
    }

    @After
    public void tearDown() {
        // Resetting PYManager after each test drops any PaidPYManager that payingServer put into
        // its instance field.
        TestSupport.resetSingleton(PYManager.class);
    }

    /** A local order saved the way ResultActivity/SaveActivity.localOrderSave save one. */
    static OrderLocalItem saveOrder(int colour, boolean paid, SizeItem... sizes) {
        // Busy-waits until the millisecond changes, so orders saved back to back get different
        // stamps for their file names.
        long before = System.currentTimeMillis();
        while (System.currentTimeMillis() == before) // order id and file names are the time in ms
            Thread.onSpinWait();
        // Each photo is one solid colour, so its centre pixel identifies the order in later
        // checks.
        Bitmap photo = Bitmap.createBitmap(360, 420, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        OrderLocalItem item = new OrderLocalItem();
        item.initData();
        item.setMColorFlag(0);
        // Each size adds one goods name, width and height plus two title and info pairs: the
        // single photo with its mm dimensions, and the sheet with its count per sheet. Two sizes
        // therefore make four rows in the order's inner list.
        for (SizeItem size : sizes) {
            item.getMGoodsNameArr().add(size.name);
            item.getMWidthArr().add(size.width);
            item.getMHeightArr().add(size.height);
            item.getMTitleArr().add(size.name + "单张照");
            item.getMInfoArr().add("(" + size.width + "x" + size.height + "mm)");
            item.getMTitleArr().add(size.name + "排版照");
            item.getMInfoArr().add("(每版" + size.num + "张)");
        }
        String ts = String.valueOf(System.currentTimeMillis());
        // Writes the same bitmap three times under hidden names that share the timestamp: indexes
        // 0 and 2 as PNG and index 1 as JPEG, matching the image, JPG and PNG names set on the
        // item next.
        assertTrue(DTUtils.imageSave(".idPhoto_0_" + ts, photo, Bitmap.CompressFormat.PNG));
        assertTrue(DTUtils.imageSave(".idPhoto_1_" + ts, photo, Bitmap.CompressFormat.JPEG));
        assertTrue(DTUtils.imageSave(".idPhoto_2_" + ts, photo, Bitmap.CompressFormat.PNG));
        item.setMImgName(".idPhoto_0_" + ts);
        item.setMImgNameJpg(".idPhoto_1_" + ts);
        item.setMImgNamePng(".idPhoto_2_" + ts);
        item.setMPay(paid); // paid as ResultActivity marks a free order
        LocalOrderUtil.getInstance().addLocalOrder(item);
        return item;
    }

    static OrderActivity openOrders() {
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // Idling after setup lets the list loading the screen posted run before tests read rows.
        idle();
        return activity;
    }

    static void idle() {
        // Runs main-looper tasks due within the next 100 ms of emulated time, not only the ones
        // ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View row(ListView list, int i) {
        idle();
        // i is an adapter position; subtracting the first visible position turns it into a child
        // index. The result is null for a row that is not laid out.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** A finger drag on the view by dy pixels, down from the top or up from the bottom. */
    static void drag(View view, float dy) {
        idle();
        long t = SystemClock.uptimeMillis();
        // A positive dy starts 100 px below the top and moves down, a pull to refresh; a negative
        // dy starts 100 px above the bottom and moves up, a pull to load more. For dy = 1500 the
        // ten moves step y from 100 by 150 each, up to 1600, 10 ms apart, and the up comes at 120
        // ms.
        float y = dy > 0 ? 100 : view.getHeight() - 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300, y + dy * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 300, y + dy, 0));
        idle();
    }

    /** Taps the view with this text in the dialog shown last. */
    static void tap(String text) {
        // Fails if the latest dialog is not showing. If find returns null because no view has
        // exactly this text, the click throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View v = find(dialog.getWindow().getDecorView(), text);
        v.performClick();
        idle();
    }

    /**
     * Depth-first search in child order. It returns the first TextView, including subclasses such
     * as Button, whose whole text equals the given text.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The gallery's pictures as "WxH", marked " *" where the centre has about this colour. */
    static List<String> gallery(int colour) {
        List<String> saved = new ArrayList<>();
        // listFiles returns null when DCIM/Camera does not exist, and that case counts as an empty
        // gallery.
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        for (File f : files == null ? new File[0] : files) {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            int c = centre(b); // JPEG may move a channel a little
            // Sum of the absolute channel differences, below 12. For example, a centre of (199,
            // 31, 32) compared with RED (200, 30, 30) sums to 4 and is marked.
            boolean near = Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour)) + Math.abs(Color.blue(c) - Color.blue(colour)) < 12;
            saved.add(b.getWidth() + "x" + b.getHeight() + (near ? " *" : ""));
        }
        // Sorting makes the result independent of file order, so tests can compare against fixed
        // lists.
        Collections.sort(saved);
        return saved;
    }

    static int centre(Bitmap b) {
        // Integer division picks (w/2, h/2), for example (180, 210) in a 360x420 photo.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Pays with WeChat (installed) and comes back from the payment page unpaid; returns its address. */
    static String pay(Activity screen, View payButton, int requestCode) {
        ShadowActivity.IntentForResult page = payPage(screen, payButton, requestCode);
        // A cancelled result with no data is how the test returns from the payment page. The
        // screen then checks the payment itself, and the page URI is returned so tests can read
        // the order number in it.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        return page.intent.getData().toString();
    }

    /** Pays with WeChat (installed) up to the payment page; returns the page's start. */
    static ShadowActivity.IntentForResult payPage(Activity screen, View payButton, int requestCode) {
        // Installing a package under the payment app's name makes that app count as installed, so
        // tapping its option in the pay dialog leads on to the payment page.
        ApplicationInfo wechat = new ApplicationInfo();
        wechat.packageName = "com.tencent.mm";
        PackageInfo info = new PackageInfo();
        info.packageName = wechat.packageName;
        info.applicationInfo = wechat;
        shadowOf(screen.getPackageManager()).installPackage(info);
        payButton.performClick();
        tap(screen.getString(R.string.id_pay_wx));
        // The one-element array lets the lambda keep the intent it polled. await retries because
        // the page start may only come after background work.
        ShadowActivity.IntentForResult[] page = new ShadowActivity.IntentForResult[1];
        await(() -> (page[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        // The request code shows which tab started the page: the tests pass 1000 for the
        // electronic tab and 2000 for the print tab.
        assertEquals(requestCode, page[0].requestCode);
        return page[0];
    }

    /** Runs the payment checks, 3 s apart, until the text shows in a dialog. */
    static void awaitDialog(String text) {
        await(() -> {
            // Each poll advances emulated time by 3 s so the next scheduled payment check runs. It
            // then looks for a showing dialog that contains the text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
        });
    }

    @Test
    public void ordersScreenOpensOnTheElectronicTabOrAfterAPrintOrderOnThePrintTab() {
        OrderActivity orders = openOrders();
        // Without the order flag the screen opens on page 0, and its back button only finishes the
        // screen without starting anything.
        assertEquals(0, ((ViewPager) orders.findViewById(R.id.order_view_page)).getCurrentItem());
        orders.findViewById(R.id.order_back).performClick();
        assertTrue(orders.isFinishing());
        assertNull(shadowOf(orders).getNextStartedActivity());

        ImageManager.getInstance().mOrderFlag = true; // PrintActivity sets it before opening orders
        orders = openOrders();
        assertEquals(1, ((ViewPager) orders.findViewById(R.id.order_view_page)).getCurrentItem());
        // After a print order, back starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, which the
        // mask checks, so the task restarts at home.
        orders.onBackPressed();
        Intent home = shadowOf(orders).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void savedOrdersAreListedNewestFirstAndRefreshOnPull() {
        OrderLocalItem older = saveOrder(RED, false, mOneInch);
        OrderLocalItem newer = saveOrder(BLUE, false, mOneInch, mTwoInch);
        OrderActivity orders = openOrders();
        ListView list = orders.findViewById(R.id.order_local_list);
        // Two orders, newest first, so the top row is the blue order.
        assertEquals(2, list.getCount());
        View top = row(list, 0);
        assertTrue(((TextView) top.findViewById(R.id.order_local_more_order_id)).getText().toString().endsWith(newer.getMOrderID()));
        assertEquals(BLUE, centre(((BitmapDrawable) ((ImageView) top.findViewById(R.id.order_local_more_image)).getDrawable()).getBitmap()));
        ListView sizes = top.findViewById(R.id.order_local_more_list_view);
        // Two sizes give two title and info pairs each, which makes four rows; row 2 is the second
        // size's single photo, whose info is its mm dimensions.
        assertEquals(4, sizes.getCount());
        assertEquals("(" + mTwoInch.width + "x" + mTwoInch.height + "mm)",
                ((TextView) sizes.getAdapter().getView(2, null, sizes).findViewById(R.id.order_local_more_list_desc)).getText().toString());
        assertTrue(((TextView) row(list, 1).findViewById(R.id.order_local_more_order_id)).getText().toString().endsWith(older.getMOrderID()));

        // An order stored after the screen opened only appears after a 1500 px downward pull
        // triggers a refresh.
        OrderLocalItem newest = saveOrder(GREEN, false, mOneInch);
        drag(orders.findViewById(R.id.order_local_refresh), 1500);
        assertEquals(3, list.getCount());
        assertTrue(((TextView) row(list, 0).findViewById(R.id.order_local_more_order_id)).getText().toString().endsWith(newest.getMOrderID()));
    }

    @Test
    public void copyPutsTheOrderNumberOnTheClipboardAndDeleteAsksFirst() {
        OrderLocalItem order = saveOrder(RED, false, mOneInch);
        OrderActivity orders = openOrders();
        ListView list = orders.findViewById(R.id.order_local_list);
        row(list, 0).findViewById(R.id.order_local_more_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(order.getMOrderID(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(list, 0).findViewById(R.id.order_local_more_delete).performClick();
        // Delete only opens a confirm dialog, so the order is still stored. Only tapping OK
        // empties both the store and the list.
        assertEquals(1, LocalOrderUtil.getInstance().selectAllLocalOrder().size());
        tap(app.getString(R.string.id_ok));
        assertTrue(LocalOrderUtil.getInstance().selectAllLocalOrder().isEmpty());
        assertEquals(0, list.getCount());
    }

    @Test
    public void printOpensPrintScreenWithTheOrdersPhotoColourAndSize() {
        // Setting a non-zero colour first shows that print replaces mResultColor with the order's
        // colour flag 0 rather than keeping it.
        ImageManager.getInstance().mResultColor = 2;
        // With the sizes in this order the two-inch one comes first, and print takes it as the
        // result size.
        saveOrder(BLUE, false, mTwoInch, mOneInch);
        OrderActivity orders = openOrders();
        row(orders.findViewById(R.id.order_local_list), 0).findViewById(R.id.order_local_more_print).performClick();
        Intent print = shadowOf(orders).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        ImageManager images = ImageManager.getInstance();
        assertEquals(BLUE, centre(images.mBitmapResult));
        assertEquals(BLUE, centre(images.mBitmapEdit));
        assertEquals(0, images.mResultColor);
        assertEquals(mTwoInch.name, images.mResultSizeItem.name);
        // Building PrintActivity from the started intent checks that it can set up with the images
        // print placed in ImageManager.
        Robolectric.buildActivity(PrintActivity.class, print).setup();
    }

    @Test
    public void payGoesThroughPYManagerAndEndsUnpaid() {
        saveOrder(RED, false, mOneInch);
        OrderActivity orders = openOrders();
        // Request code 1000 marks the electronic tab's payment page. After the cancelled return,
        // the checks run until the unpaid dialog shows.
        String page = pay(orders, row(orders.findViewById(R.id.order_local_list), 0).findViewById(R.id.order_local_more_pay), 1000);
        awaitDialog(app.getString(R.string.id_pay_failure_desc0));
        // the order now carries the payment order's number; the check on refresh keeps it unpaid
        OrderLocalItem stored = LocalOrderUtil.getInstance().selectAllLocalOrder().get(0);
        // The page URI ends with the number the stored order now carries.
        assertTrue(page.endsWith("order=" + stored.getMOrderID()));
        assertFalse(stored.getMPay());
        View top = row(orders.findViewById(R.id.order_local_list), 0);
        assertEquals(View.VISIBLE, top.findViewById(R.id.order_local_more_pay).getVisibility());
    }

    @Test
    public void saveOfAPaidOrderWritesItsPhotosAndSheetsToTheGallery() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveOrder(BLUE, true, mOneInch, mTwoInch);
        OrderActivity orders = openOrders();
        View save = row(orders.findViewById(R.id.order_local_list), 0).findViewById(R.id.order_local_more_save);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        await(() -> app.getString(R.string.id_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // the one-inch photo as saved, the two-inch one cut from it, and a print sheet for each
        assertEquals(List.of("300x420 *", "3192x2142", "3192x2142", "360x420 *"), gallery(BLUE));
    }

    /** A payment server that reports every order it has paid. */
    static class PaidPYManager extends PYManager {
        @Override
        public void pyQueryOrderDetailBuy(String orderID, boolean flag, QueryOrderInterface listener) {
            super.pyQueryOrderDetailBuy(orderID, flag, (ok, detail) -> {
                if (ok)
                    detail.status = 2;
                listener.callback(ok, detail);
            });
        }

        /**
         * Routing the C variant through the overridden query means both kinds of check report
         * paid.
         */
        @Override
        public void pyQueryOrderDetailCBuy(String orderID, boolean flag, QueryOrderInterface listener) {
            pyQueryOrderDetailBuy(orderID, flag, listener);
        }
    }

    static void payingServer() throws Exception {
        // Replaces the PYManager singleton through its private static instance field. The new
        // instance needs its own user id, and tearDown resets it.
        Field instance = PYManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new PaidPYManager());
        PYManager.getInstance().mUserID = "L" + System.nanoTime();
    }

    @Test
    public void aRefreshMarksPaidAnOrderThePaymentServerReportsPaid() throws Exception {
        payingServer();
        OrderLocalItem order = saveOrder(RED, false, mOneInch);
        AtomicReference<String> placed = new AtomicReference<>();
        // Places a real payment order and stores its number as the local order's id. The payment
        // check on opening then queries that number and, through PaidPYManager, finds it paid.
        PYManager.getInstance().pyPlaceOrder(0, "1004:1", "0804", (ok, model) -> placed.set(model.orderID));
        await(() -> placed.get() != null);
        order.setMOrderID(placed.get()); // as payAction keeps the payment order's number
        LocalOrderUtil.getInstance().updateLocalOrder(order);
        OrderActivity orders = openOrders();
        // Waits on the store rather than the view because the check answers only after a round
        // trip.
        await(() -> LocalOrderUtil.getInstance().selectAllLocalOrder().get(0).getMPay());
        assertEquals(View.VISIBLE, row(orders.findViewById(R.id.order_local_list), 0).findViewById(R.id.order_local_more_save).getVisibility());
    }

    @Test
    public void afterPayingTheOrdersOwnPhotoIsSaved() throws Exception {
        payingServer();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The green bitmap is the session's photo, so finding red in the gallery proves the save
        // used the order's own photo.
        Bitmap other = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        other.eraseColor(GREEN); // the photo being edited in this session
        ImageManager.getInstance().mBitmapResult = other;
        ImageManager.getInstance().mBitmapPrint = other;
        saveOrder(RED, false, mOneInch);
        OrderActivity orders = openOrders();
        pay(orders, row(orders.findViewById(R.id.order_local_list), 0).findViewById(R.id.order_local_more_pay), 1000);
        await(() -> app.getString(R.string.id_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(LocalOrderUtil.getInstance().selectAllLocalOrder().get(0).getMPay());
        // With one size the gallery gets one sheet and the 360x420 photo, marked as red.
        assertEquals(List.of("3192x2142", "360x420 *"), gallery(RED));
    }

    @Test
    public void aPaymentAnsweredAfterTheScreenIsRebuiltStillSavesTheOrdersPhoto() throws Exception {
        payingServer();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveOrder(RED, false, mOneInch);
        // recreate destroys this screen and builds a new one, so callOnActivityResult delivers
        // code 1000 to an instance that never started the payment.
        ActivityController<OrderActivity> orders = Robolectric.buildActivity(OrderActivity.class).setup();
        payPage(orders.get(), row(orders.get().findViewById(R.id.order_local_list), 0).findViewById(R.id.order_local_more_pay), 1000);
        orders.recreate(); // the device turned while the payment page was open
        shadowOf(orders.get()).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
        await(() -> app.getString(R.string.id_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("3192x2142", "360x420 *"), gallery(RED));
    }

    @Test
    public void leavingTheScreenWhileAPaymentIsCheckedIsQuiet() throws Exception {
        saveOrder(RED, false, mOneInch);
        ActivityController<OrderActivity> orders = Robolectric.buildActivity(OrderActivity.class).setup();
        pay(orders.get(), row(orders.get().findViewById(R.id.order_local_list), 0).findViewById(R.id.order_local_more_pay), 1000);
        // After destroy, ten rounds each sleep 300 ms to allow background replies and then advance
        // 3 s of emulated time to run the scheduled checks. The test has no assertions and passes
        // if none of this throws.
        orders.pause().stop().destroy(); // back while the checks run
        for (int i = 0; i < 10; i++) { // checks 3 s apart, the last one would show the unpaid dialog
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }
}
