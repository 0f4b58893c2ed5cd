/*
 * Drives the result screen and its follow-on save, print and address screens through taps, the way
 * a user reaches them from the editor's next button, and checks what each path leaves behind. The
 * path covers the photo and sheet shown, gallery files, local orders, the pay sheet and the
 * payment page intent, the server's order list and the delivery address. `openResult` supplies
 * every flow with a fresh user id and a chosen getApp code, and that code picks the save path.
 * Payment checks poll on a 3 s timer, so the helpers advance the main looper's clock rather than
 * wait in real time. Singletons are reset around each test so one test's state cannot reach the
 * next.
 */
package com.cyvatix.idphoto.result;

import static com.cyvatix.idphoto.TestSupport.await;
import static com.cyvatix.idphoto.TestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.ScreensTest;
import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.edit.EditActivity;
import com.cyvatix.idphoto.order.model.OrderLocalItem;
import com.cyvatix.idphoto.order.model.OrderPrintModel;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.LocalOrderUtil;
import com.cyvatix.idphoto.util.ProjectManager;
import com.cyvatix.idphoto.util.ReqManager;
import com.cyvatix.idphoto.util.clothes.ClothesManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

/** Result, saving, print ordering and delivery address, each from the editor's next as a user does it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultJobsTest {

    /**
     * Runs before each test so every test starts from fresh configuration, project, clothes,
     * local-order, user-id and PYManager singletons.
     */
    @Before
    public void setUp() {
        // Resetting these clears what a previous test's flow left behind, such as stored orders or
        // a user id, so `onlyLocalOrder` can expect exactly one order.
        TestSupport.resetSingleton(IDConfig.class, ProjectManager.class, ClothesManager.class, LocalOrderUtil.class, UserIDManager.class, PYManager.class);
        // a device has a DCIM folder; the gallery save makes only DCIM/Camera
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
    }

    /**
     * Resets PYManager again after each test because `paidOrderIsSavedToGalleryAndMarkedPaid`
     * swaps a subclass into its static instance.
     */
    @After
    public void tearDown() {
        // Without this the answer-faking subclass would stay in place for whichever test runs
        // next.
        TestSupport.resetSingleton(PYManager.class);
    }

    /** Home, portrait, editor; once the start-up calls have answered, next with this getApp code. */
    private static ResultActivity openResult(int appCode) throws Exception {
        EditActivity edit = ScreensTest.openEditor();
        SharedPreferences app = edit.getSharedPreferences("getApp", 0);
        // Waits for three start-up results: the getApp answer stored in preferences, a user id
        // set, and the configuration replaced, seen when printTip0 no longer holds its default
        // text.
        await(() -> app.contains("getApp") && !PYManager.getInstance().mUserID.isEmpty()
                && !IDConfig.getInstance().mConfigData.printTip0.equals("保存电子照及排版照"));
        // A user id unique to this run keeps orders placed by earlier tests on the same server out
        // of this test's lists.
        PYManager.getInstance().mUserID = "R" + System.nanoTime();
        // The code is written only after the start-up answer has been stored, so that answer
        // cannot replace the chosen code; commit makes it visible before the click reads it.
        app.edit().putInt("getApp", appCode).commit();
        edit.findViewById(R.id.edit_next).performClick();
        // `follow` also clears the editor's started-activity record, so later peeks on the result
        // screen see only what the result screen itself started.
        return follow(edit, ResultActivity.class);
    }

    /** ScreensTest.follow, then forgets what was started before (startActivity is also recorded as for-result). */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Robolectric records a plain startActivity in the for-result queue too; clearing that
        // queue lets `payPage` and `getNextStartedActivityForResult` see only the intents the new
        // screen starts.
        T next = ScreensTest.follow(from, type);
        shadowOf(next).clearNextStartedActivities();
        return next;
    }

    /** An app that opens alipays:// links. */
    private static void installAliPay() {
        // The component is registered with the shadow package manager together with a VIEW filter
        // for the alipays scheme, so an intent for that scheme resolves to an app.
        ComponentName ali = new ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        // addActivityIfNotPresent must come first; the intent filter is then attached to that
        // registered activity.
        shadowOf(MyApplication.mContext.getPackageManager()).addActivityIfNotPresent(ali);
        shadowOf(MyApplication.mContext.getPackageManager()).addIntentFilterForActivity(ali, filter);
    }

    /**
     * The latest dialog Robolectric has seen, which may be one already dismissed; callers that
     * need it visible check isShowing.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Object in, int id) {
        // Works for both dialogs and activities by looking up the id in whichever one was passed;
        // the view must be a TextView or the cast fails.
        View view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static View find(View view, String label) {
        // contentEquals compares the label with the CharSequence as shown, whatever its span type,
        // so styled text still matches.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()))
            return view;
        // Depth-first over children; the instanceof test in the loop condition ends the loop at
        // once for leaf views, so only groups are descended.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null)
                return found;
        }
        // Null when no TextView in the tree shows the label; `tap` would then fail with a
        // NullPointerException, which marks a missing option.
        return null;
    }

    /** Taps the view that shows this text in the latest dialog (the pay sheet, the picker). */
    private static void tap(String label) {
        // Searches the whole decor view of the latest dialog, so a row in a sheet or the picker's
        // confirm button can be tapped by its visible text.
        find(dialog().getWindow().getDecorView(), label).performClick();
    }

    private static boolean sheetShown() {
        // True only when the latest dialog is visible and shows the pay-method title string, which
        // tells the pay sheet apart from the e-mail or confirmation dialogs.
        return dialog() != null && dialog().isShowing()
                && find(dialog().getWindow().getDecorView(), str(R.string.id_pay_method)) != null;
    }

    private static String str(int id) {
        return MyApplication.mContext.getString(id);
    }

    private static boolean toastIs(int id) {
        // Compares with the most recent toast only, so an earlier toast with the same text cannot
        // satisfy a later check.
        return str(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The payment page opens for the order; back from it, the checks (every 3 s) end in the failure dialog. */
    private static String payPageThenFailure(Activity activity) {
        // Waits until a VIEW intent with an order query parameter has been started for result.
        Intent page = payPage(activity);
        // Handing back RESULT_CANCELED stands for a payment that was never finished; the screen
        // then keeps querying the order.
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        // Each poll advances the looper by 1 s, so the 3 s check timer fires about every third
        // poll until the failure dialog appears.
        awaitTicking(() -> dialog().findViewById(R.id.txt_title) != null && dialog().isShowing());
        assertEquals(str(R.string.id_pay_failure_title), text(dialog(), R.id.txt_title));
        // The order id comes from the payment link itself, so tests can match it against the local
        // order and the server's order list.
        return page.getData().getQueryParameter("order");
    }

    private static Intent payPage(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // get consumes the intent it peeked, so a second call would see the next started activity
        // instead.
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertNotNull(page.getData().getQueryParameter("order"));
        return page;
    }

    private static void awaitTicking(java.util.function.BooleanSupplier done) {
        await(() -> {
            // idleFor advances the scheduler clock and runs whatever became due, so delayed checks
            // fire without the test sleeping for real.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return done.getAsBoolean();
        });
    }

    private static void goesHome(Activity from) {
        // getNextStartedActivity also consumes; tests that call this twice on one screen expect
        // two started activities.
        Intent home = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The clear-task flag shows home is started as a fresh task rather than placed on top of
        // the result screens.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private static int galleryFiles() {
        // DCIM/Camera is created only by the gallery save, since setUp makes just DCIM; list
        // returns null while it is missing, which counts as zero files.
        String[] names = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").list();
        return names == null ? 0 : names.length;
    }

    private static OrderLocalItem onlyLocalOrder() {
        // Exactly one stored order is required, which holds because setUp clears the local orders
        // before each test.
        List<OrderLocalItem> orders = LocalOrderUtil.getInstance().selectAllLocalOrder();
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    @Test
    public void resultShowsPhotoAndSheetWithTipsAndDoneAsksBeforeHome() throws Exception {
        // Code 3 keeps the default path: the save button goes to the save screen and the review
        // bar stays hidden, as the other tests show.
        ResultActivity result = openResult(3);
        ImageManager images = ImageManager.getInstance();
        ImageView small = result.findViewById(R.id.result_image_view_small);
        // The small view is compared by width alone, while the sheet below is checked as the very
        // same bitmap object.
        assertEquals(images.mBitmapResult.getWidth(), ((BitmapDrawable) small.getDrawable()).getBitmap().getWidth());
        ImageView sheet = result.findViewById(R.id.result_image_view_Print);
        assertEquals(images.mBitmapPrint, ((BitmapDrawable) sheet.getDrawable()).getBitmap());
        // A wider-than-tall sheet shows the print layout is landscape.
        assertTrue(images.mBitmapPrint.getWidth() > images.mBitmapPrint.getHeight());
        assertEquals("保存高清电子照及排版照", text(result, R.id.result_text_view_save));
        assertEquals(IDConfig.getInstance().mConfigData.printTip2, text(result, R.id.result_text_view_print1));

        // Nothing has been saved yet, so done asks first with the no-save dialog instead of
        // leaving.
        result.findViewById(R.id.result_done).performClick();
        assertEquals(str(R.string.id_no_save_title), text(dialog(), R.id.txt_title));
        // The negative button keeps the user on the screen; no activity may be started.
        dialog().findViewById(R.id.btn_neg).performClick();
        assertNull(shadowOf(result).getNextStartedActivity());
        result.findViewById(R.id.result_done).performClick();
        // Confirming starts home, checked by `goesHome`; the back button afterwards only finishes
        // this screen.
        dialog().findViewById(R.id.btn_pos).performClick();
        goesHome(result);

        result.findViewById(R.id.result_back).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void codeOneSavesPhotoAndSheetToGalleryAsPaidOrder() throws Exception {
        // With code 1 the save button saves to the gallery at once and records the order as paid,
        // without a payment step.
        ResultActivity result = openResult(1);
        result.findViewById(R.id.result_btn_save).performClick();
        await(() -> result.findViewById(R.id.result_tip_save_success).getVisibility() == View.VISIBLE);

        OrderLocalItem order = onlyLocalOrder();
        // The stored order carries the result size name as its first goods name.
        assertTrue(order.getMPay());
        assertEquals(ImageManager.getInstance().mResultSizeItem.name, order.getMGoodsNameArr().get(0));
        // Two files: the photo and the print sheet.
        assertEquals(2, galleryFiles());
        // saved: done goes home without asking
        result.findViewById(R.id.result_done).performClick();
        goesHome(result);
    }

    @Test
    public void otherCodeAsksEmailAndPlacesUnpaidOrderThroughPayPage() throws Exception {
        ResultActivity result = openResult(0);
        UserIDManager ids = UserIDManager.getInstance();
        // User id type 0 and temp flag 0 make the save ask for an e-mail before the pay sheet.
        ids.mUserIDType = 0;
        ids.mTempUserIDFlag = 0;
        // Without an app for the alipays scheme the pay option would have nowhere to open its
        // page.
        installAliPay();

        result.findViewById(R.id.result_btn_save).performClick();
        assertEquals(str(R.string.id_fill_email_title), text(dialog(), R.id.txt_fill_title));
        ((EditText) dialog().findViewById(R.id.edit_fill)).setText("not-an-address");
        dialog().findViewById(R.id.btn_fill_done).performClick();
        assertTrue(toastIs(R.string.id_wrong_email));
        assertFalse(sheetShown());

        // A unique address per run keeps the lookup from matching an account from another run.
        String email = "r" + System.nanoTime() + "@mail.example";
        result.findViewById(R.id.result_btn_save).performClick();
        ((EditText) dialog().findViewById(R.id.edit_fill)).setText(email);
        dialog().findViewById(R.id.btn_fill_done).performClick();
        await(ResultJobsTest::sheetShown);
        assertEquals(email, ids.getEmailCacheInfo());
        // Tapping the pay option by its label starts the payment page for a new order.
        tap(str(R.string.id_pay_ali));

        String orderID = payPageThenFailure(result);
        OrderLocalItem order = onlyLocalOrder();
        // After the cancelled page and failed checks the order stays stored as unpaid, with pay
        // type 3 and the id from the payment link.
        assertFalse(order.getMPay());
        assertEquals(3, order.getMPayType());
        assertEquals(orderID, order.getMOrderID());
    }

    /** PYManager as it answers once an order is paid: the server's answer, with status 2. */
    private static class PaidPYManager extends PYManager {
        /**
         * Overrides the order query only, forwarding to the real server call and changing its
         * answer.
         */
        @Override
        public void pyQueryOrderDetailCBuy(String orderID, boolean flag, QueryOrderInterface listener) {
            // The real request still runs, so the order id and details are the server's; only the
            // status is changed.
            super.pyQueryOrderDetailCBuy(orderID, flag, (ok, detail) -> {
                if (ok)
                    detail.status = 2;
                listener.callback(ok, detail);
            });
        }
    }

    @Test
    public void paidOrderIsSavedToGalleryAndMarkedPaid() throws Exception {
        ResultActivity result = openResult(0);
        // The swap happens after `openResult`, because start-up used the original instance, and
        // its user id is copied over since a new instance starts without one.
        PYManager paid = new PaidPYManager();
        paid.mUserID = PYManager.getInstance().mUserID;
        // The private static field `instance` is overwritten, so every later
        // `PYManager.getInstance()` returns the subclass until tearDown resets it.
        Field instance = PYManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, paid);
        // Type 1 means a user id exists, so no e-mail dialog comes before the pay sheet.
        UserIDManager.getInstance().mUserIDType = 1;
        // Installing the com.tencent.mm package lets the wx pay option open its page.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(result.getPackageManager()).installPackage(weChat);

        result.findViewById(R.id.result_btn_save).performClick();
        await(ResultJobsTest::sheetShown);
        tap(str(R.string.id_pay_wx));
        Intent page = payPage(result);
        // RESULT_OK alone does not mark the order paid; the status query must also answer 2, which
        // the subclass guarantees.
        shadowOf(result).receiveResult(page, Activity.RESULT_OK, null);
        // The checks run on the ticking looper; once paid, the images are saved and the success
        // tip shows.
        awaitTicking(() -> result.findViewById(R.id.result_tip_save_success).getVisibility() == View.VISIBLE);

        OrderLocalItem order = onlyLocalOrder();
        assertTrue(order.getMPay());
        // Pay type 2 matches the wx option, as type 3 matched the other option.
        assertEquals(2, order.getMPayType());
        assertEquals(page.getData().getQueryParameter("order"), order.getMOrderID());
        assertEquals(2, galleryFiles());
    }

    @Test
    public void freeSaveForReviewShowsForCodesTwoAndFourAndNeedsAMarket() throws Exception {
        // Codes 2 and 4 show the review bar; with no app market installed, its button shows the
        // unable-to-open toast.
        ResultActivity result = openResult(4);
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_good_bg).getVisibility());
        result.findViewById(R.id.result_good_button).performClick();
        assertTrue(toastIs(R.string.id_unable_open_app_market));

        // A new activity is built for each code because the bar's visibility is read from
        // preferences when the screen is created: shown for 2, hidden for 3.
        for (int code : new int[]{2, 3}) {
            result.getSharedPreferences("getApp", 0).edit().putInt("getApp", code).commit();
            ResultActivity again = Robolectric.buildActivity(ResultActivity.class).setup().get();
            assertEquals(code == 2, again.findViewById(R.id.result_good_bg).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void saveScreenTicksFittingSizesAddsPriceAndPaysUnpaid() throws Exception {
        // Code 3 with user id type 1 makes the save button open the save screen instead of saving
        // or asking for an e-mail.
        ResultActivity result = openResult(3);
        UserIDManager.getInstance().mUserIDType = 1;
        installAliPay();
        result.findViewById(R.id.result_btn_save).performClick();
        SaveActivity save = follow(result, SaveActivity.class);

        ListView rows = save.findViewById(R.id.save_list_view);
        // The list holds the main photo plus fitting extra sizes; every extra starts ticked.
        int extras = rows.getCount() - 1;
        assertTrue(extras > 0);
        // first copy 9.9, each ticked extra 9.9 less the 4.9 discount; untick the first extra
        assertEquals(String.format("¥ %.2f", 9.9f + 5f * extras), text(save, R.id.save_text_view_price));
        // Row tags are goods ids; 2001 is the first extra, and idle lets the price refresh. With 3
        // extras the price goes from ¥ 24.90 (9.9 + 3 × 5) to ¥ 19.90.
        rows.findViewWithTag("2001").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shown price is kept so the server's payment page can be checked against it.
        String shown = text(save, R.id.save_text_view_price);
        assertEquals(String.format("¥ %.2f", 9.9f + 5f * (extras - 1)), shown);

        save.findViewById(R.id.save_button_pay).performClick();
        await(ResultJobsTest::sheetShown);
        tap(str(R.string.id_pay_ali));
        String orderID = payPageThenFailure(save);
        OrderLocalItem order = onlyLocalOrder();
        assertFalse(order.getMPay());
        assertEquals(orderID, order.getMOrderID());
        assertEquals(extras, order.getMGoodsNameArr().size());
        // the server charges what the save screen showed
        String page = new String(get("http://pay.idphoto.example/pay?order=" + orderID), StandardCharsets.UTF_8);
        // substring(2) drops the leading "¥ ", so "¥ 19.90" is looked for as "19.90 yuan" in the
        // server's page.
        assertTrue(page, page.contains(shown.substring(2) + " yuan"));

        save.findViewById(R.id.save_button_done).performClick();
        assertEquals(str(R.string.id_go_main_title), text(dialog(), R.id.txt_title));
        dialog().findViewById(R.id.btn_pos).performClick();
        goesHome(save);
    }

    private static void tapRow(ListView rows, String tag) {
        rows.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the print screen and waits until the address area has loaded and its name contains the
     * given text; an empty string only needs the view to exist.
     */
    private static PrintActivity openPrint(ResultActivity result, String name) {
        result.findViewById(R.id.result_btn_print).performClick();
        PrintActivity print = follow(result, PrintActivity.class);
        // The name view is checked for null first because the address block may be filled in after
        // the screen starts.
        await(() -> print.findViewById(R.id.print_address_text_name) != null
                && text(print, R.id.print_address_text_name).contains(name));
        return print;
    }

    @Test
    public void printOrderUploadsImagesAndIsListedAwaitingPayment() throws Exception {
        ResultActivity result = openResult(3);
        // No address is stored yet, so paying must stop at the fill-address toast.
        PrintActivity print = openPrint(result, "");
        print.findViewById(R.id.print_pay).performClick();
        assertTrue(toastIs(R.string.id_please_fill_address_tip));

        AtomicReference<Boolean> saved = new AtomicReference<>();
        // Stores an address on the server through the real request; the callback's Boolean is
        // non-null once it answers, and the print screen is then opened again to load it.
        ReqManager.getInstance().editAddress("0", "张三", "广东省", "广州市", "天河区", "体育西路1号", "13800138000", saved::set);
        await(() -> saved.get() != null);
        print = openPrint(result, "张三");
        assertTrue(text(print, R.id.print_address_text_address).contains("广东省广州市天河区体育西路1号"));

        // basic 10 + courier 0 (urgent 12) + first sheet 15; every further sheet 15
        ListView rows = print.findViewById(R.id.print_list_view);
        // 25 = 10 + 0 + 15; tapping 2001 adds the 12 of the other courier, 37; later taps change
        // sheet counts and courier, all checked through the shown total.
        assertEquals("¥ 25.00", text(print, R.id.print_text_view_price));
        tapRow(rows, "2001");
        assertEquals("¥ 37.00", text(print, R.id.print_text_view_price));
        tapRow(rows, "1001");
        tapRow(rows, "2002");
        tapRow(rows, "2003");
        assertEquals("¥ 55.00", text(print, R.id.print_text_view_price));
        // Two extra sheets at 15 each show as 30.
        assertEquals("加印: ¥ 30(2版)", text(print, R.id.print_text_view1));
        tapRow(rows, "1002");
        tapRow(rows, "1002");
        // Tapping 1002 twice ends at 40.00, which is the total the server must store for the
        // order.
        assertEquals("¥ 40.00", text(print, R.id.print_text_view_price));

        // no user id yet: the cached e-mail gets one, then the pay sheet
        UserIDManager ids = UserIDManager.getInstance();
        // With no user id, paying looks up the cached e-mail first to get one, then shows the pay
        // sheet.
        ids.mUserIDType = 0;
        ids.mTempUserIDFlag = 0;
        ids.setEmailInfo("p" + System.nanoTime() + "@mail.example");
        installAliPay();
        print.findViewById(R.id.print_pay).performClick();
        await(ResultJobsTest::sheetShown);
        tap(str(R.string.id_pay_ali));
        // The failed payment leaves the print order on the server awaiting payment.
        String orderID = payPageThenFailure(print);

        AtomicReference<List<OrderPrintModel>> list = new AtomicReference<>();
        ReqManager.getInstance().idOrderList(0, true, 1, (ok, pages, data) -> list.set(data));
        await(() -> list.get() != null);
        OrderPrintModel listed = list.get().get(0);
        assertEquals(orderID, listed.orderID);
        // Status "1" is the unpaid state, and money is in hundredths: ¥ 40.00 is stored as 4000.
        assertEquals("1", listed.status);
        assertEquals("4000", listed.money);
        assertEquals("2001", listed.otherData.data.get(0).goodsID);
        // Each uploaded image URL, joined to the image host, must return more than 100 bytes,
        // which shows the upload reached the server.
        for (String url : new String[]{listed.otherData.imgUrlBig, listed.otherData.imgUrlSmall,
                listed.otherData.imgUrlJpg, listed.otherData.imgUrlPng})
            assertTrue(url, TestSupport.get(ReqManager.getInstance().imgHost() + url).length > 100);
    }

    @Test
    public void resultWithoutImageShowsFailureAndCloses() {
        // With no result bitmap the screen shows the image-failure toast and finishes during
        // setup.
        ImageManager.getInstance().mBitmapResult = null;
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
        assertTrue(toastIs(R.string.id_image_deal_failure));
        assertTrue(result.isFinishing());
    }

    /** A row the list hands back for another position acts on the item it now shows. */
    @Test
    public void recycledSaveAndPrintRowsActOnTheirOwnItem() throws Exception {
        // Here an adapter's getView is called by hand so one row view is bound first to one
        // position and then to another.
        ResultActivity result = openResult(3);
        UserIDManager.getInstance().mUserIDType = 1;
        result.findViewById(R.id.result_btn_save).performClick();
        ListView saveRows = follow(result, SaveActivity.class).findViewById(R.id.save_list_view);
        SaveAdapter saves = (SaveAdapter) saveRows.getAdapter();
        // The row is made for position 1 and then handed back for position 2, as a ListView does
        // when it recycles.
        View row = saves.getView(1, null, saveRows);
        saves.getView(2, row, saveRows).findViewById(R.id.save_list1_button).performClick();
        // Extras start ticked, so the click unticks position 2 alone; position 1, which the row
        // showed before, must keep its tick.
        assertTrue(saves.getItem(1).mIsClick);
        assertFalse(saves.getItem(2).mIsClick);

        ListView printRows = openPrint(result, "").findViewById(R.id.print_list_view);
        PrintAdapter prints = (PrintAdapter) printRows.getAdapter();
        // The row is built for position 3 and reused for 4; the add button must raise only item
        // 4's count, from "0" to "1".
        row = prints.getView(3, null, printRows);
        prints.getView(4, row, printRows).findViewById(R.id.print_list1_add).performClick();
        assertEquals("0", prints.getItem(3).mPrintItemList.mNum);
        assertEquals("1", prints.getItem(4).mPrintItemList.mNum);
    }

    private static EditAddressItem addressItem(int type, String content) {
        // Builds an address row item with a type, which sets the row's behaviour, and its starting
        // content.
        EditAddressItem item = new EditAddressItem();
        item.mType = type;
        item.mContent = content;
        return item;
    }

    @Test
    public void recycledAddressRowTakesTheNewItemsEditAndInput() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Type 3 opens a picker, type 2 is the phone row and type 1 a plain text row; one row view
        // is bound to each in turn.
        EditAddressItem area = addressItem(3, "广东省"), phone = addressItem(2, "138"), name = addressItem(1, "");
        EditAddressAdapter adapter = new EditAddressAdapter(activity, R.layout.edit_address_item, Arrays.asList(area, phone, name));
        AtomicInteger picks = new AtomicInteger();
        // Counts calls to the picker hook, which only the area row should make.
        adapter.mEditAddressInterface = picks::incrementAndGet;
        ListView list = new ListView(activity);
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        // After the third bind the reused row shows the name item, so its field must act as a
        // plain text field.
        adapter.getView(2, row, list);

        EditText field = row.findViewById(R.id.edit_address_item_edit_text);
        // A click must not open the picker left over from the area binding.
        field.performClick();
        assertEquals(0, picks.get());
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        assertTrue(field.isFocusableInTouchMode());
        field.setText("王五");
        // Losing focus writes the text back into the item bound last: the name item gets the new
        // text and the area item keeps its own.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        assertEquals("王五", name.mContent);
        assertEquals("广东省", area.mContent);
    }

    @Test
    public void failedEmailLookupBeforePrintPaymentShowsNetworkFailure() throws Exception {
        // The address is stored first so paying gets past the address check and reaches the e-mail
        // lookup.
        ResultActivity result = openResult(3);
        AtomicReference<Boolean> saved = new AtomicReference<>();
        ReqManager.getInstance().editAddress("0", "王五", "广东省", "广州市", "天河区", "体育西路2号", "13800138000", saved::set);
        await(() -> saved.get() != null);
        PrintActivity print = openPrint(result, "王五");
        UserIDManager ids = UserIDManager.getInstance();
        ids.mUserIDType = 0;
        ids.mTempUserIDFlag = 0;
        ids.setEmailInfo("f" + System.nanoTime() + "@mail.example");
        // the lookup's request fails, as it does without a network
        Field client = UserIDManager.class.getDeclaredField("mClient");
        client.setAccessible(true);
        client.set(ids, new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());

        print.findViewById(R.id.print_pay).performClick();
        // The failure must end in the network toast, with no pay sheet and the temp flag left at
        // 0.
        await(() -> toastIs(R.string.id_network_failure));
        assertFalse(sheetShown());
        assertEquals(0, ids.mTempUserIDFlag);
    }

    /**
     * Rows are found by tag "0" to "4" and their text field filled directly.
     */
    private static void fill(LinearLayout form, String row, String text) {
        ((EditAddressItemView) form.findViewWithTag(row)).mEditText.setText(text);
    }

    /**
     * Taps save and expects the given toast, passing its text as the message so a failing check
     * names the expected toast.
     */
    private static void refused(EditAddressActivity edit, int toast) {
        edit.findViewById(R.id.edit_address_button_save).performClick();
        assertTrue(str(toast), toastIs(toast));
    }

    @Test
    public void deliveryAddressIsCheckedAndShownOnThePrintScreen() throws Exception {
        ResultActivity result = openResult(3);
        UserIDManager.getInstance().mUserIDType = 0;
        PrintActivity print = openPrint(result, "");
        ListView rows = print.findViewById(R.id.print_list_view);
        // Tapping the first list row opens the address editor for a result, which is later handed
        // back to the print screen.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The intent is taken before `follow`, since follow clears the started-activity queue.
        Intent open = shadowOf(print).getNextStartedActivityForResult().intent;
        EditAddressActivity edit = follow(print, EditAddressActivity.class);

        LinearLayout form = edit.findViewById(R.id.edit_address_linear_layout);
        // Five rows, in the checking order: name, phone, area, detailed address, e-mail.
        assertEquals(5, form.getChildCount());
        // Each save refuses at the first bad or empty row, so rows are filled one at a time to
        // reach each check.
        refused(edit, R.string.id_please_fill_name);
        fill(form, "0", "李四");
        // A five-digit number is not accepted as a phone number.
        fill(form, "1", "12345");
        refused(edit, R.string.id_wrong_phone);
        fill(form, "1", "13900139000");
        refused(edit, R.string.id_please_select_area);
        ((EditAddressItemView) form.findViewWithTag("2")).mButton.performClick();
        await(() -> dialog() != null && dialog().isShowing());
        // Confirming the picker unchanged fills the area row with its starting choice.
        tap("确定");
        assertEquals("江苏省南京市玄武区", ((EditAddressItemView) form.findViewWithTag("2")).mEditText.getText().toString());
        refused(edit, R.string.id_please_fill_address);
        fill(form, "3", "科技园");
        fill(form, "4", "x@y");
        refused(edit, R.string.id_wrong_email);
        fill(form, "4", "d" + System.nanoTime() + "@mail.example");
        edit.findViewById(R.id.edit_address_button_save).performClick();
        await(edit::isFinishing);

        // Robolectric does not deliver activity results itself, so the editor's result code and
        // intent are passed to the print screen by hand; it then shows the new name and address.
        shadowOf(print).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        await(() -> text(print, R.id.print_address_text_name).contains("李四"));
        assertTrue(text(print, R.id.print_address_text_address).contains("江苏省南京市玄武区科技园"));
    }
}
