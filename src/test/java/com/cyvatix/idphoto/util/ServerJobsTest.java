package com.cyvatix.idphoto.util;

import static com.cyvatix.idphoto.TestSupport.await;
import static com.cyvatix.idphoto.TestSupport.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvatix.idphoto.MainActivity;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.TestSupport;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.config.IDConfigData;
import com.cyvatix.idphoto.order.model.OrderPrintModel;
import com.cyvatix.idphoto.util.clothes.ClothesManager;
import com.cyvatix.idphoto.util.userid.MiitHelper;
import com.cyvatix.idphoto.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYOrderDetailModel;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String STUB = "http://stub.example/stub/";

    @Before
    public void setUp() {
        TestSupport.resetSingleton(IDConfig.class, UserIDManager.class);
        PYManager.getInstance().mUserID = "T" + System.nanoTime();
    }

    @Test
    public void userIdFromChargeHostAndReportedAtFlagTwo() throws Exception {
        AtomicReference<String> a1 = new AtomicReference<>(), a2 = new AtomicReference<>(), b = new AtomicReference<>();
        UserIDManager manager = UserIDManager.getInstance();
        manager.emailUserID("same@mail.example", (ok, uid) -> a1.set(uid));
        manager.emailUserID("same@mail.example", (ok, uid) -> a2.set(uid));
        manager.emailUserID("other@mail.example", (ok, uid) -> b.set(uid));
        await(() -> a1.get() != null && a2.get() != null && b.get() != null);
        assertFalse(a1.get().isEmpty());
        assertEquals(a1.get(), a2.get());
        assertNotEquals(a1.get(), b.get());

        get(STUB + "idflag?value=2");
        try {
            // a fresh start: PYManager has no uid yet when the device's id is reported
            TestSupport.resetSingleton(UserIDManager.class, PYManager.class);
            Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> !PYManager.getInstance().mUserID.isEmpty());
            String current = UserIDManager.getInstance().mCurrentUserID;
            assertEquals(current, PYManager.getInstance().mUserID);
            await(() -> server().contains("\"" + current + "\""));
        } finally {
            get(STUB + "idflag?value=1");
        }
    }

    @Test
    public void tempIdIsKeptAndNoSupplierStillAnswers() {
        String temp = UserIDManager.getInstance().mTempUserID;
        TestSupport.resetSingleton(UserIDManager.class);
        assertEquals(temp, UserIDManager.getInstance().mTempUserID);

        AtomicReference<String> oaid = new AtomicReference<>();
        new MiitHelper(oaid::set).OnSupport(false, null);
        assertEquals("", oaid.get());
    }

    @Test
    public void deliveryAddressIsCreatedThenChanged() {
        AtomicReference<Boolean> created = new AtomicReference<>();
        ReqManager.getInstance().editAddress("0", "张三", "广东省", "广州市", "天河区", "体育西路1号", "13800138000", created::set);
        await(() -> created.get() != null);
        assertTrue(created.get());

        IDAddressData first = lastAddress();
        assertEquals("张三", first.userName);
        assertEquals("天河区", first.district);

        AtomicReference<Boolean> changed = new AtomicReference<>();
        ReqManager.getInstance().editAddress(first.addressID, "李四", "广东省", "深圳市", "南山区", "科技园", "13900139000", changed::set);
        await(() -> changed.get() != null);
        IDAddressData second = lastAddress();
        assertEquals(first.addressID, second.addressID);
        assertEquals("李四", second.userName);
        assertEquals("深圳市", second.city);

        // an id that is not this user's is refused
        AtomicReference<Boolean> refused = new AtomicReference<>();
        ReqManager.getInstance().editAddress("no-such-id", "王五", "", "", "", "", "", refused::set);
        await(() -> refused.get() != null);
        assertFalse(refused.get());
    }

    private static IDAddressData lastAddress() {
        AtomicReference<IDAddressData> address = new AtomicReference<>();
        ReqManager.getInstance().lastAddress((ok, data) -> address.set(ok ? data : new IDAddressData()));
        await(() -> address.get() != null);
        return address.get();
    }

    @Test
    public void uploadedImageIsServedFromImageHost() throws Exception {
        String cosPath = COSManager.getInstance().mImgDir + System.nanoTime() + ".png";
        File file = new File(MyApplication.mContext.getCacheDir(), "upload.png");
        byte[] bytes = "not really a png".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);

        AtomicReference<String> sign = new AtomicReference<>();
        ReqManager.getInstance().idUploadSign(cosPath, (ok, data) -> sign.set(ok ? data.data : ""));
        await(() -> sign.get() != null);
        assertFalse(sign.get().isEmpty());

        AtomicReference<Boolean> refused = new AtomicReference<>(), uploaded = new AtomicReference<>();
        COSManager.getInstance().uploadImage(MyApplication.mContext, "wrong", cosPath, file.getPath(), refused::set);
        await(() -> refused.get() != null);
        assertFalse(refused.get());
        COSManager.getInstance().uploadImage(MyApplication.mContext, sign.get(), cosPath, file.getPath(), uploaded::set);
        await(() -> uploaded.get() != null);
        assertTrue(uploaded.get());
        assertArrayEquals(bytes, get(ReqManager.getInstance().imgHost() + cosPath));
    }

    @Test
    public void printOrderIsListedAndStaysUnpaid() {
        String data = "{\"version\":\"1\",\"imgUrlSmall\":\"/s.jpg\",\"isWhiteBG\":\"1\",\"data\":[{\"goodsID\":\"2001\",\"number\":\"1\"}]}";
        AtomicReference<PYPlaceOrderModel> placed = new AtomicReference<>();
        PYManager.getInstance().pyPlaceOrder(0, "1001:1,1002:1,2001:1", true, "7", data, (ok, model) -> placed.set(model));
        await(() -> placed.get() != null);
        String orderID = placed.get().orderID;
        assertTrue(placed.get().jumpurl.contains(orderID));

        OrderPrintModel listed = listedOrder(orderID);
        assertEquals("1", listed.status);
        assertEquals("2500", listed.money);
        assertEquals("/s.jpg", listed.otherData.imgUrlSmall);
        assertEquals("2001", listed.otherData.data.get(0).goodsID);

        AtomicReference<PYOrderDetailModel> detail = new AtomicReference<>();
        PYManager.getInstance().pyQueryOrderDetailBuy(orderID, false, (ok, d) -> detail.set(d));
        await(() -> detail.get() != null);
        assertEquals(1, detail.get().status);

        AtomicReference<PYPlaceOrderModel> repay = new AtomicReference<>();
        PYManager.getInstance().pyRepay(1, orderID, (ok, model) -> repay.set(model));
        await(() -> repay.get() != null);
        assertNotEquals(2, repay.get().status);
        assertEquals("1", listedOrder(orderID).status);
    }

    private static OrderPrintModel listedOrder(String orderID) {
        AtomicReference<List<OrderPrintModel>> list = new AtomicReference<>();
        ReqManager.getInstance().idOrderList(0, true, 1, (ok, pages, data) -> list.set(data));
        await(() -> list.get() != null);
        for (OrderPrintModel model : list.get())
            if (model.orderID.equals(orderID))
                return model;
        throw new AssertionError("order not listed: " + orderID);
    }

    @Test
    public void goodsCatalogueFillsTheSizeLists() {
        TestSupport.resetSingleton(ProjectManager.class);
        ProjectManager manager = ProjectManager.getInstance();
        manager.loadRemoteData();
        await(() -> !manager.mGoodsMap.isEmpty());

        assertEquals("一寸", manager.mSizeList0.get(0).name);
        assertEquals("25", manager.mSizeList0.get(0).width);
        assertEquals(12, manager.mSizeList0.get(0).num);
        assertEquals("护照", manager.mSizeList1.get(0).name);
        assertEquals("美国签证", manager.mSizeList2.get(0).name);
        assertEquals("1005", manager.mGoodsItemPreferential.goodsID);
        assertNotNull(manager.mGoodsMap.get("1001"));
    }

    @Test
    public void getAppAnswersTheServersCode() throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        get(STUB + "appcode?value=3");
        try {
            ReqManager.getInstance().getApp((ok, appCode) -> code.set(ok ? appCode : -1));
            await(() -> code.get() != null);
        } finally {
            get(STUB + "appcode?value=0");
        }
        assertEquals(3, (int) code.get());
    }

    @Test
    public void remoteConfigIsUsedOnlyWhenValid() {
        IDConfig config = IDConfig.getInstance();
        String bundled = config.mConfigData.printTip0;
        config.loadRemoteConfig(MainActivity.CONFIG_URL);
        await(() -> !config.mConfigData.printTip0.equals(bundled));
        assertEquals("保存高清电子照及排版照", config.mConfigData.printTip0);

        // an error answer keeps the good cached config
        IDConfigData remote = config.mConfigData;
        config.loadRemoteConfig("http://conf.idphoto.example/missing.json");
        await(() -> config.mConfigData != remote);
        assertEquals("保存高清电子照及排版照", config.mConfigData.printTip0);
    }

    @Test
    public void remoteClothesAreDownloaded() {
        TestSupport.resetSingleton(ClothesManager.class);
        ClothesManager manager = ClothesManager.getInstance();
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        manager.mLoadRemoteDataInterface = () -> loaded.set(true);
        manager.loadRemoteConfig(MainActivity.CLOTHES_URL);
        await(() -> loaded.get() != null);

        assertEquals("2", manager.mClothesData.mVersion);
        assertEquals("1003", manager.mClothesData.mBarArrMan.get(0).mClothesArr.get(0).mClothesID);
        File dir = MyApplication.mContext.getExternalFilesDirs(android.os.Environment.MEDIA_MOUNTED)[0];
        assertTrue(new File(dir, "man_suit_brown_small.png").exists());

        // an error answer keeps the cached clothes config
        loaded.set(null);
        manager.loadRemoteConfig("http://conf.idphoto.example/missing.json");
        await(() -> loaded.get() != null);
        assertEquals("2", manager.mClothesData.mVersion);
    }

    @Test
    public void clothesFileMissingOnServerIsNotKept() throws Exception {
        String config = new String(get(MainActivity.CLOTHES_URL), StandardCharsets.UTF_8);
        File dir = MyApplication.mContext.getExternalFilesDirs(android.os.Environment.MEDIA_MOUNTED)[0];
        Files.write(new File(dir, ".clothesConfig.json").toPath(),
                config.replace("man_suit_brown", "man_suit_gone").getBytes(StandardCharsets.UTF_8));
        TestSupport.resetSingleton(ClothesManager.class);
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        ClothesManager.getInstance().mLoadRemoteDataInterface = () -> loaded.set(true);
        await(() -> loaded.get() != null);
        assertFalse(new File(dir, "man_suit_gone.png.dat").exists());
    }

    private static String server() {
        try {
            return new String(get(STUB), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
