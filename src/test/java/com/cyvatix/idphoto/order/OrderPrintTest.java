/*
 * Robolectric tests of the orders screen's print tab, which lists print orders fetched from the
 * stub server for the current user id. setUp resets singletons, sets a fresh user id and uploads
 * two solid images, a large blue one and a small green one. placeOrder then places print orders
 * that refer to those images. openPrintTab selects the second tab and waits for the list, after
 * which the tests reuse OrderLocalTest's helpers for rows, pulls, payment and the gallery. The
 * last two tests exercise OrderPrintAdapter and OrderPrintModel directly.
 */
package com.cyvatix.idphoto.order;

import static com.cyvatix.idphoto.TestSupport.await;
import static com.cyvatix.idphoto.order.OrderLocalTest.awaitDialog;
import static com.cyvatix.idphoto.order.OrderLocalTest.centre;
import static com.cyvatix.idphoto.order.OrderLocalTest.drag;
import static com.cyvatix.idphoto.order.OrderLocalTest.gallery;
import static com.cyvatix.idphoto.order.OrderLocalTest.openOrders;
import static com.cyvatix.idphoto.order.OrderLocalTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderPrintModel;
import com.cyvatix.idphoto.util.COSManager;
import com.cyvatix.idphoto.util.ImageManager;
import com.cyvatix.idphoto.util.ReqManager;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The print orders tab of the orders screen, on orders placed on the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderPrintTest {
    private static final int GREEN = Color.rgb(40, 160, 60), BLUE = Color.rgb(30, 60, 200);
    private Application app;
    /**
     * COS paths of the uploaded large and small images, set once per test and written into every
     * order's data.
     */
    private String mBig, mSmall;
    /**
     * Print list set by openPrintTab; only tests that call it may use it.
     */
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingleton(IDConfig.class, ImageManager.class, UserIDManager.class, PYManager.class);
        app = RuntimeEnvironment.getApplication();
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // as on a device
        // The counts the tests await assume that only this test's orders are listed under this new
        // id.
        PYManager.getInstance().mUserID = "P" + System.nanoTime();
        mBig = upload(BLUE, 900, 1200);
        mSmall = upload(GREEN, 300, 400);
    }

    /** An image uploaded to COS as PrintActivity uploads the order's photos; returns its path. */
    private String upload(int colour, int width, int height) throws Exception {
        // The solid bitmap is written as a PNG in the cache dir, named after the colour's int
        // value.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        File file = new File(app.getCacheDir(), "p" + colour + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Asks ReqManager for an upload signature for the path and uploads with it. The callback
        // sets true or false, and await waits for either one.
        String cosPath = COSManager.getInstance().mImgDir + System.nanoTime() + ".png";
        AtomicReference<Boolean> uploaded = new AtomicReference<>();
        ReqManager.getInstance().idUploadSign(cosPath, (ok, sign) ->
                COSManager.getInstance().uploadImage(app, sign.data, cosPath, file.getPath(), uploaded::set));
        await(() -> uploaded.get() != null);
        assertTrue(uploaded.get());
        return cosPath;
    }

    /** A print order placed as PrintActivity.placeOrder places one: a one-inch sheet sent by post. */
    private String placeOrder() {
        // The data names the big image for the big, JPG and PNG fields and the small one as the
        // thumbnail, with a 152x102 sheet. It has two items: the one-inch sheet at 25x35 mm with 8
        // per sheet, and delivery by post.
        String data = "{\"version\":\"1\",\"imgUrlBig\":\"" + mBig + "\",\"imgUrlSmall\":\"" + mSmall
                + "\",\"imgUrlJpg\":\"" + mBig + "\",\"imgUrlPng\":\"" + mBig + "\",\"printWidth\":\"152\",\"printHeight\":\"102\",\"isWhiteBG\":\"1\",\"data\":["
                + "{\"isUrgent\":\"0\",\"title\":\"一寸排版照\",\"number\":\"1\",\"imgUrlBig\":\"\",\"imgUrlSmall\":\"\",\"priceType\":\"¥\",\"priceNum\":\"25.00\",\"goodsID\":\"2001\",\"printNum\":\"8\",\"sizeWidth\":\"25\",\"sizeHeight\":\"35\"},"
                + "{\"isUrgent\":\"1\",\"title\":\"普通快递\",\"number\":\"\",\"imgUrlBig\":\"\",\"imgUrlSmall\":\"\",\"priceType\":\"¥\",\"priceNum\":\"0.00\",\"goodsID\":\"1002\",\"printNum\":\"\",\"sizeWidth\":\"\",\"sizeHeight\":\"\"}]}";
        AtomicReference<PYPlaceOrderModel> placed = new AtomicReference<>();
        // Waits for the stub's answer and returns the order number it assigned.
        PYManager.getInstance().pyPlaceOrder(0, "2001:1,1001:1,1002:1", true, "7", data, (ok, model) -> placed.set(model));
        await(() -> placed.get() != null);
        return placed.get().orderID;
    }

    /** The orders screen on its print tab, for a user whose id is known, once its list has come. */
    private OrderActivity openPrintTab(int rows) {
        // Id type 1 marks the id as known, so no e-mail is asked for. Selecting the tab starts the
        // fetch, and the wait on the row count follows it.
        UserIDManager.getInstance().mUserIDType = 1;
        OrderActivity orders = openOrders();
        ((TabLayout) orders.findViewById(R.id.order_tab_layout)).getTabAt(1).select();
        mList = orders.findViewById(R.id.order_print_list);
        await(() -> mList.getCount() == rows);
        return orders;
    }

    private static String id(ListView list, int i) {
        // Reads the order number text of the row at adapter position i; row idles first.
        return ((TextView) row(list, i).findViewById(R.id.order_print_order_id)).getText().toString();
    }

    @Test
    public void withoutUserIdAnEmailIsAskedAndAWrongOneRefused() {
        // The order is placed under the id that the e-mail maps to. The user id is then set back
        // to the temporary start-up one, so the screen can find the order only after the right
        // e-mail is entered.
        AtomicReference<String> uid = new AtomicReference<>();
        UserIDManager.getInstance().emailUserID("me@mail.example", (ok, id) -> uid.set(id));
        await(() -> uid.get() != null);
        PYManager.getInstance().mUserID = uid.get(); // placed earlier under that e-mail
        String order = placeOrder();
        PYManager.getInstance().mUserID = UserIDManager.getInstance().mTempUserID; // what start-up gave

        // The id type is not marked known here, so opening the screen asks for an e-mail. A
        // truncated address is refused with a toast, and the list stays empty.
        OrderActivity orders = openOrders();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edit_fill)).setText("me@mail");
        ask.findViewById(R.id.btn_fill_done).performClick();
        assertEquals(app.getString(R.string.id_wrong_email), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) orders.findViewById(R.id.order_print_list)).getCount());

        // A downward pull asks again; the full address then loads the order and is cached.
        drag(orders.findViewById(R.id.order_print_refresh), 1500);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.edit_fill)).setText("me@mail.example");
        again.findViewById(R.id.btn_fill_done).performClick();
        ListView list = orders.findViewById(R.id.order_print_list);
        await(() -> list.getCount() == 1);
        assertTrue(id(list, 0).endsWith(order));
        assertEquals("me@mail.example", UserIDManager.getInstance().getEmailCacheInfo());
    }

    @Test
    public void printOrdersAreListedWithThumbnailsRefreshAndLoadTheNextPage() {
        // Eleven orders are placed but the first load shows ten, newest first, so the first order
        // placed waits for the next page.
        String first = placeOrder();
        for (int i = 0; i < 10; i++)
            placeOrder();
        OrderActivity orders = openPrintTab(10);
        ImageView thumbnail = row(mList, 0).findViewById(R.id.order_print_image);
        // The thumbnail loads asynchronously; green shows it is the small image.
        await(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(GREEN, centre(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));

        // Selecting the last row and pulling up 1500 px loads the next page, which appends the
        // oldest order as row 10.
        mList.setSelection(9);
        drag(orders.findViewById(R.id.order_print_refresh), -1500);
        await(() -> mList.getCount() == 11);
        assertEquals(first, ((OrderPrintModel) mList.getAdapter().getItem(10)).orderID);

        // A downward pull from the top reloads only the first page, so the count drops back to ten
        // with the newest order first.
        String newest = placeOrder();
        mList.setSelection(0);
        drag(orders.findViewById(R.id.order_print_refresh), 1500);
        await(() -> mList.getCount() == 10 && id(mList, 0).endsWith(newest));
    }

    @Test
    public void copyPutsTheOrderNumberOnTheClipboard() {
        String order = placeOrder();
        openPrintTab(1);
        row(mList, 0).findViewById(R.id.order_print_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(order, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void payGoesThroughRepayAndStaysUnpaid() {
        String order = placeOrder();
        OrderActivity orders = openPrintTab(1);
        // Request code 2000 marks the print tab. The page URI holds the order number followed by a
        // dash, the new payment order that repay made for it.
        String page = OrderLocalTest.pay(orders, row(mList, 0).findViewById(R.id.order_print_pay), 2000);
        assertTrue(page.contains("order=" + order + "-")); // repay made a new payment order for it
        awaitDialog(app.getString(R.string.id_pay_failure_desc0));
        // After the failed check the order keeps status "1" and its pay button stays visible.
        assertEquals("1", ((OrderPrintModel) mList.getAdapter().getItem(0)).status);
        assertEquals(View.VISIBLE, row(mList, 0).findViewById(R.id.order_print_pay).getVisibility());
    }

    @Test
    public void saveOfAPaidOrderWritesItsPhotoAndSheetsToTheGallery() {
        placeOrder();
        openPrintTab(1);
        // nothing pays an order on the stub server: this one is shown as the server lists a paid one
        ((OrderPrintModel) mList.getAdapter().getItem(0)).status = "2";
        ((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(mList, 0).findViewById(R.id.order_print_save).performClick();
        await(() -> app.getString(R.string.id_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // Only the big image's colour is checked: the gallery gets one sheet and the 900x1200
        // photo.
        assertEquals(List.of("3192x2142", "900x1200 *"), gallery(BLUE));
    }

    @Test
    public void aPaymentAnsweredAfterTheScreenIsRebuiltIsStillChecked() {
        placeOrder();
        UserIDManager.getInstance().mUserIDType = 1;
        ActivityController<OrderActivity> orders = Robolectric.buildActivity(OrderActivity.class).setup();
        ((TabLayout) orders.get().findViewById(R.id.order_tab_layout)).getTabAt(1).select();
        ListView list = orders.get().findViewById(R.id.order_print_list);
        await(() -> list.getCount() == 1);
        // Same flow as the electronic tab's rebuild test, but with code 2000; the rebuilt screen
        // still runs the checks until the unpaid dialog shows.
        OrderLocalTest.payPage(orders.get(), row(list, 0).findViewById(R.id.order_print_pay), 2000);
        orders.recreate(); // the device turned while the payment page was open
        shadowOf(orders.get()).callOnActivityResult(2000, Activity.RESULT_CANCELED, null);
        awaitDialog(app.getString(R.string.id_pay_failure_desc0));
    }

    @Test
    public void aNewListGivesTheRowCount() {
        ArrayList<OrderPrintModel> two = new ArrayList<>(List.of(new OrderPrintModel(), new OrderPrintModel()));
        OrderPrintAdapter adapter = new OrderPrintAdapter(app, R.layout.order_print_item, two);
        // onDataChange replaces the rows rather than appending them: one row after two, then
        // three.
        adapter.onDataChange(new ArrayList<>(two.subList(0, 1)));
        assertEquals(1, adapter.getCount());
        adapter.onDataChange(new ArrayList<>(List.of(new OrderPrintModel(), new OrderPrintModel(), new OrderPrintModel())));
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void orderDataWithoutAVersionIsNotParsed() throws Exception {
        OrderPrintModel model = new OrderPrintModel();
        // The data is JSON encoded as base64 and then URL-encoded. Without a version key,
        // parsingData returns false.
        model.data = URLEncoder.encode(Base64.getEncoder().encodeToString("{\"imgUrlBig\":\"a.png\"}".getBytes(StandardCharsets.UTF_8)), "UTF-8");
        assertFalse(model.parsingData());
        model.data = "%20"; // decodes to no text
        assertFalse(model.parsingData());
    }
}
